package com.calmedor.android.app.network;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Lets a subclass edit the JSON tree of one class around Gson's own adapter: afterRead sees the
 * tree before it becomes an object, beforeWrite sees the tree of an object before it is written.
 */
public abstract class CustomizedTypeAdapterFactory<C> implements TypeAdapterFactory {

    private final Class<C> mCustomizedClass;

    public CustomizedTypeAdapterFactory(Class<C> customizedClass) {
        mCustomizedClass = customizedClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Only the exact class is customized; subclasses keep their own adapters.
        if (type.getRawType() != mCustomizedClass) {
            return null;
        }
        final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, (TypeToken<C>) type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        return (TypeAdapter<T>) new TypeAdapter<C>() {
            @Override
            public void write(JsonWriter out, C value) throws IOException {
                JsonElement tree = delegate.toJsonTree(value);
                beforeWrite(value, tree);
                elementAdapter.write(out, tree);
            }

            @Override
            public C read(JsonReader in) throws IOException {
                JsonElement tree = elementAdapter.read(in);
                if (tree == null || tree.isJsonNull()) {
                    return null;
                }
                afterRead(tree);
                return delegate.fromJsonTree(tree);
            }
        };
    }

    protected void beforeWrite(C source, JsonElement toSerialize) {
    }

    protected void afterRead(JsonElement deserialized) {
    }
}

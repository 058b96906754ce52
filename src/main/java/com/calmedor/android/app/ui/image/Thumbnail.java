/*
 * Contract for a Picasso Target that can show a small, optionally blurred thumbnail ahead of a
 * full image load.
 */
package com.calmedor.android.app.ui.image;

import com.squareup.picasso.Target;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public interface Thumbnail extends Target {

    int THUMB_SIZE = 20;

    void load(String thumb, RequestCreator creator, Callback callback);

    void cancelLoad();

    void setParameters(int thumbSize, boolean blur);
}

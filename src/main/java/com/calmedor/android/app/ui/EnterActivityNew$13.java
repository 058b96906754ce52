/*
 * Captures the generic type StateResponse<SelfUser> as a Gson TypeToken, so the full parameterized
 * type can be read at runtime despite erasure.
 */
package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.SelfUser;
import com.calmedor.android.app.model.StateResponse;

    class EnterActivityNew$13 extends TypeToken<StateResponse<SelfUser>>
    {
        final EnterActivityNew this$0;

        EnterActivityNew$13(EnterActivityNew activity)
        {
            super();
            this$0 = activity;
        }
    }

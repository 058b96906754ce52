/*
 * Captures BalanceResponse as a runtime type for Gson deserialization.
 */
package com.calmedor.android.app.network;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BalanceResponse;

final class WMApi$6 extends TypeToken<BalanceResponse>
{

    WMApi$6()
    {
    }
}

/* Stand-in for the SumUp reader SDK entry point: keeps the application context. */
package com.fenvevo.reader.sdk.api;

import android.content.Context;

public final class SumUpState {
    private static volatile Context applicationContext;

    private SumUpState() {
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }
}

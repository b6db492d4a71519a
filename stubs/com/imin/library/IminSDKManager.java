/* Stand-in for the iMin device SDK: opens the mainboard cash box (a device) and counts it. */
package com.imin.library;

import android.content.Context;

public final class IminSDKManager {
    private static int cashBoxOpenings;

    private IminSDKManager() {
    }

    /**
     * Only counts the call; the iMin SDK opens the cash drawer.
     */
    public static synchronized void opencashBox(Context context) {
        cashBoxOpenings++;
    }
}

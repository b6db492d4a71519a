/* Stand-in for React Native's host (react-android): loads React Native for the application. */
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
    private static volatile boolean loaded;

    private ReactNativeApplicationEntryPoint() {
    }

    public static void loadReactNative(Context context) {
        // This stub ignores the context and only sets a flag, while React Native's version also
        // loads its native libraries.
        loaded = true;
    }

    static boolean isLoaded() {
        return loaded;
    }
}

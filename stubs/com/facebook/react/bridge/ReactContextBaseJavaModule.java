/* Stand-in for React Native's bridge (react-android): base of the app's native modules. */
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * This stub returns the context even when it is null, unlike React Native, which asserts that
     * it is non-null.
     */
    public final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    public final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }

    @Override
    public void invalidate() {
    }
}

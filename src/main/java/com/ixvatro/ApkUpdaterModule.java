/*
 * Registers a React Native native module whose getName returns ApkUpdaterModule, the name that
 * JavaScript and host lookups use to find it.
 */
package com.ixvatro;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ApkUpdaterModule extends ReactContextBaseJavaModule {
    public ApkUpdaterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ApkUpdaterModule";
    }
}

/*
 * Makes this class a React Native native module; getName returns SunmiPrinterModule, the key that
 * JavaScript and getNativeModule lookups use.
 */
package com.ixvatro;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class SunmiPrinterModule extends ReactContextBaseJavaModule {
    public SunmiPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SunmiPrinterModule";
    }
}

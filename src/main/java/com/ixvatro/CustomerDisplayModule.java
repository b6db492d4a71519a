/*
 * Makes this class a React Native native module; getName returns CustomerDisplayModule, the name
 * that JavaScript and getNativeModule lookups resolve it by.
 */
package com.ixvatro;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class CustomerDisplayModule extends ReactContextBaseJavaModule {
    public CustomerDisplayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CustomerDisplayModule";
    }
}

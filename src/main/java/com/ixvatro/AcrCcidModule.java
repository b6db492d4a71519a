/*
 * Makes this class a React Native native module; getName returns AcrCcidModule, the key that
 * JavaScript and getNativeModule lookups use.
 */
package com.ixvatro;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class AcrCcidModule extends ReactContextBaseJavaModule {
    public AcrCcidModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AcrCcidModule";
    }
}

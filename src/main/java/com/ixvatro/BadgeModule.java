/*
 * A React Native native module; getName returns BadgeModule, the name under which the host
 * registers and finds it.
 */
package com.ixvatro;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class BadgeModule extends ReactContextBaseJavaModule {
    public BadgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "BadgeModule";
    }
}

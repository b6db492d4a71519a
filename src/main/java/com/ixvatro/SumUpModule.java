/*
 * A React Native native module; getName returns SumUpModule, the name under which the host
 * registers and finds it.
 */
package com.ixvatro;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class SumUpModule extends ReactContextBaseJavaModule {
    public SumUpModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SumUpModule";
    }
}

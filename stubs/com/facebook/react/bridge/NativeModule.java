/* Stand-in for React Native's bridge (react-android): a module that JavaScript reaches by name. */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void invalidate();
}

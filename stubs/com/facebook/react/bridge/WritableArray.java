/* Stand-in for React Native's bridge (react-android): an array handed back to JavaScript. */
package com.facebook.react.bridge;

public interface WritableArray {
    void pushMap(WritableMap map);
}

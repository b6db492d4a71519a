/* Stand-in for React Native's bridge (react-android): a map that JavaScript passes in. */
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    String getString(String name);
}

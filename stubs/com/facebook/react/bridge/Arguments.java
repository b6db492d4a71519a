/*
 * Stand-in for React Native's bridge (react-android): its maps and arrays are plain Java
 * collections that the JavaScript side reads as they are.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new MapValue();
    }

    public static WritableArray createArray() {
        return new ArrayValue();
    }

    private static final class MapValue extends LinkedHashMap<String, Object> implements WritableMap {
        @Override public boolean hasKey(String name) { return containsKey(name); }
        /**
         * A missing key here fails with a NullPointerException while unboxing, while React
         * Native's native map throws NoSuchKeyException.
         */
        @Override public boolean getBoolean(String name) { return (Boolean) get(name); }
        @Override public int getInt(String name) { return ((Number) get(name)).intValue(); }
        @Override public String getString(String name) { return (String) get(name); }
        @Override public void putBoolean(String key, boolean value) { put(key, value); }
        @Override public void putInt(String key, int value) { put(key, value); }
        @Override public void putDouble(String key, double value) { put(key, value); }
        @Override public void putString(String key, String value) { put(key, value); }
    }

    private static final class ArrayValue extends ArrayList<Object> implements WritableArray {
        @Override public void pushMap(WritableMap map) { add(map); }
    }
}

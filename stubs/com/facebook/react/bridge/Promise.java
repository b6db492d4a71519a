/* Stand-in for React Native's bridge (react-android): the JavaScript promise of a call. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}

/* Stand-in for React Native's host (react-android): a native view type that a package offers. */
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}

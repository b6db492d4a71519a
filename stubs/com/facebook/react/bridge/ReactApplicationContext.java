/*
 * Stand-in for React Native's bridge (react-android): the context the host hands every module.
 * Its device event emitter hands each event to the listeners that the JavaScript side added.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactApplicationContext extends ContextWrapper {
    private final List<BiConsumer<String, Object>> eventListeners = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
        for (BiConsumer<String, Object> listener : eventListeners) listener.accept(name, data);
    };
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** The JavaScript side's subscription to device events. */
    public void addDeviceEventListener(BiConsumer<String, Object> listener) {
        eventListeners.add(listener);
    }

    /**
     * In this stub only the device event emitter can be reached and any other interface throws,
     * while React Native returns any registered JavaScript module.
     */
    public <T> T getJSModule(Class<T> moduleInterface) {
        if (moduleInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + moduleInterface.getName());
        }
        return moduleInterface.cast(emitter);
    }
}

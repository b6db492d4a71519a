/*
 * Stand-in for React Native's host (react-android): makes one ReactApplicationContext over the
 * application, creates every package's modules and views once and lets the JavaScript side reach
 * a module by its name. Destroying the host invalidates every module.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactHost {
    private final Context context;
    private final List<ReactPackage> packages;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final List<ViewManager> viewManagers = new ArrayList<>();
    private ReactApplicationContext reactContext;

    public ReactHost(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = Collections.unmodifiableList(new ArrayList<>(packages));
    }

    /**
     * This stub creates every module synchronously on the calling thread, while React Native's
     * host starts asynchronously and returns a task.
     */
    public synchronized void start() {
        if (reactContext != null) return;
        if (!ReactNativeApplicationEntryPoint.isLoaded()) {
            throw new IllegalStateException("loadReactNative was not called");
        }
        ReactApplicationContext ctx = new ReactApplicationContext(context);
        for (ReactPackage pkg : packages) {
            for (NativeModule module : pkg.createNativeModules(ctx)) {
                if (modules.put(module.getName(), module) != null) {
                    throw new IllegalStateException("Native module " + module.getName() + " registered twice");
                }
            }
            viewManagers.addAll(pkg.createViewManagers(ctx));
        }
        reactContext = ctx;
    }

    public List<ReactPackage> getPackages() {
        return packages;
    }

    public synchronized ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    public synchronized List<String> getModuleNames() {
        return new ArrayList<>(modules.keySet());
    }

    public synchronized NativeModule getNativeModule(String name) {
        return modules.get(name);
    }

    public synchronized void onHostResume(Activity activity) {
        if (reactContext != null) reactContext.setCurrentActivity(activity);
    }

    public synchronized void onHostDestroy(Activity activity) {
        if (reactContext != null && reactContext.getCurrentActivity() == activity) {
            reactContext.setCurrentActivity(null);
        }
    }

    /**
     * This stub takes no reason and finishes at once, unlike React Native's destroy(reason,
     * exception), which returns a task.
     */
    public synchronized void destroy() {
        for (NativeModule module : modules.values()) {
            module.invalidate();
        }
        modules.clear();
        viewManagers.clear();
        reactContext = null;
    }
}

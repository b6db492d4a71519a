/*
 * Registers the app's native modules with React Native: createNativeModules builds a new list of
 * twelve module instances, all given the same application context, and createViewManagers adds no
 * views.
 */
package com.ixvatro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call creates fresh module instances, each reachable from JavaScript under the name
        // its getName returns.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SunmiPrinterModule(reactContext));
        modules.add(new IminPrinterModule(reactContext));
        modules.add(new USBPrinterModule(reactContext));
        modules.add(new BonRendererModule(reactContext));
        modules.add(new CustomerDisplayModule(reactContext));
        modules.add(new SumUpModule(reactContext));
        modules.add(new SoundModule(reactContext));
        modules.add(new BadgeModule(reactContext));
        modules.add(new WorldlineTimModule(reactContext));
        modules.add(new AcrCcidModule(reactContext));
        modules.add(new UsbModemModule(reactContext));
        modules.add(new ApkUpdaterModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list tells React Native this package adds modules only, no native UI
        // components.
        return Collections.emptyList();
    }
}

/* Stand-in for React Native's host (react-android): the autolinked packages of the app. */
package com.facebook.react;

import android.app.Application;

import com.livekit.reactnative.LivekitReactNativePackage;
import com.oney.WebRTCModule.WebRTCModulePackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
    private final Application application;

    public PackageList(Application application) {
        this.application = application;
    }

    public ArrayList<ReactPackage> getPackages() {
        // This stub returns a fixed list and ignores the application, while React Native's
        // generated PackageList builds its list from the app's autolinked dependencies.
        return new ArrayList<>(Arrays.asList(new LivekitReactNativePackage(), new WebRTCModulePackage()));
    }
}

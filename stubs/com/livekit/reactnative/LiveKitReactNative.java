/* Stand-in for the LiveKit React Native call SDK: keeps the audio setup the app asks for. */
package com.livekit.reactnative;

import android.content.Context;

import com.livekit.reactnative.audio.AudioType;

public final class LiveKitReactNative {
    private static volatile AudioType audioType;

    private LiveKitReactNative() {
    }

    /**
     * Only stores the type; LiveKit sets up call audio here.
     */
    public static void setup(Context context, AudioType type) {
        audioType = type;
    }
}

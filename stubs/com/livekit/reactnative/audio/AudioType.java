/* Stand-in for the LiveKit React Native call SDK: the audio mode of a call. */
package com.livekit.reactnative.audio;

public abstract class AudioType {
    public static class CommunicationAudioType extends AudioType {
    }
}

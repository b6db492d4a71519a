/*
 * Plays sounds for the JavaScript side through one MediaPlayer held in a field, and answers two
 * queries: which notification and alarm sounds the device has, and whether it has a microphone.
 * Every play method calls stopSound first, so a new sound cuts off the previous one, then builds a
 * player, applies the volume to both channels and starts it. A completion listener releases the
 * player when it finishes. Play methods report no result and only log failures, while the query
 * methods resolve or reject a Promise.
 */
package com.ixvatro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class SoundModule extends ReactContextBaseJavaModule {
    /**
     * Kept to open assets, resolve content URIs and reach system services.
     */
    private final ReactApplicationContext reactContext;
    /**
     * The player currently in use, or null when none; shared by all play methods and stopSound,
     * and cleared by the completion listeners.
     */
    private MediaPlayer mediaPlayer;

    SoundModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @NonNull
    @Override
    public String getName() {
        return "SoundModule";
    }

    // alert.wav in assets/
    @ReactMethod
    public void playAlert(double volumeLevel) {
        try {
            stopSound();
            // openFd only works for assets stored uncompressed in the package; a compressed
            // alert.wav throws here and the fallback below runs.
            AssetFileDescriptor afd = reactContext.getAssets().openFd("alert.wav");
            mediaPlayer = new MediaPlayer();
            // The descriptor refers to the whole package file, so the start offset and length pick
            // out the asset's bytes within it.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // The same level goes to left and right; MediaPlayer expects 0.0 (silent) to 1.0
            // (full), so 0.5 plays at half volume.
            mediaPlayer.setVolume((float) volumeLevel, (float) volumeLevel);
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                mediaPlayer = null;
            });
            // setDataSource leaves the player unprepared, so prepare must run, synchronously here,
            // before start; MediaPlayer.create in the other methods does this step itself.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // If the asset is missing or cannot be played, the default notification sound plays
            // instead. MediaPlayer.create returns null on failure, hence the null check. A player
            // created before the failure is released first.
            if (mediaPlayer != null) mediaPlayer.release();
            try {
                Uri defaultNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mediaPlayer = MediaPlayer.create(reactContext, defaultNotification);
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume((float) volumeLevel, (float) volumeLevel);
                    mediaPlayer.setOnCompletionListener(mp -> {
                        mp.release();
                        mediaPlayer = null;
                    });
                    mediaPlayer.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    @ReactMethod
    public void playRingtone(String uriString, double volumeLevel) {
        try {
            stopSound();
            // Accepts any URI MediaPlayer can open, such as the uri values returned by
            // getDeviceRingtones; an unplayable URI leaves mediaPlayer null and the call ends
            // without any error reaching the caller.
            Uri soundUri = Uri.parse(uriString);
            mediaPlayer = MediaPlayer.create(reactContext, soundUri);
            if (mediaPlayer != null) {
                mediaPlayer.setVolume((float) volumeLevel, (float) volumeLevel);
                mediaPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    mediaPlayer = null;
                });
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void getDeviceRingtones(Promise promise) {
        try {
            WritableArray list = Arguments.createArray();
            RingtoneManager manager = new RingtoneManager(reactContext);
            // The two type flags are ORed, so one cursor lists both notification and alarm sounds.
            manager.setType(RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
            Cursor cursor = manager.getCursor();
            while (cursor.moveToNext()) {
                WritableMap map = Arguments.createMap();
                String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                // The URI is looked up by the cursor's current row position, so it matches the
                // title read from that same row.
                Uri uri = manager.getRingtoneUri(cursor.getPosition());
                map.putString("title", title);
                map.putString("uri", uri.toString());
                list.pushMap(map);
            }
            // Resolves an array of maps with title and uri, empty if the device has no such
            // sounds.
            promise.resolve(list);
        } catch (Exception e) {
            promise.reject("RINGTONE_ERROR", e.getMessage());
        }
    }

    // Standard-Alarmton abspielen
    @ReactMethod
    public void playSystemNotification(double volumeLevel) {
        try {
            stopSound();
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // If no default alarm sound is set or it cannot be opened, the player stays null and
            // nothing plays; the caller is not told.
            mediaPlayer = MediaPlayer.create(reactContext, notificationUri);
            if (mediaPlayer != null) {
                mediaPlayer.setVolume((float) volumeLevel, (float) volumeLevel);
                mediaPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    mediaPlayer = null;
                });
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void stopSound() {
        if (mediaPlayer != null) {
            try {
                // stop is only valid in a started or paused state, so it is guarded; release works
                // in any state.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) { }
            // Errors from a player in a bad state are swallowed and the field is still cleared, so
            // the next play method starts with a fresh player.
            mediaPlayer = null;
        }
    }

    @ReactMethod
    public void hasMicrophone(Promise promise) {
        try {
            // The feature flag gives a quick yes; a device without it may still have an external
            // microphone, which the scan below looks for.
            if (reactContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                promise.resolve(true);
                return;
            }
            AudioManager audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                promise.reject("MIC_UNKNOWN", "AudioManager nicht verfügbar");
                return;
            }
            // Lists the current input devices; the loop stops at the first built-in, wired, USB or
            // Bluetooth SCO input, and false is resolved when none match.
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            boolean hasMic = false;
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BUILTIN_MIC ||
                        type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                        type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    hasMic = true;
                    break;
                }
            }
            promise.resolve(hasMic);
        } catch (Exception e) {
            promise.reject("MIC_UNKNOWN", e.getMessage());
        }
    }
}

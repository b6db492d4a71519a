/*
 * Exercises SoundModule's playback, ringtone listing and microphone check under Robolectric. The
 * playback test reads the private mediaPlayer field by reflection and inspects it through
 * ShadowMediaPlayer. It shows that each new sound ends the previous player and that stopSound
 * releases and clears it. MediaStoreProvider, registered under the media store authority, serves
 * two internal sounds or fails on demand. The microphone test toggles the microphone feature and
 * the audio input devices.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SoundModuleTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private SoundModule sound;

    @Before
    public void launch() {
        // Every data source gets a 500 ms duration with no preparation delay, so the shadow can
        // prepare and start any URI the module picks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
        RecordingPromise.launch();
        sound = RecordingPromise.module("SoundModule");
    }

    private MediaPlayer player() {
        // Reads the private field by name, so renaming mediaPlayer in SoundModule breaks these
        // tests.
        return ReflectionHelpers.getField(sound, "mediaPlayer");
    }

    @Test
    public void playsOneSoundAtATime() {
        sound.playAlert(0.4);
        MediaPlayer alert = player();
        ShadowMediaPlayer shadow = shadowOf(alert);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        assertEquals(0.4f, shadow.getLeftVolume(), 0.001f);
        assertEquals(0.4f, shadow.getRightVolume(), 0.001f);
        // The alert plays something other than the default notification URI.
        assertNotEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                shadow.getDataSource());

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        sound.playRingtone(tone.toString(), 1.0);
        // Starting a ringtone moves the previous player to END, meaning it was released, and the
        // field now holds a new started player on the given URI.
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
        assertEquals(DataSource.toDataSource(app, tone), shadowOf(player()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());

        sound.playSystemNotification(0.5);
        // The source expected here is the default TYPE_ALARM URI.
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                shadowOf(player()).getDataSource());
        MediaPlayer last = player();
        sound.stopSound();
        // stopSound releases the last player and sets the field to null.
        assertEquals(null, player());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }

    /** The device's media store as the host serves it: two internal sounds, or a failing one. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * When a test sets this, every query throws, and the module must turn that into a
         * RINGTONE_ERROR reject.
         */
        boolean failing;

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (failing) throw new IllegalStateException("media store gone");
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the internal audio URI gets rows; any other URI, such as the external one,
            // returns an empty cursor with the requested columns.
            if (!uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) return cursor;
            for (Object[] sound : new Object[][] {{3L, "Bell"}, {5L, "Chime"}}) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // Fills each requested column: _id and title come from the pair, title_key is
                    // the lowercased title, and a column written as a quoted literal gets its text
                    // without the quotes. Any other column is null.
                    row[i] = column.equals("_id") ? sound[0] : column.equals("title") ? sound[1]
                            : column.equals("title_key") ? sound[1].toString().toLowerCase()
                            : column.startsWith("\"") ? column.substring(1, column.length() - 1) : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void listsTheDeviceRingtones() {
        // Registering under MediaStore.AUTHORITY makes the module's content-resolver queries reach
        // this provider.
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        RecordingPromise p = new RecordingPromise();
        sound.getDeviceRingtones(p);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) p.resolved();
        assertEquals(2, list.size());
        assertEquals("Bell", list.get(0).get("title"));
        // Each uri is the internal audio URI followed by the row's _id, here 3 and 5.
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/3", list.get(0).get("uri"));
        assertEquals("Chime", list.get(1).get("title"));
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/5", list.get(1).get("uri"));

        // The same provider instance now throws on every query.
        store.failing = true;
        p = new RecordingPromise();
        sound.getDeviceRingtones(p);
        p.assertRejected("RINGTONE_ERROR");
    }

    @Test
    public void detectsAMicrophone() {
        PackageManager pm = app.getPackageManager();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The feature flag alone is enough for true; no input device is needed.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        RecordingPromise p = new RecordingPromise();
        sound.hasMicrophone(p);
        assertEquals(true, p.resolved());

        // With the feature off and no inputs the answer is false; adding a USB input device turns
        // it true, so the check falls back to the audio manager's input devices.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        shadowOf(audio).setInputDevices(Collections.emptyList());
        p = new RecordingPromise();
        sound.hasMicrophone(p);
        assertEquals(false, p.resolved());

        shadowOf(audio).setInputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()));
        p = new RecordingPromise();
        sound.hasMicrophone(p);
        assertEquals(true, p.resolved());
    }
}

/*
 * Plays the JavaScript side of a promise and also handles app startup for the tests. A module
 * settles the promise through resolve or reject, which release a one-shot latch. await blocks on
 * that latch while pumping the main looper, so modules that finish on the UI thread can still
 * settle. resolved, map and assertRejected await first, then check which way the promise settled.
 * launch, host and module start the app and fetch native modules by name from its React host.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Promise;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The JavaScript side of one call: records how the module settled its promise. */
final class RecordingPromise implements Promise {
    /**
     * The latch counts one: the first resolve or reject releases every waiter, and later calls
     * overwrite the fields but cannot re-arm it.
     */
    private final CountDownLatch settled = new CountDownLatch(1);
    /**
     * The fields are volatile because modules may settle from worker threads while the test thread
     * reads them.
     */
    volatile Object value;
    volatile String code;
    volatile String message;

    @Override public void resolve(Object v) { value = v; settled.countDown(); }
    @Override public void reject(String c, String m) { code = c; message = m; settled.countDown(); }
    /**
     * The throwable is dropped; tests check only the code and message.
     */
    @Override public void reject(String c, String m, Throwable t) { reject(c, m); }

    /** Waits for the promise, running the main looper meanwhile, as the app's UI thread would. */
    RecordingPromise await() {
        // Waits at most ten seconds, polling in 5 ms slices so the main looper runs between waits.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!settled.await(5, TimeUnit.MILLISECONDS)) {
                ShadowLooper.idleMainLooper();
                if (System.currentTimeMillis() > end) fail("promise not settled");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return this;
    }

    Object resolved() {
        await();
        // A reject leaves code non-null, so this fails and shows the reject message; a resolve
        // with null passes and returns null.
        assertEquals("rejected: " + message, null, code);
        return value;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> map() { return (Map<String, Object>) resolved(); }

    void assertRejected(String expectedCode) {
        await();
        assertEquals(expectedCode, code);
        // A promise that is both resolved and rejected leaves value set and fails here.
        assertTrue(value == null);
    }

    /** Makes one call from the JavaScript side and waits until the module settles it. */
    static RecordingPromise call(Consumer<Promise> method) {
        RecordingPromise p = new RecordingPromise();
        method.accept(p);
        return p.await();
    }

    /** Launches the app as Android does, through its launcher activity. */
    static ActivityController<MainActivity> launch() {
        // setup drives the activity through create, start and resume to visible, so the React host
        // is available once this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static ReactHost host() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactHost();
    }

    @SuppressWarnings("unchecked")
    static <T> T module(String name) {
        return (T) host().getNativeModule(name);
    }
}

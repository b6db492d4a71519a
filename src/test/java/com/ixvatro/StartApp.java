/*
 * Runs as a test only to boot the app and print each registered native module name; it asserts
 * nothing.
 */
package com.ixvatro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start under Robolectric (README): launches MainActivity and prints the registered modules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() {
        RecordingPromise.launch();
        for (String name : RecordingPromise.host().getModuleNames()) {
            System.out.println(name);
        }
    }
}

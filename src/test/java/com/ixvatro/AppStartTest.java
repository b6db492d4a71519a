/*
 * Launches the app through MainActivity under Robolectric and checks the resulting React host. It
 * verifies that the application is MainApplication and that the twelve native module names appear
 * in a fixed order. It also checks that the launched activity is the current React context's
 * activity and that three packages were added in a fixed order.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsTheAppAndRegistersTheTwelveModules() {
        Activity activity = RecordingPromise.launch().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        ReactHost host = RecordingPromise.host();
        // The list is compared in order, so reordering registrations fails here, not just adding
        // or dropping a module.
        assertEquals(Arrays.asList("SunmiPrinterModule", "IminPrinterModule", "USBPrinterModule", "BonRenderer",
                "CustomerDisplayModule", "SumUpModule", "SoundModule", "BadgeModule", "WorldlineTimModule",
                "AcrCcidModule", "UsbModemModule", "ApkUpdaterModule"), host.getModuleNames());
        assertSame(activity, host.getCurrentReactContext().getCurrentActivity());

        List<ReactPackage> packages = host.getPackages();
        // Two GuardedCallPackage wrappers come before PrinterPackage; only the classes are
        // checked, not which delegate each wrapper holds.
        assertEquals(3, packages.size());
        assertEquals(GuardedCallPackage.class, packages.get(0).getClass());
        assertEquals(GuardedCallPackage.class, packages.get(1).getClass());
        assertEquals(PrinterPackage.class, packages.get(2).getClass());
    }
}

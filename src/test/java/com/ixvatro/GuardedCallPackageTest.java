/*
 * Checks that GuardedCallPackage shields the host from a ReactPackage whose factory methods fail.
 * A failing delegate yields empty module and view-manager lists, while a working delegate's lists
 * pass through unchanged. The delegate throws Errors, not Exceptions, so the wrapper must catch
 * these linkage errors for the test to pass.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuardedCallPackageTest {
    /**
     * This is a bare context on the Robolectric application; the app is never launched, because
     * only the wrapper is under test.
     */
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

    @Test
    public void throwingDelegateYieldsEmptyListsAndWorkingOneIsHandedOn() {
        // Each factory method throws a different Error type, so the guard on each method is tested
        // on its own.
        GuardedCallPackage broken = new GuardedCallPackage(new ReactPackage() {
            @Override public List<NativeModule> createNativeModules(ReactApplicationContext c) {
                throw new UnsatisfiedLinkError("no libwebrtc");
            }
            @Override public List<ViewManager> createViewManagers(ReactApplicationContext c) {
                throw new NoClassDefFoundError("org/webrtc/PeerConnection");
            }
        });
        assertTrue(broken.createNativeModules(context).isEmpty());
        assertTrue(broken.createViewManagers(context).isEmpty());

        // The lists are compared with equals, so the test holds whether the wrapper returns these
        // very lists or equal copies of them.
        List<NativeModule> modules = Collections.singletonList(new BadgeModule(context));
        List<ViewManager> views = Collections.singletonList(new ViewManager<Object, Object>() { });
        GuardedCallPackage working = new GuardedCallPackage(new ReactPackage() {
            @Override public List<NativeModule> createNativeModules(ReactApplicationContext c) { return modules; }
            @Override public List<ViewManager> createViewManagers(ReactApplicationContext c) { return views; }
        });
        assertEquals(modules, working.createNativeModules(context));
        assertEquals(views, working.createViewManagers(context));
    }
}

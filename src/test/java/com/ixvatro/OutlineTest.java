/*
 * Checks two calls to RenderSynchronizer$$ExternalSyntheticApiModelOutline0.m. The first must
 * return a non-null ResourcesLoader. The second, given a ClassValueCtorCache$cache$1 and
 * IOException.class, must equal IOException's Throwable constructor.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.loader.ResourcesLoader;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RenderSynchronizer$$ExternalSyntheticApiModelOutline0;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class OutlineTest {
    @Test
    public void outlineMakesResourcesLoaderAndLooksUpTheConstructorCache() throws Exception {
        ResourcesLoader loader = RenderSynchronizer$$ExternalSyntheticApiModelOutline0.m();
        assertNotNull(loader);
        // Constructor.equals compares the declaring class and parameter types, so the assertion
        // holds even if a different Constructor object comes back.
        assertEquals(IOException.class.getConstructor(Throwable.class),
                RenderSynchronizer$$ExternalSyntheticApiModelOutline0.m(new ClassValueCtorCache$cache$1(), IOException.class));
    }
}

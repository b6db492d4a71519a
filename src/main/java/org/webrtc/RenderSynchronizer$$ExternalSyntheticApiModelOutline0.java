/*
 * Static helpers that pass straight through to a cache lookup keyed by class and to construction
 * of an Android resources loader.
 */
package org.webrtc;

import android.content.res.loader.ResourcesLoader;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

public final class RenderSynchronizer$$ExternalSyntheticApiModelOutline0 {
    public static void m_2() {
    }

    public static Object m(ClassValueCtorCache$cache$1 classValueCtorCache$cache$1, Class cls) {
        // Returns the cache's value for the class unchanged.
        return classValueCtorCache$cache$1.get(cls);
    }

    public static ResourcesLoader m() {
        // ResourcesLoader exists only from Android API level 30.
        return new ResourcesLoader();
    }
}

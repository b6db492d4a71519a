/*
 * Stand-in for kotlinx-coroutines' anonymous ClassValueCtorCache$cache$1, which javac cannot name
 * inside the real jar: for an exception class it computes the constructor that takes a Throwable,
 * or null where there is none.
 */
package kotlinx.coroutines.internal;

import java.lang.reflect.Constructor;

public final class ClassValueCtorCache$cache$1 extends ClassValue<Constructor<?>> {
    @Override
    protected Constructor<?> computeValue(Class<?> type) {
        try {
            // Only a public constructor taking just a Throwable is tried here, whereas
            // kotlinx-coroutines also tries constructors that take a message and returns a
            // function.
            return type.getConstructor(Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}

/*
 * Creates default values, serializes and deserializes them, passing a Kotlin coroutine
 * Continuation.
 */
package app.codec;

import kotlin.coroutines.Continuation;

public interface ValueProcessor {
    Object createDefault(Continuation context);

    Object serialize(Object value, Continuation context);

    Object deserialize(Object value, Continuation context);
}

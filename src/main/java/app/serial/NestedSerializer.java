/*
 * A Serializer that exposes child and type-parameter serializers; the nested helper returns the
 * shared empty array for either.
 */
package app.serial;

import serialization.Serializer;

public interface NestedSerializer extends Serializer {
    Serializer[] childSerializers();

    Serializer[] typeParametersSerializers();

    abstract class SerializerDefaults {
        /**
         * Ignores its argument and returns the shared zero-length array, so callers should not
         * assume a fresh array.
         */
        public static Serializer[] emptySerializers(NestedSerializer serializer) {
            return SerializerConstants.EMPTY;
        }
    }
}

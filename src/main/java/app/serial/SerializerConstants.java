/*
 * Holds one shared zero-length Serializer array so no empty array is allocated per call.
 */
package app.serial;

import serialization.Serializer;

public abstract class SerializerConstants {
    public static final Serializer[] EMPTY = new Serializer[0];
}

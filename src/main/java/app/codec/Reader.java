/*
 * Reads an object from an Input and exposes its Descriptor.
 */
package app.codec;

import context.SerialContext;
import descriptor.Descriptor;
import stream.Input;

public interface Reader {
    Object read(Input input, SerialContext context);

    Descriptor getDescriptor();
}

/*
 * Declares an object mapper that reads objects from an Input, writes them to a Writer, creates
 * empty or null instances and exposes a Descriptor schema.
 */
package app.codec;

import context.SerialContext;
import descriptor.Descriptor;
import stream.Input;
import stream.Writer;

public interface Mapper {
    Object readObject(Input input, SerialContext context);

    Object createEmpty(SerialContext context);

    Descriptor getSchema();

    Object createNull(SerialContext context);

    Object writeObject(Writer writer, SerialContext context);
}

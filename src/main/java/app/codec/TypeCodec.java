/*
 * A Codec that exposes its Mapper and provides decode and encode methods over the stream Output
 * and Input types.
 */
package app.codec;

import context.SerialContext;
import stream.Input;
import stream.Output;

public interface TypeCodec extends Codec {
    Mapper getMapper();

    Object decodeValue(Output output, SerialContext context);

    Object encodeValue(Input input, SerialContext context);
}

/*
 * A ValueDecoder that can also encode a value within a SerialContext.
 */
package app.codec;

import context.SerialContext;

public interface ObjectCodec extends ValueDecoder {
    Object encode(Object value, SerialContext context);
}

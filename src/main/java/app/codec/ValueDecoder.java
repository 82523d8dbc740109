/*
 * A Codec that decodes a value using only a SerialContext.
 */
package app.codec;

import context.SerialContext;

public interface ValueDecoder extends Codec {
    Object decode(SerialContext context);
}

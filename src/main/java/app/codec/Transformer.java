/*
 * Turns a DecodeException into a result object within a SerialContext.
 */
package app.codec;

import context.SerialContext;

public interface Transformer {
    Object transform(DecodeException exception, SerialContext context);
}

/*
 * A single callback that produces an object from an Input and a SerialContext.
 */
package app.codec;

import context.SerialContext;
import stream.Input;

public interface ReadHandler {
    Object handle(Input input, SerialContext context);
}

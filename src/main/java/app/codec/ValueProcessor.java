package app.codec;

import context.SerialContext;

public interface ValueProcessor {
    /**
     * Default creation plus conversion in both directions, each within one context.
     */
    Object createDefault(SerialContext context);

    Object serialize(Object value, SerialContext context);

    Object deserialize(Object value, SerialContext context);
}

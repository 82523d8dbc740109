/*
 * Byte destination fed from a Buffer; its close and flush declare no checked exceptions.
 */
package stream.buffer;

import java.io.Closeable;
import java.io.Flushable;

public interface Sink extends Closeable, Flushable, AutoCloseable {
    @Override
    void close();
    @Override
    void flush();
    void write(Buffer source, long byteCount);
}

/*
 * Byte producer that reads into a Buffer; unlike Sink, its close may throw IOException.
 */
package stream.buffer;

import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable, AutoCloseable {
    @Override
    void close() throws IOException;

    long read(Buffer buffer, long j) throws IOException;
}

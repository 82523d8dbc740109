/*
 * Source with access to its Buffer, exhaustion and require checks, skipping, and typed reads of
 * numbers and UTF-8 text; it can also serve as a readable channel or an InputStream.
 */
package stream.buffer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

public interface BufferedSource extends Source, ReadableByteChannel {
    Buffer getBuffer();
    boolean exhausted() throws IOException;

    void require(long byteCount) throws IOException;

    InputStream inputStream();

    byte readByte() throws IOException;

    int readInt() throws IOException;

    long readLong() throws IOException;

    short readShort() throws IOException;

    String readUtf8(long byteCount) throws IOException;

    void skip(long byteCount) throws IOException;
}

/*
 * Sink that can also serve as a writable byte channel or an OutputStream.
 */
package stream.buffer;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

public interface BufferedSink extends Sink, WritableByteChannel {
    OutputStream outputStream();
}

/*
 * Static helpers that buffer a Sink or Source, open a File as a Source and run the socket check on
 * an AssertionError, each passing straight through to StreamBuffers or PlatformStreams.
 */
package stream.buffer;

import java.io.File;

public abstract class IoStreams {
    public static final BufferedSink buffer(Sink sink) {
        return StreamBuffers.bufferSink(sink);
    }

    public static final BufferedSource buffer(Source source) {
        return StreamBuffers.bufferSource(source);
    }

    public static final boolean isSocketAssertion(AssertionError assertionError) {
        return PlatformStreams.isSocketAssertion(assertionError);
    }

    public static final Source source(File file) {
        return PlatformStreams.fileSource(file);
    }
}

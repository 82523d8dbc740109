/*
 * Reads a value from an InputStream, writes one to an OutputStream, and supplies a default value;
 * reading can throw DecodeException, and writing can throw IOException.
 */
package app.codec;

import context.SerialContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamCodec {
    Object getDefaultValue();

    Object readFrom(InputStream input, SerialContext context) throws DecodeException;

    Object writeTo(Object value, OutputStream output, SerialContext context) throws IOException;
}

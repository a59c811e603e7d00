/*
 * A read interface that is both an okio Source and a NIO ReadableByteChannel, exposing its Buffer
 * and a separate peek buffer. Most read methods, and require, declare EOFException. skip, indexOf,
 * exhausted and the two buffer getters declare no checked exception.
 */
package fenvotro;

import okio.Buffer;
import okio.ByteString;
import okio.Source;
import java.io.EOFException;
import java.nio.channels.ReadableByteChannel;

public interface BufferSource extends Source, ReadableByteChannel {

    void skip(long toSkip);

    String readUtf8Line() throws EOFException;

    int readInt() throws EOFException;

    byte[] readByteArray(long toRead) throws EOFException;

    short readShort() throws EOFException;

    short readShortLe() throws EOFException;

    void require(long len) throws EOFException;

    long indexOf(byte b);

    long readLong() throws EOFException;

    Buffer getBuffer();

    ByteString readByteString(long l) throws EOFException;

    int readIntLe() throws EOFException;

    long readLongLe() throws EOFException;

    Buffer peekBuffer();

    boolean exhausted();

    String readUtf8(long l) throws EOFException;

    void readFully(Buffer sink, long byteCount) throws EOFException;

    byte readByte() throws EOFException;

    void readInto(byte[] destination) throws EOFException;
}

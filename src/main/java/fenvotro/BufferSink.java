/*
 * A write interface that is both an okio Sink and a NIO WritableByteChannel and exposes its
 * Buffer. Each write method returns the BufferSink, so writes can be chained.
 */
package fenvotro;

import okio.Buffer;
import okio.ByteString;
import okio.Sink;
import java.nio.channels.WritableByteChannel;

public interface BufferSink extends Sink, WritableByteChannel {

    BufferSink writeByteArray(byte[] source);

    Buffer getBuffer();

    BufferSink emitCompleteSegments();

    @Override
    void flush();

    BufferSink writeByte(int value);

    BufferSink writeInt(int value);

    BufferSink writeByteString(ByteString alertResult);

    BufferSink writeShort(int value);


    BufferSink writeUtf8(String line);

    BufferSink writeRange(byte[] source, int offset, int byteCount);

    BufferSink writeLong(long value);
}

/*
 * Growable byte buffer that holds message bytes up to a current length. Producers append at the
 * end, and consumers scan for 0x01 separators and consume from the front by shifting the rest
 * down. append notifies waiters on the buffer's own monitor and awaitData waits on it, so
 * awaitData must be called while holding that monitor.
 */
package com.connection.connect;

public class MessageBuffer {
    public boolean ended;
    public boolean flagged;
    public int length;
    public byte[] data;
    public final boolean compressed;

    /**
     * Creates an empty buffer
     */
    public MessageBuffer() {
        length = 0;
        data = new byte[256];
        compressed = false;
    }

    public MessageBuffer(byte[] data, int length) {
        this(data, length, false);
    }

    public MessageBuffer(byte[] data, int length, boolean compressed) {
        this.data = data;
        this.length = length;
        this.compressed = compressed;
    }

    public void reset() {
        length = 0;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public int findBodyStart() {
        return indexOfSeparator(2);
    }

    public int indexOfSeparator(int i) {
        int nsep = 0;
        for (int j = 0; j < length; j++) {
            if (data[j] == 1 && ++nsep == i) {
                return j + 1;
            }
        }
        return 0;
    }

    public final void grow( int minSize ) {
        final double scale = 1.2;
        // The new capacity is 1.2 times the needed size, truncated, so needing 257 bytes gives
        // 308.
        final byte[] newdata = new byte[(int) (minSize * scale)];
        System.arraycopy(data, 0, newdata, 0, data.length);
        data = newdata;
    }

    public boolean isEnded() {
        return ended;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public int getLength() {
        return length;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public synchronized void appendByte( byte[] bytes )
    {
        final int newLength = length + 1;
        if (newLength > data.length) {
            grow( newLength );
        }
        // Only bytes[0] is copied, whatever the array's length.
        System.arraycopy(bytes, 0, data, length, 1);
        length = newLength;
    }

    public synchronized void append( byte[] bytes, int count ) {
        final int newLength = length + count;
        if( newLength > data.length ) {
            grow( newLength );
        }
        System.arraycopy(bytes, 0, data, length, count);
        length = newLength;
        // Wakes threads blocked in awaitData on this buffer.
        notifyAll();
    }

    public void consume(int bytes) {
        if( bytes == 0 ) return;
        // Shifts the remaining length minus bytes bytes to the start, so bytes must not exceed
        // length.
        System.arraycopy(data, bytes, data, 0, length - bytes );
        length -= bytes;
    }

    public boolean awaitData() {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

}

package jeus.sessionmanager.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unsynchronized, reusable output stream into a byte array that grows up to a limit.
 * Closing it keeps its content: sessions are written through DataOutputStreams that close it.
 */
public class SessionByteArrayOutputStream extends OutputStream {
    private final int initialSize;
    private final int limitSize;
    private byte[] buf;
    private int count;

    public SessionByteArrayOutputStream(int initialSize, int limitSize) {
        this.initialSize = initialSize;
        this.limitSize = limitSize;
        this.buf = new byte[initialSize];
    }

    private void ensureCapacity(int needed) throws IOException {
        if (needed > limitSize) {
            throw new IOException("session output stream limit exceeded: " + needed + " > " + limitSize);
        }
        if (needed > buf.length) {
            buf = Arrays.copyOf(buf, (int) Math.min(limitSize, Math.max(needed, 2L * buf.length)));
        }
    }

    public void write(int b) throws IOException {
        ensureCapacity(count + 1);
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        ensureCapacity(count + len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /** overwrites four bytes at {@code offset} with {@code value}, big-endian as DataOutputStream writes it */
    public void writeInt(int offset, int value) {
        buf[offset] = (byte) (value >>> 24);
        buf[offset + 1] = (byte) (value >>> 16);
        buf[offset + 2] = (byte) (value >>> 8);
        buf[offset + 3] = (byte) value;
    }

    /** empties the stream and keeps its buffer */
    public void reset() {
        count = 0;
    }

    /** drops what was written after the first {@code count} bytes, as a failed write leaves it */
    public void reset(int count) {
        this.count = count;
    }

    /** empties the stream and gives a grown buffer back */
    public void clear() {
        count = 0;
        if (buf.length > initialSize) {
            buf = new byte[initialSize];
        }
    }

    public int getCount() {
        return count;
    }

    /** the buffer itself: its first getCount() bytes are the content */
    public byte[] getByteArray() {
        return buf;
    }
}

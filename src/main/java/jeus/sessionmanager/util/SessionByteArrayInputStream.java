package jeus.sessionmanager.util;

import java.io.InputStream;

/**
 * An unsynchronized input stream over a part of a byte array that tells its read position.
 */
public class SessionByteArrayInputStream extends InputStream {
    private final byte[] buf;
    private final int end;
    private int pos;

    public SessionByteArrayInputStream(byte[] buf, int offset, int length) {
        this.buf = buf;
        this.pos = offset;
        this.end = Math.min(offset + length, buf.length);
    }

    /** the index in the array of the next byte to read */
    public int getPos() {
        return pos;
    }

    public int read() {
        return pos < end ? buf[pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (pos >= end) {
            return -1;
        }
        int n = Math.min(len, end - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public long skip(long n) {
        int skipped = (int) Math.max(0, Math.min(n, end - pos));
        pos += skipped;
        return skipped;
    }

    public int available() {
        return end - pos;
    }
}

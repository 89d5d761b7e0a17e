/* Stand-in for the JEUS transport's byte buffer: a slice of a byte array. */
package jeus.util;

import java.util.Arrays;

public class ByteArray implements java.io.Serializable {
    private final byte[] array;

    public ByteArray(byte[] array) {
        this.array = array;
    }

    /** copies the slice, so that getArray() answers exactly its bytes */
    public ByteArray(byte[] array, int offset, int length) {
        this(Arrays.copyOfRange(array, offset, offset + length));
    }

    public byte[] getArray() {
        return array;
    }
}

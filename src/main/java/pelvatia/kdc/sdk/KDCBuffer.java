/*
 * Holds bytes in a growable array where size marks the end of valid data. Writers extend or
 * overwrite it, readers check ranges against size, and isCRC16Valid checks a frame ending in a
 * two-byte checksum.
 */
package pelvatia.kdc.sdk;

import java.util.Arrays;

/**
 * A KDCReader's receive buffer: the receive path appends to it while command callers read and
 * clear it, so every method is synchronized. It grows as needed.
 */
class KDCBuffer {
    private byte[] buffer = new byte[1024];
    private int size;

    synchronized void clear() {
        size = 0;
    }

    synchronized int size() {
        return size;
    }

    synchronized void put(byte value) {
        ensureCapacity(size + 1);
        buffer[size++] = value;
    }

    /** Copies n bytes of src from srcOffset to dstOffset; the buffer then ends after them. */
    synchronized void put(byte[] src, int srcOffset, int dstOffset, int n) {
        // dstOffset may lie below size and cuts the data there: with size 10, put(src, 0, 4, 2)
        // leaves size 6.
        ensureCapacity(dstOffset + n);
        System.arraycopy(src, srcOffset, buffer, dstOffset, n);
        size = dstOffset + n;
    }

    synchronized byte get(int index) {
        checkRange(index, 1);
        return buffer[index];
    }

    /** A copy of length bytes from offset, so it outlives a clear(). */
    synchronized byte[] get(int offset, int length) {
        checkRange(offset, length);
        return Arrays.copyOfRange(buffer, offset, offset + length);
    }

    /** Whether the last two bytes hold the KDCConverter.CRC16 of the bytes before them. */
    synchronized boolean isCRC16Valid() {
        if (size < 2) {
            return false;
        }
        // Big-endian: last bytes 0x12 then 0x34 give 0x1234.
        int crc = ((buffer[size - 2] & 0xFF) << 8) | (buffer[size - 1] & 0xFF);
        return KDCConverter.CRC16(buffer, 0, size - 2) == crc;
    }

    private void checkRange(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", size " + size);
        }
    }

    private void ensureCapacity(int capacity) {
        if (capacity > buffer.length) {
            // Grows to at least double: from 1024, needing 1025 gives 2048, while needing 5000
            // gives 5000.
            buffer = Arrays.copyOf(buffer, Math.max(capacity, buffer.length * 2));
        }
    }
}

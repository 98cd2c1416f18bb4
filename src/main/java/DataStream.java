/**
 * Reads and writes big-endian values over a byte array; used for the record store records.
 */
public final class DataStream {

    /** The bytes read or written. */
    byte[] data;

    /** Position of the next byte; after writing, the record's length. */
    int pos;

    public DataStream(byte[] data) {
        this.data = data;
    }

    public final byte readByte() {
        // Reading past the array throws ArrayIndexOutOfBoundsException; there is no other check.
        return data[pos++];
    }

    public final int readInt() {
        // Big-endian: the bytes 00 00 01 02 give 258.
        int v = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
        pos += 4;
        return v;
    }

    public final void readBytes(byte[] dst, int offset, int length) {
        System.arraycopy(data, pos, dst, offset, length);
        pos += length;
    }

    public final void writeByte(int v) {
        // Only the low 8 bits are kept.
        data[pos++] = (byte) v;
    }

    public final void writeInt(int v) {
        // Each shift brings the next byte down, so the bytes go out high first.
        writeByte(v >> 24);
        writeByte(v >> 16);
        writeByte(v >> 8);
        writeByte(v);
    }

    public final void writeBytes(byte[] src, int offset, int length) {
        System.arraycopy(src, offset, data, pos, length);
        pos += length;
    }
}

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Big-endian reader over a resource stream. A failed read gives 0 (or leaves the buffer as it is),
 * so loaders need no exception handling.
 */
public final class DataReader {

    private final DataInputStream in;

    DataReader(DataInputStream in) {
        this.in = in;
    }

    public byte readByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            return 0;
        }
    }

    public int readUnsignedByte() {
        // Masks off sign extension, so byte 0xff gives 255, not -1.
        return readByte() & 0xff;
    }

    public short readShort() {
        try {
            return in.readShort();
        } catch (IOException e) {
            return 0;
        }
    }

    public int readInt() {
        try {
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public String readUTF() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            // Gives null, not an empty string, on failure, so callers must check for it.
            return null;
        }
    }

    public void readFully(byte[] buffer) {
        readFully(buffer, 0, buffer.length);
    }

    public void readFully(byte[] buffer, int offset, int length) {
        try {
            // On a short stream the bytes read before the end stay in the buffer, and the rest
            // keep their old values.
            in.readFully(buffer, offset, length);
        } catch (IOException e) {
        }
    }

    /** Skips one int. */
    public void skipInt() {
        readInt();
    }

    /** Skips a block stored as a short length followed by that many bytes. */
    public void skipBytes() {
        // The length is signed: a stored short of 0x8000 or more gives a negative n, and then
        // nothing is skipped.
        int n = readShort();
        try {
            in.skipBytes(n);
        } catch (IOException e) {
        }
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}

import java.io.DataInputStream;

public final class StreamUtil {

    /**
     * Reads the next n bytes in full.
     */
    public static final byte[] readBytes(DataInputStream is, int n) throws Exception {
        byte[] bytes = new byte[n];
        // Throws EOFException when the stream ends before n bytes.
        is.readFully(bytes);
        return bytes;
    }
}

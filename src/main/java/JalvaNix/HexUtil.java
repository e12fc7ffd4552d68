package JalvaNix;

public final class HexUtil {

    private HexUtil() {
    }

    public static byte decodeByte(byte[] buffer, int pos) {
        return (byte) ((Character.digit(buffer[pos], 16) << 4) | Character.digit(buffer[pos + 1], 16));
    }
}

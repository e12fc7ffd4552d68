package JalvaNix;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public final class CmsUtil {

    private CmsUtil() {
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** Hashes with MD5 (6); 8 passes the data through unchanged. */
    public static byte[] hashWith(int algorithm, byte[] data) {
        if (algorithm == 8) {
            return data;
        }
        if (algorithm != 6) {
            throw new CmsException(101, "Unsupported algorithm");
        }
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new CmsException(ex, 101, "Unsupported algorithm");
        }
    }

    public static byte[] intToBytes(int value, int n) {
        return toBytes((long) value, n);
    }

    public static byte[] toBytes(long value, int n) {
        byte[] out = new byte[n];
        for (int i = n - 1; i >= 0; i--) {
            out[i] = (byte) value;
            value >>= 8;
        }
        return out;
    }

    public static int toInt(byte[] data, int offset, int n) {
        int value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static byte[] slice(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public static byte[] copyOf(byte[] data) {
        return (data == null) ? null : data.clone();
    }

    /** Decodes hex text (8). */
    public static byte[] convert(int mode, byte[] data) {
        if (mode != 8) {
            throw new CmsException(101, "Unsupported conversion");
        }
        return java.util.HexFormat.of().parseHex(toText(data));
    }

    public static byte[] toBytes(String text) {
        return (text == null) ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String toText(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String encode(String text) {
        return (text == null) ? "" : text.trim();
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static byte[] toByteArray(DataBuffer buffer) {
        return buffer.toByteArray();
    }

    public static boolean isPreEncoded(String text) {
        for (int i = text.indexOf('%'); i >= 0 && i + 2 < text.length(); i = text.indexOf('%', i + 1)) {
            if (Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0) {
                return true;
            }
        }
        return false;
    }
}

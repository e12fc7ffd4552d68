package JalvaNix;

import java.io.File;

public final class BinaryUtils {

    private BinaryUtils() {
    }

    public static void copyTo(byte[] source, int length, BinaryString target) {
        target.copy(source, length);
    }

    public static void copyTo(String source, BinaryString target) {
        target.setString(source);
    }

    public static long fileSize(String path) {
        return new File(path).length();
    }
}

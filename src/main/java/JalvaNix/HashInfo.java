package JalvaNix;

public final class HashInfo {

    private HashInfo() {
    }

    public static int sizeOf(String name) {
        String n = name.toLowerCase().replace("hmac", "");
        switch (n) {
            case "md2":
            case "md4":
            case "md5":
                return 128;
            case "sha1":
            case "ripemd160":
                return 160;
            case "md5sha1":
                return 288;
            default:
                break;
        }
        for (int bits : new int[] {224, 256, 384, 512}) {
            if (n.endsWith(String.valueOf(bits))) {
                return bits;
            }
        }
        return -1;
    }
}

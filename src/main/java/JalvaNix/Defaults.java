package JalvaNix;

public final class Defaults {
    public static final byte[] BUFFER = new byte[0];

    private Defaults() {
    }
}

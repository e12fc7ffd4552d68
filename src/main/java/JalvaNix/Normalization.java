package JalvaNix;

public class Normalization {
    private final String options;

    private Normalization(String options) {
        this.options = options;
    }

    public static Normalization of(String options) {
        return new Normalization(options);
    }
}

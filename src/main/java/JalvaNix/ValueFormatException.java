package JalvaNix;

public class ValueFormatException extends PrefixedException {
    public ValueFormatException(String message) {
        super(null, message);
    }
}

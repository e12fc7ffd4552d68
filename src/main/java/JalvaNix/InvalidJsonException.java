package JalvaNix;

public class InvalidJsonException extends Exception {
    public InvalidJsonException(String message) {
        super(message);
    }
}

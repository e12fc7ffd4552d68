package JalvaNix;

public class ExpressionException extends Exception {
    public ExpressionException(String message) {
        super(message);
    }
}

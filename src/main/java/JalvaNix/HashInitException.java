package JalvaNix;

public class HashInitException extends Exception {

    public HashInitException(String message) {
        super(message);
    }
}

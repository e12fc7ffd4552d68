package JalvaNix;

public class CallScope {
    public static CallScope open() {
        return new CallScope();
    }

    public void close() {
    }
}

package JalvaNix;

public class BatchResult {
    public Exception error;
    public int count;
}

package JalvaNix;

public class RetryState {
    private int attempts;

    public void reset() {
        attempts = 0;
    }
}

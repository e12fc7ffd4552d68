package JalvaNix;

/**
 * A Lambda function for callbacks taking a single int input parameter
 *
 */
public interface IntCallback {
    /**
     * Single-method interface, so a lambda taking one int fits it.
     */
    public void accept(int value);
}

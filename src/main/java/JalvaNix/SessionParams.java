package JalvaNix;

public class SessionParams {
    public int keyLength;
}

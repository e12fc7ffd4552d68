package JalvaNix;

public class EncodedContent {
    public byte[] bytes;
    public int offset;
}

package JalvaNix;

public class ConversionOptions {
    public int maxStringLength;
    public int maxBinaryLength;
}

package JalvaNix;

public class RsaOaepParameters extends Asn1Element {
    public AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier();
    public MaskGenAlgorithm maskGenAlgorithm = new MaskGenAlgorithm();
    public AlgorithmIdentifier pSourceAlgorithm = new AlgorithmIdentifier();

    public RsaOaepParameters() {
        tag = 48;
    }

    @Override
    protected Asn1Element[] children() {
        return new Asn1Element[] {new TaggedElement(0xA0, hashAlgorithm), new TaggedElement(0xA1, maskGenAlgorithm),
                new TaggedElement(0xA2, pSourceAlgorithm)};
    }
}

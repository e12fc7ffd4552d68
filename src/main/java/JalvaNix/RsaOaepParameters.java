package JalvaNix;

public class RsaOaepParameters extends Asn1Element {
    public AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier();
    public MaskGenAlgorithm maskGenAlgorithm = new MaskGenAlgorithm();
    public AlgorithmIdentifier pSourceAlgorithm = new AlgorithmIdentifier();
}

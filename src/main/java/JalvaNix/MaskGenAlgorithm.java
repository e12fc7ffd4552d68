package JalvaNix;

public class MaskGenAlgorithm extends AlgorithmIdentifier {
    public AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier();

    public MaskGenAlgorithm() {
        algorithm.value = "1.2.840.113549.1.1.8";
    }

    @Override
    protected Asn1Element[] children() {
        return new Asn1Element[] {algorithm, hashAlgorithm};
    }
}

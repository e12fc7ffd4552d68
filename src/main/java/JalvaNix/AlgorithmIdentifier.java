package JalvaNix;

public class AlgorithmIdentifier extends Asn1Element {
    public ObjectIdentifier algorithm = new ObjectIdentifier();
    public Asn1Element parameters = new Asn1Null();

    public AlgorithmIdentifier() {
        tag = 48;
    }

    @Override
    protected Asn1Element[] children() {
        return new Asn1Element[] {algorithm, parameters};
    }
}

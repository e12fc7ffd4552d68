package JalvaNix;

public class AlgorithmIdentifier extends Asn1Element {
    public ObjectIdentifier algorithm = new ObjectIdentifier();
    public Asn1Element parameters = new Asn1Null();
}

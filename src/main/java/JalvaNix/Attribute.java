package JalvaNix;

public class Attribute extends Asn1Element {
    public ObjectIdentifier type = new ObjectIdentifier();
    public SetElement values = new SetElement();

    public Attribute() {
        tag = 48;
    }

    @Override
    protected Asn1Element[] children() {
        return new Asn1Element[] {type, values};
    }
}

package JalvaNix;

public class Attribute extends Asn1Element {
    public ObjectIdentifier type = new ObjectIdentifier();
    public SetElement values = new SetElement();
}

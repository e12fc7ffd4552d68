package JalvaNix;

public class ObjectIdentifier extends Asn1Element {
    public String value = "";

    public ObjectIdentifier() {
        tag = 6;
    }
}

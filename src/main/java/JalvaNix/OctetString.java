package JalvaNix;

public class OctetString extends Asn1Element {

    public OctetString() {
        tag = 4;
    }

    public OctetString(byte[] bytes) {
        this();
        this.bytes = bytes;
    }
}

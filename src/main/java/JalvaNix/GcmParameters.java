package JalvaNix;

public class GcmParameters extends Asn1Element {
    public OctetString nonce = new OctetString();
    public IntElement icvLength = new IntElement();
}

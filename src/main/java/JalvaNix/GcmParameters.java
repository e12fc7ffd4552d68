package JalvaNix;

public class GcmParameters extends Asn1Element {
    public OctetString nonce = new OctetString();
    public IntElement icvLength = new IntElement();

    public GcmParameters() {
        tag = 48;
    }

    @Override
    protected Asn1Element[] children() {
        return new Asn1Element[] {nonce, icvLength};
    }
}

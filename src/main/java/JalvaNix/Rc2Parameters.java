package JalvaNix;

public class Rc2Parameters extends Asn1Element {
    public IntElement version = new IntElement();
    public OctetString iv = new OctetString();

    public Rc2Parameters() {
        tag = 48;
    }

    public void setKeySize(int bits) {
        version.value = (bits == 40) ? 160 : (bits == 64) ? 120 : (bits == 128) ? 58 : bits;
    }

    @Override
    protected Asn1Element[] children() {
        return new Asn1Element[] {version, iv};
    }
}

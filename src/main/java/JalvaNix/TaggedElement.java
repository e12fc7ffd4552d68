package JalvaNix;

public class TaggedElement extends Asn1Element {
    public Asn1Element content;

    public TaggedElement(int tag) {
        this.tag = tag;
    }

    public int decodeContent(byte[] buffer, int pos, Asn1Element content) {
        throw new UnsupportedOperationException();
    }
}

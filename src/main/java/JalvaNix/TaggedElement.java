package JalvaNix;

/** An explicit [n] tag around one element. */
public class TaggedElement extends Asn1Element {
    public Asn1Element content;

    public TaggedElement(int tag) {
        this.tag = tag;
    }

    public TaggedElement(int tag, Asn1Element content) {
        this(tag);
        this.content = content;
    }

    @Override
    protected Asn1Element[] children() {
        return new Asn1Element[] {content};
    }

    public int decodeContent(byte[] buffer, int pos, Asn1Element content) {
        this.content = content;
        return decode(buffer, pos);
    }

    @Override
    protected int decodeBody(byte[] buffer, int pos) {
        if (content == null) {
            return super.decodeBody(buffer, pos);
        }
        pos = content.decode(buffer, pos);
        return content.complete ? finishDecode(buffer, pos) : pos;
    }
}

package JalvaNix;

import java.util.Vector;

public class Asn1Element {

    public int tag;
    public boolean complete;
    public int offset;
    public int length;
    public boolean indefiniteLength;
    public byte[] bytes = new byte[0];
    protected boolean present = true;
    protected boolean tagged = true;

    public void encode(DerBuffer buffer) throws CmsException {
        throw new UnsupportedOperationException();
    }

    public byte[] encode() throws CmsException {
        DerBuffer buffer = new DerBuffer();
        encode(buffer);
        return buffer.toByteArray();
    }

    public int decode(byte[] buffer, int pos) {
        throw new UnsupportedOperationException();
    }

    protected int decodeBody(byte[] buffer, int pos) {
        throw new UnsupportedOperationException();
    }

    protected int finishDecode(byte[] buffer, int pos) {
        throw new UnsupportedOperationException();
    }

    protected int byteAt(byte[] buffer, int pos) {
        return buffer[pos] & 0xFF;
    }

    public EncodedContent encodeContent() throws CmsException {
        throw new UnsupportedOperationException();
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public void setTagged(boolean tagged) {
        this.tagged = tagged;
    }

    public void consumeValue() {
        throw new UnsupportedOperationException();
    }

    public static class IntElement extends Asn1Element {
        public int value;
    }

    public static class BigIntElement extends Asn1Element {
        public byte[] value;
    }

    public static class NameElement extends Asn1Element {
        public String name;
    }

    public static class SetElement extends Asn1Element {
        public Vector<Asn1Element> items = new Vector<Asn1Element>();

        public void add(Asn1Element item) {
            items.add(item);
        }
    }
}

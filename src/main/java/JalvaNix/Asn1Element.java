package JalvaNix;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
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
    // the place that encodeContent leaves open for content written later
    protected boolean slot;
    private boolean headerRead;
    private int start;

    /** The elements of a constructed value in encoding order; null for a primitive value. */
    protected Asn1Element[] children() {
        return null;
    }

    /** The content octets of a primitive value. */
    protected byte[] contentBytes() {
        return bytes;
    }

    /** Called once the content octets of this element are in bytes. */
    protected void decoded() {
    }

    public void encode(DerBuffer buffer) throws CmsException {
        if (!present || slot) {
            return;
        }
        if (!tagged) {
            buffer.write(bytes);
            return;
        }
        DerBuffer inner = new DerBuffer();
        Asn1Element[] items = children();
        if (items == null) {
            inner.write(contentBytes());
        } else {
            for (Asn1Element item : items) {
                item.encode(inner);
            }
        }
        inner.wrapTag(tag);
        buffer.write(inner.toByteArray());
    }

    public byte[] encode() throws CmsException {
        DerBuffer buffer = new DerBuffer();
        encode(buffer);
        return buffer.toByteArray();
    }

    /**
     * Decodes as much of this element as buffer holds from pos on; call again with the same buffer grown by more data
     * and the position returned until complete is set.
     */
    public int decode(byte[] buffer, int pos) {
        if (complete) {
            return pos;
        }
        if (!headerRead) {
            int[] header = readHeader(buffer, pos);
            if (header == null) {
                return pos;
            }
            start = pos;
            tag = buffer[pos] & 0xFF;
            indefiniteLength = header[1] < 0;
            length = Math.max(header[1], 0);
            offset = header[0];
            headerRead = true;
            pos = offset;
        }
        return decodeBody(buffer, pos);
    }

    protected int decodeBody(byte[] buffer, int pos) {
        int end = skip(buffer, start);
        if (end < 0) {
            return pos;
        }
        bytes = Arrays.copyOfRange(buffer, offset, indefiniteLength ? end - 2 : end);
        complete = true;
        decoded();
        return end;
    }

    protected int finishDecode(byte[] buffer, int pos) {
        if (indefiniteLength) {
            if (pos + 2 > buffer.length) {
                return pos;
            }
            if (buffer[pos] != 0 || buffer[pos + 1] != 0) {
                throw new CmsException(10192, "Could not decode message.");
            }
            pos += 2;
        }
        complete = true;
        return pos;
    }

    protected int byteAt(byte[] buffer, int pos) {
        return buffer[pos] & 0xFF;
    }

    /**
     * Encodes this element with indefinite lengths on the way to its open slot, which stays empty; offset tells where the
     * slot's content goes.
     */
    public EncodedContent encodeContent() throws CmsException {
        EncodedContent result = new EncodedContent();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encodeOpen(out, result);
        result.bytes = out.toByteArray();
        return result;
    }

    private void encodeOpen(ByteArrayOutputStream out, EncodedContent result) {
        if (!holdsSlot()) {
            out.writeBytes(encode());
            return;
        }
        out.write(tag);
        out.write(0x80);
        if (slot) {
            result.offset = out.size();
        } else {
            for (Asn1Element item : children()) {
                item.encodeOpen(out, result);
            }
        }
        out.write(0);
        out.write(0);
    }

    private boolean holdsSlot() {
        Asn1Element[] items = children();
        if (slot || !present || items == null) {
            return slot && present;
        }
        for (Asn1Element item : items) {
            if (item.holdsSlot()) {
                return true;
            }
        }
        return false;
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

    /** Takes the decoded element whole (tag, length and content) as the raw bytes of an untagged element. */
    public void consumeValue() {
        if (!tagged) {
            DerBuffer buffer = new DerBuffer();
            buffer.write(bytes);
            buffer.wrapTag(tag);
            bytes = buffer.toByteArray();
        }
    }

    /** Returns {content position, content length or -1 when indefinite}, or null while the header is incomplete. */
    static int[] readHeader(byte[] buffer, int pos) {
        if (pos + 2 > buffer.length) {
            return null;
        }
        int size = buffer[pos + 1] & 0xFF;
        pos += 2;
        if (size == 0x80) {
            return new int[] {pos, -1};
        }
        if (size > 0x80) {
            int count = size & 0x7F;
            if (pos + count > buffer.length) {
                return null;
            }
            size = 0;
            while (count-- > 0) {
                size = (size << 8) | (buffer[pos++] & 0xFF);
            }
        }
        return new int[] {pos, size};
    }

    /** Returns the position after the element at pos, or -1 while it is incomplete. */
    static int skip(byte[] buffer, int pos) {
        int[] header = readHeader(buffer, pos);
        if (header == null) {
            return -1;
        }
        pos = header[0];
        if (header[1] >= 0) {
            return (pos + header[1] <= buffer.length) ? pos + header[1] : -1;
        }
        while (pos >= 0 && pos + 2 <= buffer.length) {
            if (buffer[pos] == 0 && buffer[pos + 1] == 0) {
                return pos + 2;
            }
            pos = skip(buffer, pos);
        }
        return -1;
    }

    /** Decodes the elements that follow each other in a complete content. */
    static Vector<Asn1Element> items(byte[] content) {
        Vector<Asn1Element> list = new Vector<Asn1Element>();
        for (int pos = 0; pos < content.length; ) {
            Asn1Element item = new Asn1Element();
            pos = item.decode(content, pos);
            if (!item.complete) {
                throw new CmsException(10192, "Could not decode message.");
            }
            list.add(item);
        }
        return list;
    }

    public static class IntElement extends Asn1Element {
        public int value;

        public IntElement() {
            tag = 2;
        }

        @Override
        protected byte[] contentBytes() {
            return java.math.BigInteger.valueOf(value).toByteArray();
        }

        @Override
        protected void decoded() {
            value = new java.math.BigInteger(bytes).intValue();
        }
    }

    public static class BigIntElement extends Asn1Element {
        public byte[] value;

        public BigIntElement() {
            tag = 2;
        }

        @Override
        protected byte[] contentBytes() {
            return (value != null) ? value : bytes;
        }
    }

    public static class NameElement extends Asn1Element {
        public String name;

        public NameElement() {
            tag = 48;
        }
    }

    public static class SetElement extends Asn1Element {
        public Vector<Asn1Element> items = new Vector<Asn1Element>();

        public SetElement() {
            tag = 49;
        }

        public void add(Asn1Element item) {
            items.add(item);
        }

        @Override
        protected Asn1Element[] children() {
            return items.toArray(new Asn1Element[0]);
        }

        // DER orders the members of a SET OF by their encodings.
        @Override
        public void encode(DerBuffer buffer) throws CmsException {
            if (!present) {
                return;
            }
            Vector<byte[]> parts = new Vector<byte[]>();
            for (Asn1Element item : items) {
                parts.add(item.encode());
            }
            parts.sort(Arrays::compareUnsigned);
            DerBuffer inner = new DerBuffer();
            for (byte[] part : parts) {
                inner.write(part);
            }
            inner.wrapTag(tag);
            buffer.write(inner.toByteArray());
        }
    }
}

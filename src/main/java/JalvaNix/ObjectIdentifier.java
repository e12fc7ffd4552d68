package JalvaNix;

import java.io.ByteArrayOutputStream;

public class ObjectIdentifier extends Asn1Element {
    public String value = "";

    public ObjectIdentifier() {
        tag = 6;
    }

    @Override
    protected byte[] contentBytes() {
        String[] arcs = value.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]) + ((i == 1) ? 40 * Long.parseLong(arcs[0]) : 0);
            for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7) {
                out.write((int) (arc >>> shift) & 0x7F | 0x80);
            }
            out.write((int) arc & 0x7F);
        }
        return out.toByteArray();
    }

    @Override
    protected void decoded() {
        value = toText(bytes);
    }

    /** The dotted form of the content octets of an OID. */
    static String toText(byte[] content) {
        StringBuilder text = new StringBuilder();
        long arc = 0;
        for (byte b : content) {
            arc = (arc << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                if (text.length() == 0) {
                    long first = Math.min(arc / 40, 2);
                    text.append(first).append('.').append(arc - 40 * first);
                } else {
                    text.append('.').append(arc);
                }
                arc = 0;
            }
        }
        return text.toString();
    }
}

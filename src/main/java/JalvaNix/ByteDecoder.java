package JalvaNix;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class ByteDecoder {
    private final CharsetDecoder decoder;
    private final CharDataHandler handler;
    private byte[] pending = new byte[0];

    public ByteDecoder(String charset, CharDataHandler handler) {
        this.decoder = Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        this.handler = handler;
    }

    public void write(byte[] data, int offset, int length) throws Exception {
        byte[] all = new byte[pending.length + length];
        System.arraycopy(pending, 0, all, 0, pending.length);
        System.arraycopy(data, offset, all, pending.length, length);
        ByteBuffer in = ByteBuffer.wrap(all);
        CharBuffer out = CharBuffer.allocate(all.length + 1);
        decoder.decode(in, out, false);
        pending = new byte[in.remaining()];
        in.get(pending);
        emit(out);
    }

    public void flush() throws Exception {
        ByteBuffer in = ByteBuffer.wrap(pending);
        CharBuffer out = CharBuffer.allocate(pending.length + 2);
        decoder.decode(in, out, true);
        decoder.flush(out);
        decoder.reset();
        pending = new byte[0];
        emit(out);
    }

    private void emit(CharBuffer out) throws Exception {
        out.flip();
        if (out.remaining() > 0) {
            char[] chars = new char[out.remaining()];
            out.get(chars);
            handler.writeChars(chars, 0, chars.length);
        }
    }
}

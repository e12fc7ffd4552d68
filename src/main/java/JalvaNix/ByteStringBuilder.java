package JalvaNix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Collects bytes and decodes them in the charset set (UTF-8 when none or an unknown one is set). */
public class ByteStringBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Charset charset = StandardCharsets.UTF_8;

    public void setCharset(String name) {
        charset = (name != null && !name.isEmpty() && Charset.isSupported(name)) ? Charset.forName(name) : StandardCharsets.UTF_8;
    }

    public ByteStringBuilder append(String text) {
        byte[] b = text.getBytes(charset);
        out.write(b, 0, b.length);
        return this;
    }

    public ByteStringBuilder append(byte b) {
        out.write(b);
        return this;
    }

    public String build() {
        return new String(out.toByteArray(), charset);
    }
}

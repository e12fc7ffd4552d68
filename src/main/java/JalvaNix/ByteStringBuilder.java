package JalvaNix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class ByteStringBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public ByteStringBuilder append(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
        return this;
    }

    public ByteStringBuilder append(byte b) {
        out.write(b);
        return this;
    }

    public String build() {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

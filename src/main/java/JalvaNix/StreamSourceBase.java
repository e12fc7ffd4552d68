package JalvaNix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamSourceBase {
    private boolean xmlMode;
    private ByteContent content;
    private String input;
    private String dtd;
    private String xml;

    public StreamSourceBase() {
    }

    public StreamSourceBase(boolean xmlMode, ByteContent content) {
        this.xmlMode = xmlMode;
        this.content = content;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setDtd(String dtd) {
        this.dtd = dtd;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    /**
     * The bytes when given; else the DTD (when set) and then the XML text, or the input text when there is no XML,
     * in UTF-8.
     */
    public InputStream getInputStream() {
        if (content != null) {
            return new ByteArrayInputStream(content.getBytes());
        }
        String text = StringUtil.defaultIfNull(dtd, "") + (StringUtil.isNullOrEmpty(xml) ? StringUtil.defaultIfNull(input, "") : xml);
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}

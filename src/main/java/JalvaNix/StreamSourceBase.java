package JalvaNix;

import java.io.InputStream;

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

    public InputStream getInputStream() {
        throw new UnsupportedOperationException();
    }
}

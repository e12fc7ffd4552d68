package JalvaNix;

public class HttpResponseBuffer {
    private final RequestContext context;
    private boolean buffered;
    private final StringBuilder content = new StringBuilder();

    public HttpResponseBuffer(RequestContext context) {
        this.context = context;
    }

    public void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    public void write(String text) {
        if (buffered) {
            content.append(text);
        }
    }

    public String getContent() {
        return content.toString();
    }
}

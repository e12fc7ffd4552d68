package JalvaNix;

public class JsonValueParser {
    private boolean lenient;
    private boolean keepValues;
    private String input;

    public void reset() {
        input = null;
    }

    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public void setKeepValues(boolean keepValues) {
        this.keepValues = keepValues;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public Object parse() throws InvalidJsonException {
        throw new UnsupportedOperationException();
    }

    public void finish() throws InvalidJsonException {
        throw new UnsupportedOperationException();
    }
}

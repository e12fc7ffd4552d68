package JalvaNix;

public class ConverterSettings {
    private boolean lenient;
    private String encoding;
    private String dateFormat;
    private String timeFormat;

    public void setLenient(boolean value) {
        lenient = value;
    }

    public void setEncoding(String value) {
        encoding = value;
    }

    public void setDateFormat(String value) {
        dateFormat = value;
    }

    public void setTimeFormat(String value) {
        timeFormat = value;
    }

    public ConverterSettings create() {
        ConverterSettings copy = new ConverterSettings();
        copy.lenient = lenient;
        copy.encoding = encoding;
        copy.dateFormat = dateFormat;
        copy.timeFormat = timeFormat;
        return copy;
    }

    public boolean isLenient() {
        return lenient;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }
}

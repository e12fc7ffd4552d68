package JalvaNix;

public class ConnectionOptions {
    public String encoding;
    public String dateFormat;
    public String timeFormat;
}

package JalvaNix;

public interface ParseContext {
    ConnectionInfo getConnection();

    DateFormatter getDateFormatter();

    interface DateFormatter {
        String format(DateParser value);
    }
}

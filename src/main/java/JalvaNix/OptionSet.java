package JalvaNix;

import java.util.Hashtable;

public class OptionSet {
    private final ConnectionInfo connection;
    private final Object parent;
    private final Argument[] columns;
    private final Hashtable<Option, String> values = new Hashtable<Option, String>();

    public OptionSet(ConnectionInfo connection, Object parent, Argument[] columns) {
        this.connection = connection;
        this.parent = parent;
        this.columns = columns;
    }

    public void setOption(Option option, String value) {
        values.put(option, value);
    }

    public String getOption(Option option) {
        return values.get(option);
    }
}

package JalvaNix;

import java.util.Hashtable;

/** The objects kept between requests: the open cursor and row buffer of a statement, a connection's transaction. */
public class ObjectStore implements StateStore, TransactionContext {
    private final Hashtable<String, Object> objects = new Hashtable<String, Object>();

    public Object get(String name) {
        return name == null ? null : objects.get(name);
    }

    public void put(String name, Object value) {
        if (value == null) {
            objects.remove(name);
        } else {
            objects.put(name, value);
        }
    }

    public Object remove(String name) {
        return name == null ? null : objects.remove(name);
    }

    /** Closes the resources kept, such as an open cursor. */
    public void close() throws Exception {
        for (Object value : objects.values()) {
            if (value instanceof ClosableResource) {
                ((ClosableResource) value).close();
            }
        }
        objects.clear();
    }
}

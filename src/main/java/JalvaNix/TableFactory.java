package JalvaNix;

public class TableFactory {
    protected static final Object DEFAULTS = null;
    protected final Object defaults;

    public TableFactory(Object defaults) {
        this.defaults = defaults;
    }
}

package JalvaNix;

import java.util.Hashtable;

public class CsvConfig {
    private final Hashtable settings;

    public CsvConfig(Hashtable settings, Object defaults) {
        this.settings = settings;
    }
}

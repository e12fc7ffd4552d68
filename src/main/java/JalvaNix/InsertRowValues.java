package JalvaNix;

import java.util.HashMap;

public class InsertRowValues {
    public String[] values;
    public HashMap<String, String> pathMap;
}

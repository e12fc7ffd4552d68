package JalvaNix;

import java.util.EnumMap;

public final class ConfigReader {
    private static final EnumMap<Option, Object> values = new EnumMap<Option, Object>(Option.class);

    private ConfigReader() {
    }

    public static Object get(Option option) {
        return values.get(option);
    }

    public static void set(Option option, Object value) {
        values.put(option, value);
    }
}

package JalvaNix;

import java.util.EnumMap;

public final class ConfigReader {
    private static final EnumMap<Option, Object> values = new EnumMap<Option, Object>(Option.class);

    private ConfigReader() {
    }

    // a value set here, else the driver's capability
    public static Object get(Option option) {
        Object value = values.get(option);
        return value != null ? value : CapabilityRegistry.capabilities.get(option);
    }

    public static void set(Option option, Object value) {
        values.put(option, value);
    }
}

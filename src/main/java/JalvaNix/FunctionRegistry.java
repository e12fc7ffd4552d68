package JalvaNix;

import java.util.Hashtable;

public final class FunctionRegistry {
    private static final Hashtable<String, FunctionDescriptor> functions = new Hashtable<String, FunctionDescriptor>();

    private FunctionRegistry() {
    }

    public static void register(FunctionDescriptor function) {
        functions.put(function.name.toUpperCase(), function);
    }

    public static FunctionDescriptor get(String name) {
        return functions.get(name.toUpperCase());
    }
}

package JalvaNix;

public final class CommandBehavior {
    public static final int SCHEMA_ONLY = 2;

    private CommandBehavior() {
    }

    public static boolean isSchemaOnly(int behavior) {
        return (behavior & SCHEMA_ONLY) != 0;
    }
}

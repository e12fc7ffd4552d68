package JalvaNix;

public final class FeatureFlags {
    public static boolean allowShortKeys = false;
    public static boolean enableRc4 = false;
    private static final boolean[] flags = new boolean[32];

    private FeatureFlags() {
    }

    public static boolean isEnabled(int flag) {
        return flag >= 0 && flag < flags.length && flags[flag];
    }

    public static void setEnabled(int flag, boolean enabled) {
        flags[flag] = enabled;
    }
}

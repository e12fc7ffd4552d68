package JalvaNix;

public final class ScriptWriter {
    private ScriptWriter() {
    }

    public static void write(RequestContext context, String text, String path, int mode, boolean overwrite) throws Exception {
        throw new UnsupportedOperationException();
    }
}

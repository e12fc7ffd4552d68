package JalvaNix;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class ScriptWriter {
    private ScriptWriter() {
    }

    /** Writes a script file (UTF-8); without overwrite an existing file is an error. */
    public static void write(RequestContext context, String text, String path, int mode, boolean overwrite) throws Exception {
        Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8), overwrite
                ? new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING }
                : new StandardOpenOption[] { StandardOpenOption.CREATE_NEW });
    }
}

package JalvaNix;

import java.io.StringReader;

public class InputReader extends StringReader {
    public InputReader(String text) {
        super(text);
    }
}

package JalvaNix;

import java.util.ArrayList;
import java.util.List;

public final class ExtensionRegistry {
    public static final List<DefaultHandler> handlers = new ArrayList<DefaultHandler>();

    private ExtensionRegistry() {
    }
}

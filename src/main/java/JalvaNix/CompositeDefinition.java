package JalvaNix;

import java.util.ArrayList;
import java.util.Arrays;

public class CompositeDefinition extends ElementDefinition {
    private final ArrayList<ElementDefinition> parts = new ArrayList<ElementDefinition>();

    public CompositeDefinition(String name, boolean optional, ElementDefinition... parts) {
        super(name, optional);
        this.parts.addAll(Arrays.asList(parts));
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    public ElementDefinition getPart(int index) {
        return index >= 0 && index < parts.size() ? parts.get(index) : null;
    }

    public int getPartCount() {
        return parts.size();
    }
}

package JalvaNix;

import java.util.ArrayList;

public class CompositeDefinition extends ElementDefinition {
    private final ArrayList<ElementDefinition> parts = new ArrayList<ElementDefinition>();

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

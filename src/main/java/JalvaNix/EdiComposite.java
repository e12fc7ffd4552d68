package JalvaNix;

import java.util.ArrayList;

public class EdiComposite {
    protected final ArrayList<EdiComponent> components = new ArrayList<EdiComponent>();

    public int getComponentCount() {
        return components.size();
    }

    public EdiComponent getComponent(int index) {
        return components.get(index);
    }
}

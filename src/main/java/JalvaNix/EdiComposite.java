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

    // 0-based; missing components before it are created empty
    EdiComponent getOrCreateComponent(int index) {
        while (components.size() <= index) {
            components.add(new EdiComponent());
        }
        return components.get(index);
    }

    boolean isEmpty() {
        for (EdiComponent c : components) {
            if (!c.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // joins the parts with the separator; trailing empty parts are left out unless rebuilding
    void appendParts(char separator, Delimiters delimiters, boolean rebuild, StringBuilder out) {
        int count = components.size();
        while (!rebuild && count > 0 && components.get(count - 1).isEmpty()) {
            count--;
        }
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                out.append(separator);
            }
            components.get(i).appendTo(delimiters, rebuild, out);
        }
    }
}

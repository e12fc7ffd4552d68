package JalvaNix;

import java.util.List;

public class XmlNavigator {
    private final Object parent;
    private final Object owner;

    public XmlNavigator(Object parent, Object owner) {
        this.parent = parent;
        this.owner = owner;
    }

    public int getChildCount() {
        throw new UnsupportedOperationException();
    }

    public List<XmlElementNode> getChildren() {
        throw new UnsupportedOperationException();
    }

    public String getElement() {
        throw new UnsupportedOperationException();
    }

    public String getParent() {
        throw new UnsupportedOperationException();
    }

    public String getPath() {
        throw new UnsupportedOperationException();
    }

    public void setPath(String path) {
        throw new UnsupportedOperationException();
    }

    public String getSubTree() {
        throw new UnsupportedOperationException();
    }

    public String getText() {
        throw new UnsupportedOperationException();
    }
}

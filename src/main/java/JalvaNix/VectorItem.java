package JalvaNix;

public class VectorItem extends AttributeSet {
    public VectorItem(boolean caseSensitive) {
        super(caseSensitive);
    }

    public static VectorItem shallowCopy(VectorItem source) {
        throw new UnsupportedOperationException();
    }

    public void setAttribute(String name, String value) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public boolean addAttributeFlagged(String rawName, String value, boolean tryAdd) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addAttribute(String name, String value) {
        throw new UnsupportedOperationException();
    }
}

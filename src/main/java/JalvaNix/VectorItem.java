package JalvaNix;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Vector-mode store of an AttributeItem: each name maps to the Vector of its values. The inherited value list holds the
 * item's own values.
 */
public class VectorItem extends AttributeSet {
    public VectorItem(boolean caseSensitive) {
        super(caseSensitive);
    }

    /**
     * A copy with its own name map and value vectors; the values themselves are shared.
     */
    public static VectorItem shallowCopy(VectorItem source) {
        VectorItem copy = new VectorItem(source.isCaseSensitive());
        copy.mergeFrom(source);
        copy.setValues(source.getValues());
        return copy;
    }

    private String keyOf(String name) {
        return isCaseSensitive() ? name : XmlEscaper.normalizeName(name);
    }

    public void setAttribute(String name, String value) throws PrefixedException {
        addAttributeFlagged(name, value, false);
    }

    /**
     * Stores a value under a raw name: "x" replaces the values, "x#" adds one and "x#n" sets the n-th.
     */
    public boolean addAttributeFlagged(String rawName, String value, boolean tryAdd) throws PrefixedException {
        ParsedAttribute pa = XmlEscaper.parseAttribute(rawName, isCaseSensitive());
        if (pa == null || pa.countOnly || pa.wildcard || pa.index == 0) {
            if (tryAdd) {
                return false;
            }
            throw new PrefixedException("rsb:item", "Invalid attribute name: '" + rawName + "'.");
        }
        Vector values = getValueList(pa.key);
        if (!pa.indexed || values == null) {
            values = new Vector();
            getIndexByName().put(pa.key, values);
        }
        if (pa.indexed && pa.index > 0) {
            if (values.size() < pa.index) {
                values.setSize(pa.index);
            }
            values.set(pa.index - 1, value);
        } else {
            values.add(value);
        }
        return true;
    }

    @Override
    public void addAttribute(String name, String value) {
        Vector values = new Vector();
        values.add(value);
        getIndexByName().put(keyOf(name), values);
    }

    @Override
    public void putValue(String name, Object value) {
        getIndexByName().put(keyOf(name), value);
    }

    @Override
    public Vector getValueList(String name) {
        return name == null ? null : (Vector) getIndexByName().get(keyOf(name));
    }

    @Override
    public Object getIndexedValue(String name, int index) throws PrefixedException {
        Vector v = getValueList(name);
        if (v == null) {
            return null;
        }
        if (v.size() > 1 && index < 0) {
            throw new PrefixedException("rsb:item", "More than one value is available for the attribute '" + name
                    + "'. Please be explicit by using a name of the form attrname#1.");
        }
        index = Math.max(index, 0);
        return index < v.size() ? v.get(index) : null;
    }

    @Override
    public void mergeFrom(AttributeSet src) {
        if (src == null) {
            return;
        }
        HashMap map = src.getIndexByName();
        for (Enumeration e = StringUtil.keys(map); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            getIndexByName().put(keyOf(name), new Vector((Vector) map.get(name)));
        }
    }

    @Override
    public void removeNames(Vector names) {
        if (names == null) {
            getIndexByName().clear();
            return;
        }
        for (int i = 0; i < names.size(); i++) {
            getIndexByName().remove(keyOf((String) names.get(i)));
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (Enumeration e = StringUtil.keys(getIndexByName()); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            buf.append(name).append('=').append(getValueList(name)).append("\r\n");
        }
        return buf.toString();
    }
}

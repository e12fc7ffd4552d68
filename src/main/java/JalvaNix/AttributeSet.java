package JalvaNix;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * An item's collection of attributes and their values.
 * 
 */
public class AttributeSet {

    /**
     * A copy of the object, all objects inside the AttributeSet are shared.
     */
    public static AttributeSet shallowCopy(AttributeSet srcAttributes) {
        // The new set keeps references to the source's map, value vector and prefix vector, so a
        // change made through either set shows in both. A null source throws NullPointerException.
        return new AttributeSet(srcAttributes.isCaseSensitive(), srcAttributes.indexByName, srcAttributes.values, srcAttributes.getPrefixes());
    }

    /**
     * A copy of the object with its own name map and value vector.
     */
    public static AttributeSet deepCopy(AttributeSet srcAttributes) throws PrefixedException {
        // A null source gives null. The map and vectors are new, but the stored values are the
        // same objects, so a multi-valued slot's inner Vector is still shared.
        if (srcAttributes == null) {
            return null;
        }

        AttributeSet result = new AttributeSet(srcAttributes.isCaseSensitive());

        // Copy the name->index hashMap
        HashMap dstIndexByName = result.getIndexByName();
        Enumeration keys = StringUtil.keys(srcAttributes.indexByName);
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            dstIndexByName.put(key, (Integer) srcAttributes.indexByName.get(key));
        }

        // Copy the value Vector
        Vector dstValues = result.getValues();
        // The size is set first because setElementAt throws for an index at or past the current
        // size.
        dstValues.setSize(srcAttributes.values.size());
        for (int i = 0; i < srcAttributes.values.size(); i++) {
            dstValues.setElementAt(srcAttributes.values.elementAt(i), i);
        }

        // Copy the prefix Vector
        if (srcAttributes.prefixes != null) {
            // If the source has no prefix vector, the copy keeps its own empty one.
            result.getPrefixes().addAll(srcAttributes.prefixes);
        }

        return result;
    }

    /**
     * Updates and augments the current AttributeSet with the content from the supplied AttributeSet. If this set is empty,
     * the names, values and prefixes of the source are copied; otherwise each source attribute is stored with putValue.
     * 
     * @param src AttributeSet mergeable AttributeSet
     * @throws PrefixedException
     */
    public void mergeFrom(AttributeSet src) throws PrefixedException {
        // A null source, or one with no names, leaves this set unchanged.
        if (src == null) {
            return;
        }

        // Check if src is filled at least by one attribute
        if (src.indexByName == null || src.indexByName.size() <= 0) {
            return;
        }

        // Names are replayed in the source's index order, so any name new to this set gets the
        // next free index in that order. For example, with 3 names here, new source names a (index
        // 0) and b (index 1) become 3 and 4.
        if (indexByName != null && indexByName.size() > 0) {
            // Order the source names by their index. Names whose index is out of
            // range are collected separately and added without a value.
            int sizing = src.indexByName.size();
            // The pool is as long as the larger of the name count and the value count. For
            // example, 2 names and 5 values allow indices 0..4. A name at index 7 goes to
            // outOfScopeAttribs.
            if (src.values != null && src.values.size() > sizing) {
                sizing = src.values.size();
            }
            Vector outOfScopeAttribs = null;
            String[] poolByIndex = new String[sizing];

            Enumeration keys = StringUtil.keys(src.indexByName);
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (key == null) {
                    continue;
                }

                int idx = ((Integer) src.indexByName.get(key)).intValue();
                if (idx < poolByIndex.length) {
                    // If two names share an index, the one enumerated later replaces the earlier
                    // one in the pool.
                    poolByIndex[idx] = key;
                } else {
                    if (outOfScopeAttribs == null) {
                        outOfScopeAttribs = new Vector();
                    }
                    outOfScopeAttribs.add(key);
                }
            }

            // Store each name with its source value, or null where the source has none.
            int valsOffset = (src.values == null ? 0 : src.values.size());
            for (int cnt = 0; cnt < poolByIndex.length; cnt++) {
                String attrname = poolByIndex[cnt];
                if (attrname != null) {
                    // Names that already exist here are overwritten. Slots past the end of the
                    // source values are stored as null.
                    putValue(attrname, (cnt < valsOffset ? src.values.elementAt(cnt) : null));
                }
            }

            if (outOfScopeAttribs != null) {
                for (int cnt = 0; cnt < outOfScopeAttribs.size(); cnt++) {
                    // These names are added after the in-range ones and always get a null value.
                    putValue((String) outOfScopeAttribs.get(cnt), (Object) null);
                }
            }
        } else { // just copy the source attributes without any analysis
            // This set has no names. Source indices are kept as they are, but case sensitivity is
            // not copied from the source.
            if (indexByName == null) {
                indexByName = new HashMap();
            } else {
                // The existing map is cleared rather than replaced, so references obtained from
                // getIndexByName or shallowCopy see the new content.
                indexByName.clear();
            }

            Enumeration keys = StringUtil.keys(src.indexByName);
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object val = src.indexByName.get(key);
                indexByName.put(key, val);
            }

            // When the source has no value vector, this set's values are left untouched.
            if (src.values != null) {
                if (values == null) {
                    values = new Vector();
                } else {
                    values.clear();
                }

                Iterator iter = src.values.iterator();
                while (iter.hasNext()) {
                    Object src_o = iter.next();
                    values.add(src_o);
                }
            }

            if (src.prefixes != null) {
                if (prefixes == null) {
                    prefixes = new Vector();
                } else {
                    prefixes.clear();
                }

                Iterator iter = src.prefixes.iterator();
                while (iter.hasNext()) {
                    Object src_o = iter.next();
                    prefixes.add(src_o);
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Instance variables
    // ----------------------------------------------------------------------

    private Vector prefixes; // of String

    /**
     * This hashmap contains all the name,index associations for attributes.<br>
     * If the set is not case sensitive, names are normalized before they are stored and matched.
     */
    private HashMap /* <name,index> */indexByName;

    /* Indices whose value was stored as null by addAttribute */
    Vector<Integer> pendingIndices = null;
    /**
     * Set whenever pendingIndices is non-empty. addAttribute keeps the two in step.
     */
    boolean hasPendingIndices = false;

    /**
     * This is a vector of values containing the attribute values. For those values which have multiple entries (unusual), the
     * value within the slot for that attribute is itself a vector of the values.
     */
    private Vector values;

    /**
     * Are the names we store case sensitive? The default is case-insensitive.
     */
    private boolean caseSensitive;

    // ----------------------------------------------------------------------
    // Construction
    // ----------------------------------------------------------------------

    public AttributeSet() {
        // Names are case-insensitive unless the other constructors are used.
        caseSensitive = false;
        prefixes = new Vector();
        indexByName = new HashMap(); // starts off empty
        values = new Vector(); // also
    }

    public AttributeSet(boolean _case_sensitive_mode) {
        caseSensitive = _case_sensitive_mode;
        prefixes = new Vector();
        indexByName = new HashMap(); // starts off empty
        values = new Vector(); // also
    }

    /**
     * The given objects are stored without copying, so the caller and this set share them.
     */
    public AttributeSet(boolean _case_sensitive_mode, HashMap _indexByName, Vector _values, Vector _prefixes) {
        caseSensitive = _case_sensitive_mode;
        prefixes = _prefixes;
        indexByName = _indexByName;
        values = _values;
    }

    // ----------------------------------------------------------------------
    // Accessor methods
    // ----------------------------------------------------------------------

    /**
     * Returns whether or not attribute comparisons are case sensitive.
     */
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Sets whether or not attribute comparisons are case sensitive. The set can't be made case-insensitive once it has
     * attributes; a PrefixedException is thrown then.
     */
    public void setCaseSensitive(boolean value) throws PrefixedException {
        // Names already stored case-sensitively were never normalized, so only an empty set may
        // switch to case-insensitive. Switching to case-sensitive is always allowed.
        if (!value && indexByName.size() > 0) {
            throw new PrefixedException("RSBItem", "An item that already has attributes cannot be changed from case-sensitive to case-insensitive.");
        }
        caseSensitive = value;
    }

    /**
     * This is the hashmap that contains the name,index associations for attributes.
     */
    public HashMap getIndexByName() {
        return indexByName;
    }

    /**
     * This is the hashmap that contains the name,index associations for attributes.
     */
    public void setIndexByName(HashMap value) {
        indexByName = value;
    }

    /**
     * This is a vector of values containing the attribute values. For those values which have multiple entries (unusual), the
     * value within the slot for that attribute is itself a vector of the values.
     */
    public Vector getValues() {
        return values;
    }

    public void setValueAt(Object value, int index) {
        // Indices outside 0..4096 are dropped silently, so the vector never exceeds 4097 slots.
        // putValue still records the name in that case.
        if (index < 0 || index > 4096) {
            return; // hard limit, ignore attib-value assignment over it.
        }

        // Gaps are filled with nulls. For example, size 2 and index 5 give size 6, with slots 2..4
        // null.
        if (values.size() < index + 1) {
            values.setSize(index + 1);
        }
        values.setElementAt(value, index);
    }

    // wraps up indexOf/getValueAt
    public Object getValue(String name) {
        Object ret = null;
        int index = indexOf(name);
        ret = getValueAt(index);
        return ret;
    }

    public Object getValueAt(int index) {
        Object ret = null;

        // An out-of-range index, including -1 from a failed lookup, gives null instead of
        // throwing.
        if (index < 0 || index + 1 > values.size()) {
            return ret;
        }

        ret = this.values.get(index);
        return ret;
    }

    // wraps up indexOf/getValueAt without throwing exceptions
    public Vector getValueList(String name) {
        Vector ret = null;

        Object o = getValue(name);
        // A single String is wrapped in a new Vector. A stored Vector is returned as is, so
        // changing it changes the set. Any other value, or none, gives null.
        if (o instanceof String) {
            ret = new Vector();
            ret.add(o);
        } else if (o instanceof Vector) {
            ret = (Vector) o;
        }

        return ret;
    }

    // convenient call to return one value of a single or multi-valued attribute
    public Object getIndexedValue(String name, int index) throws PrefixedException {
        Object ret = null;

        ret = getValue(name);
        if (ret instanceof Vector) {
            Vector v = (Vector) ret;
            // A negative index is ambiguous only when more than one value exists. A one-entry
            // vector answers entry 0.
            if (v.size() > 1 && index < 0) {
                throw new PrefixedException("rsb:item", "More than one value is available for the attribute '" + name
                                                        + "'. Please be explicit by using a name of the form attrname#1.");
            }

            if (index < 0) {
                index = 0;
            }

            ret = (index < v.size() ? v.get(index) : null);

        } else { // a single value only answers index 0 or below
            ret = (index <= 0 ? ret : null);
        }

        return ret;
    }

    public void setValues(Vector value) {
        values = value;
    }

    public Vector getPrefixes() {
        return prefixes;
    }

    public void setPrefixes(Vector _prefixes) {
        prefixes = _prefixes;
    }

    /**
     * Each matching name is put into attribs with an empty string as its value, so attribs acts as
     * a set of names.
     */
    public void collectMatching(ParsedAttribute attributePattern, HashMap attribs, boolean isID) {
        Enumeration keys = StringUtil.keys(indexByName);
        while (keys.hasMoreElements()) {
            int i;
            boolean matchNS = false;
            boolean matchName = false;
            String typedName = (String) keys.nextElement();
            String stripped = "";
            String prefix = "";

            // split the prefix and local name
            i = typedName.indexOf(':');
            if (i != -1) {
                // a ':' after '@' does not separate a prefix
                int at = typedName.indexOf('@');
                // For example, "x:a@b" has prefix x, while "a@b:c" has no prefix and is used whole
                // as the local name.
                if (at >= 0 && i > at) {
                    i = -1;
                }
            }

            if (i != -1) {
                prefix = typedName.substring(0,i);
                stripped = typedName.substring(i + 1);
            } else {
                stripped = typedName;
            }

            // With a namespace in the pattern, an unprefixed name matches only if "" matches that
            // namespace.
            if (attributePattern.namespace != null) { // namespace prefix matters
                if (StringUtil.matches(prefix,attributePattern.namespace)) {
                    matchNS = true;
                }
            } else { // namespace prefix is ignored
                // Match no namespace cases
                if (prefix.equals("")) {
                    matchNS = true;
                }

                // With this flag on, a local name of "*" also accepts prefixed names.
                if (FeatureFlags.isEnabled(5) && attributePattern.localName.equals("*")) {
                    matchNS = true;
                }
            }

            // Match Localname
            if (attributePattern.localName != null) {
                if (attributePattern.wildcard) {
                    // wildcard matching
                    if (StringUtil.matches(stripped,attributePattern.localName)) {
                        matchName = true;
                    }
                } else {
                    // exact matching
                    if (attributePattern.localName.equals(stripped)) {
                        matchName = true;
                    }
                }
            }

            // An excluded pattern never adds names here.
            if (matchNS && matchName && !attributePattern.excluded) {
                attribs.put(typedName,"");
            }
        }
    }

    /**
     * Locates an attribute in the collection, return its index.
     */
    public int indexOf(String name) {
        return lookupIndex(name, false);
    }

    /**
     * Locates an attribute in the collection, return its index.
     */
    public int lookupIndex(String name, boolean forceCaseSensitive) {
        int attrID = -1; // default for not found
        // An empty set, a null name or an empty name gives -1.
        if (indexByName.size() <= 0 || name == null || name.length() <= 0) {
            return attrID;
        }

        // If the names are case sensitive, a straight retrieval is made.
        // Otherwise the normalized name is also tried.
        if (forceCaseSensitive || caseSensitive) {
            // perform a straight retrieval on the name as given
            attrID = findIndex(name);
        } else {
            // not case sensitive so attempt a straight retrieval, then try the
            // normalized name.
            attrID = findIndex(name);
            // The normalized name is tried only when the exact name fails and normalizing actually
            // changes it.
            if (attrID == -1) {
                String searchName = XmlEscaper.normalizeName(name);
                if (!name.equals(searchName)) {
                    attrID = findIndex(searchName);
                }
            }
        }
        return attrID;
    }

    private int findIndex(String name) {
        Object ret = indexByName.get(name);

        // An unqualified name falls back to each prefix in order, and the first hit wins. For
        // example, prefixes [a, b] and name x try "x", then "a:x", then "b:x".
        if (ret == null) {
            // search in the context of prefixes if the name is not namespace qualified.
            if (name.indexOf(':') == -1 && prefixes != null) {
                for (int cnt = 0; cnt < prefixes.size(); cnt++) {
                    String prefix = (String) prefixes.elementAt(cnt);
                    ret = indexByName.get(prefix + ':' + name);
                    if (ret != null) {
                        break;
                    }
                }
            }
        }

        return ret == null ? -1 : ((Integer) ret).intValue();
    }

    /**
     * Same as putIndexed; always returns true.
     */
    public boolean addAttributeFlagged(String name, String value, int index, boolean flag) throws PrefixedException {
        // The flag is ignored.
        putIndexed(name, value, index);
        return true;
    }

    /**
     * Adds the specified name and value pair. A value of null is valid. A second value for an existing name turns the
     * slot into a vector of values.
     */
    public void addAttribute(String name, String value) throws PrefixedException {

        if (this.pendingIndices == null) {
            this.pendingIndices = new Vector<Integer>();
        }

        Object curValue = null;
        int index;

        if (!caseSensitive) {
            // The name is normalized before lookup, so the lookup below is always a straight
            // retrieval, plus the prefix fallback.
            name = XmlEscaper.normalizeName(name);
        }

        // Determine where the value may be stored.
        index = lookupIndex(name, !caseSensitive);

        if (index == -1) { // not found

            // Generate a new index for the name.
            index = indexByName.size();
            indexByName.put(name, index);

            setValueAt(value, index);

            // The null is recorded so that a second add for this name produces [null, value]
            // instead of overwriting.
            if (value == null) {
                this.pendingIndices.add(index);
                hasPendingIndices = true;
            }

        } else { // attribute exists

            curValue = null;
            if (values.size() > index) {
                curValue = values.get(index);
            }

            if (curValue == null) {
                // A null value that was added earlier becomes the first entry of a vector.
                int sval = hasPendingIndices ? this.pendingIndices.indexOf(index) : -1;

                if (sval >= 0) {
                    Vector newValue = new Vector();
                    newValue.add(null);
                    newValue.add(value);
                    setValueAt(newValue, index);

                    this.pendingIndices.remove(sval);
                    if (this.pendingIndices.size() == 0) {
                        hasPendingIndices = false;
                    }
                } else {
                    // Replace the current value with the new value.
                    setValueAt(value, index);

                    if (value == null) {
                        this.pendingIndices.add(index);
                        hasPendingIndices = true;
                    }

                }
            } else { // curValue is not null
                // A stored value that is neither a String nor a Vector is kept, and the new value
                // is dropped.
                if (curValue instanceof String) { // Only one value so far

                    Vector newValue = new Vector();
                    newValue.add(curValue);
                    newValue.add(value);
                    setValueAt(newValue, index);

                } else if (curValue instanceof Vector) {

                    ((Vector) curValue).add(value);

                }
            }
        }
    }

    public void putIndexed(String name, String value, int index) {

        // -1 replaces the whole value. Index 0 on an absent name stores a single value. A positive
        // index writes one slot of a vector.
        if (index == -1) {
            putValue(name, value);
        } else {
            Object curValue = null;
            int foundIndex;

            foundIndex = indexOf(name);
            if (foundIndex == -1 && index == 0) {
                // No value exists, make it simple
                putValue(name, value);
            } else {
                // The index was valid, pickup the current value
                if (foundIndex != -1 && values.size() > foundIndex) {
                    curValue = values.get(foundIndex);
                }
            }

            // no vector yet and no positive index: store a single value
            if (!(curValue instanceof Vector) && index <= 0) {
                putValue(name, value);
            } else {
                Object previous = null;

                // The current single value, or null if the name is absent, becomes entry 0, so the
                // new value lands at index. For example, "x" with index 3 gives ["x", null, null,
                // value].
                if (!(curValue instanceof Vector)) {
                    Vector newValue = new Vector();
                    newValue.add(curValue);

                    // Pad out the vector with null entries.
                    while (newValue.size() < index) {
                        newValue.add(null);
                    }
                    newValue.add(value);
                    putValue(name, newValue);

                } else {
                    // The vector is changed in place, so it does not need to be stored again.
                    Vector newValue = (Vector) curValue;

                    // Pad out the vector with null entries.
                    while (newValue.size() <= index) {
                        newValue.add(null);
                    }
                    newValue.set(index, value);
                }
            }
        }
    }

    public void putValue(String name, Object value) {
        int index;

        // Convert to the correct case.
        if (!caseSensitive) {
            name = XmlEscaper.normalizeName(name);
        }

        // This lookup is not exact and uses prefix fallback, so "x" may update an existing "a:x".
        index = indexOf(name);

        if (index == -1) { // not found
            // Generate a new index for the name.
            index = indexByName.size();
            indexByName.put(name, index);
        }

        setValueAt(value, index);
    }

    public void removeNames(Vector names) throws PrefixedException {
        // A null list clears every value but keeps all names and their indices.
        if (names == null) {
            values = new Vector();
            return;
        }

        for (int cnt = 0; cnt < names.size(); cnt++) {
            String curName = (String) names.elementAt(cnt);
            if (!this.caseSensitive) {
                curName = XmlEscaper.normalizeName(curName);
            }
            int index = this.lookupIndex(curName, !this.caseSensitive);
            if (index != -1 && values.size() > index) {
                // Only the value is cleared. The name stays mapped, so other indices do not shift.
                values.setElementAt(null, index);
            }
        }
    }

    /**
     * Lists the values by index, one per line.
     */
    @Override
    public String toString() {
        // Null slots print as "null". Lines end with CRLF.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < this.values.size(); i++) {
            String value = String.valueOf(this.values.elementAt(i));
            buf.append("[").append(i).append("]").append("=");
            buf.append(value);
            buf.append("\r\n");
        }
        return buf.toString();
    }
}

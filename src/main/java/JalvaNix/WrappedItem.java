package JalvaNix;

import java.util.HashMap;
import java.util.Vector;

public class WrappedItem implements ColumnDescriptor {
    private AttributeItem item;
    private boolean writable = false;
    private boolean active;
    private boolean modified;
    private boolean overwrite = true;
    private HashMap columnIndexes;

    public WrappedItem(AttributeItem item) {
        this.item = item;
    }

    public WrappedItem(AttributeItem item, boolean writable) {
        this.item = item;
        this.writable = writable;
    }

    public AttributeItem getItem() {
        return item;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    @Override
    public String getValue(String name) throws PrefixedException {
        return item.getValue(name);
    }

    // the index counts from 0, as set(name, value, index) does
    @Override
    public String getValue(String name, int index) throws PrefixedException {
        return item.getValueAt(name, index + 1);
    }

    public String getAttributeAt(String name, int index) throws PrefixedException {
        return item.getValueAt(name, index);
    }

    public int getIntAttribute(String name) throws PrefixedException {
        return Integer.parseInt(item.getValue(name));
    }

    @Override
    public void set(String name, String value) throws PrefixedException {
        item.setValue(name, value);
    }

    @Override
    public void set(String name, String value, int index) throws PrefixedException {
        item.putValueAt(name, value, index);
    }

    public void removeAttribute(String name) throws PrefixedException {
        item.clearValues(name);
    }

    @Override
    public void remove(String name) throws PrefixedException {
        item.clearValues(name);
    }

    @Override
    public int count(String name) throws PrefixedException {
        return item.countValues(name);
    }

    @Override
    public int getCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int indexOf(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Vector getValues() {
        return item.getValues();
    }

    /** With column indexes set, the values are those of a row: each is put under its column's name. */
    @Override
    public void setValues(Vector values) {
        if (columnIndexes == null) {
            item.setValues(values);
            return;
        }
        try {
            for (Object name : columnIndexes.keySet()) {
                int index = (Integer) columnIndexes.get(name);
                Object value = index < values.size() ? values.get(index) : null;
                if (value != null) {
                    item.setValue((String) name, value.toString());
                }
            }
        } catch (PrefixedException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } finally {
            columnIndexes = null;
        }
    }

    @Override
    public HashMap getColumns() {
        throw new UnsupportedOperationException();
    }

    /** The names and positions of the values that setValues gives next. */
    @Override
    public void setColumnIndexes(HashMap columns) {
        columnIndexes = columns;
    }

    /** Starts a column of the row with no value yet; "*" (all columns) starts the row afresh. */
    @Override
    public void addColumn(String name) {
        try {
            item.clearValues(name);
        } catch (PrefixedException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void setEnabled(boolean enabled) throws PrefixedException {
        item.setEnabled(enabled);
    }

    @Override
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * Copies the other item's attributes; with overwrite off, only those this item does not have yet.
     */
    @Override
    public void copyFrom(ColumnDescriptor other) throws PrefixedException {
        AttributeItem source = ((WrappedItem) other).getItem();
        Vector names = source.searchMatches("*:*", false);
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            Vector values = source.findVector(name, false);
            if (values != null && (overwrite || item.findVector(name, false) == null)) {
                item.putVector(name, new Vector(values));
            }
        }
    }
}

package JalvaNix;

import java.util.HashMap;
import java.util.Vector;

public interface ColumnDescriptor {
    String getValue(String name) throws PrefixedException;

    String getValue(String name, int index) throws PrefixedException;

    void set(String name, String value) throws PrefixedException;

    void set(String name, String value, int index) throws PrefixedException;

    void remove(String name) throws PrefixedException;

    int count(String name) throws PrefixedException;

    int getCount();

    int indexOf(String name);

    Vector getValues();

    void setValues(Vector values);

    HashMap getColumns();

    void setColumnIndexes(HashMap columns);

    void addColumn(String name);

    void setActive(boolean active);

    void setEnabled(boolean enabled) throws PrefixedException;

    void setModified(boolean modified);

    void setOverwrite(boolean overwrite);

    void copyFrom(ColumnDescriptor other) throws PrefixedException;
}

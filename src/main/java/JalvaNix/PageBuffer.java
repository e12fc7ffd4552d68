package JalvaNix;

public interface PageBuffer {
    void addRow() throws PrefixedException;

    void setValue(int columnIdx, Object value) throws PrefixedException;

    void reset();

    int getRowCount();

    Object getValue(int rowIndex, int columnIdx) throws PrefixedException;

    void flush() throws PrefixedException;
}

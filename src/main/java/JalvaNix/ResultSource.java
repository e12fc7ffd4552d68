/*
 * Read-side contract for a tabular result. Callers move through rows with next, read cells by
 * column index, optionally asking for a type code, and close the result when done. getResultKey
 * returns null unless an implementation overrides it.
 */
package JalvaNix;

public abstract interface ResultSource {
    boolean hasRows() throws Exception;

    boolean next() throws Exception;

    boolean isNullAt(int index) throws Exception;

    void close() throws Exception;

    Argument[] getColumns() throws Exception;

    Object getValue(int index) throws Exception;

    Object getValue(int index, int type) throws Exception;

    int getColumnCount();

    int getRowCount() throws Exception;

    void setListener(RowListener listener);

    default String getResultKey() {
        return null;
    }
}

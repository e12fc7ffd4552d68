package JalvaNix;

public interface RequestContext {
    void invokeOperation(String id) throws PrefixedException;

    void invokeStatement(SchemaSource source) throws PrefixedException;

    void invokeWithInput(SchemaSource source, ColumnDescriptor input) throws PrefixedException;

    void invokeWithOutput(SchemaSource source, ColumnDescriptor input, OutputDescriptor output) throws PrefixedException;

    void invokeFull(String id, ColumnDescriptor input, OutputDescriptor answer, ColumnDescriptor output,
            ColumnDescriptor errors) throws PrefixedException;

    ColumnDescriptor[] invokeForItems(String syntax, ColumnDescriptor input) throws PrefixedException;

    ColumnDescriptor[] invokeForItemsPair(String syntax, ColumnDescriptor input, ColumnDescriptor output)
            throws PrefixedException;

    String getValue(String name) throws PrefixedException;

    String getStringAt(String name, int index) throws PrefixedException;

    int getInt(String name) throws PrefixedException;

    Object getObject(String name) throws PrefixedException;

    void setObject(String name, Object value) throws PrefixedException;

    ColumnDescriptor getDescriptor();

    ColumnDescriptor getErrorItem();

    ColumnDescriptor getCurrentRow();

    ColumnDescriptor createProperties();

    void put(String name, String value) throws PrefixedException;

    void commitColumn() throws PrefixedException;

    void flush() throws PrefixedException;

    ColumnDescriptor[] execute(SchemaSource source, ColumnDescriptor input) throws PrefixedException;

    ColumnDescriptor[] execute(SchemaSource source, ColumnDescriptor input, OptionsAware callback)
            throws PrefixedException;

    RowCursor createCursor(SchemaSource source, ColumnDescriptor input) throws PrefixedException;
}

package JalvaNix;

import java.util.Hashtable;
import java.util.Locale;

public interface ConnectionInfo {
    interface FunctionCatalog {
        Function find(FunctionCall call);

        interface Function {
            boolean isAvailable();
        }
    }

    interface Settings {
        Locale getLocale();

        String getTableTypes();

        String getViewTypes();
    }

    String getProperty(String name);

    void setProperty(String name, String value);

    /** The names of the settings the connection holds. */
    String[] getPropertyNames();

    /** The tables of the connection (sys_tables), from the cache when it holds them and useCache is set. */
    TableInfo[] listTables(boolean useCache) throws Exception;

    default String get(String name) {
        return getProperty(name);
    }

    default int getInt(String name, int defaultValue) {
        return StringUtil.toInt(getProperty(name), defaultValue);
    }

    String getCatalog();

    String getSchema();

    String getBucketName();

    String getLocation();

    Logger getLogger();

    TransactionContext getContext();

    MetadataStore getMetadataStore();

    TypeMapping getTypeMapper();

    Hashtable<String, TableSchema> getSchemas(ParsedStatement query) throws PrefixedException;

    ResultWriter getResultWriter();

    Session getSession();

    Settings getSettings();

    ConnectionOptions getOptions();

    ConverterSettings getReadOptions();

    ConverterSettings getWriteOptions();

    ConverterSettings getUpdateOptions();

    TableLoader getTableLoader();

    ResultInfoCache getResultInfoCache();

    Argument[] findColumns(String catalog, String schema, String table) throws Exception;

    /**
     * Drops the cached metadata of a cache type (All, Tables, TableColumns) and table (all when null): it is read
     * again when next asked for.
     */
    void clearMetadataCache(String cacheType, String name);

    KeyColumnInfo[] getKeyColumns(String catalog, String schema, String table, KeyQueryOptions options)
            throws Exception;

    ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int mode, boolean imported)
            throws Exception;

    /** The functions the source runs: those FunctionRegistry knows. */
    default FunctionCatalog getFunctionCatalog() {
        return call -> () -> FunctionRegistry.get(call.getName()) != null;
    }

    // the operation has run when it was made (BaseStatement.createOperation)
    default ResultSource executeOperation(ResultSource operation, OptionSet options, int timeout) throws Exception {
        return operation;
    }
}

/*
 * Describes SQLite to the JDBC layer: it reports support for bulk inserts, schemas and parameters,
 * and passes indexes and values through unchanged. Queries are formatted with options selected for
 * "Sqlite" plus this dialect's type information.
 */
package JalvaNix;

import java.sql.SQLException;

/**
 * The SQLite dialect.
 */
class SqliteDialect extends JdbcDialect {

  private String name;
  
  /**
   * Constructs a new dialect to match the SQLite feature set and syntax.
   * 
   * @param name the name returned by {@link #getName()}.
   */
  public SqliteDialect(String name) {
    this.name = name;
  }
  
  @Override
  public String getName() {
    return name;
  }

  @Override  
  public boolean supportsBulkInsert() {
    return true;
  }
  
  @Override
  public boolean supportsSchemas() {
    return true;
  }

  @Override
  public boolean supportsParameters() {
    return true;
  }

  @Override
  public String getParamPattern() {
    return "[%s]";
  }

  @Override
  public int normalizeIndex(int index) {
    // The index is returned as given, with no shift applied.
    return index;
  }

  @Override
  public Object convertValue(Object value, int length) throws SQLException {
    return value;
  }

  @Override
  public String formatQuery(SqlStatement cnxProps) throws Exception {
    // Type information is set on the options before formatting, so type-dependent output reflects
    // this dialect.
    QueryOptions options = QueryOptions.forDialect("Sqlite");
    options.setTypeInfo(getTypeInfo());
    return options.format(cnxProps.getSql());
  }

  @Override
  public JdbcDialect copy() {
    // The copy keeps only the name, which is the sole state this dialect holds.
    return new SqliteDialect(name);
  }

  @Override
  public TableSchema getDefaultTable() {
    return null;
  }
   
}

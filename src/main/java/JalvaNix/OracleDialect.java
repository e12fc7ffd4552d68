package JalvaNix;

import java.sql.SQLException;
import java.util.List;

class OracleDialect extends JdbcDialect {


  public OracleDialect() {
    this("oracle.jdbc.OracleDriver");
  }

  public OracleDialect(String driverClass) {
    this.driverClass = driverClass;
  }

  public static final TypeMapping typeMapping = new OracleTypeMapping();

  private String driverClass;

  @Override
  public TypeMapping getTypeMapping() {
    return typeMapping;
  }

  @Override
  public String getParameterMarker() {
    return "?";
  }

  @Override
  public boolean supportsNativeLimit() {
    return true;
  }

  @Override
  public boolean supportsSelectForUpdate() {
    return false;
  }

  @Override
  public boolean supportsSequences() {
    return false;
  }

  @Override
  public boolean supportsReturningKeys() {
    return false;
  }

  @Override
  public Object convertValue(Object value, int type) throws SQLException {
    if (value instanceof Boolean) {
      return ((Boolean) value).booleanValue() ? 1 : 0;
    }
    return super.convertValue(value, type);
  }

  @Override
  public int mapSqlType(int type) {
    switch (type) {
      case java.sql.Types.BOOLEAN: {
        return java.sql.Types.INTEGER;
      }
    }
    return type;
  }

  @Override
  public JdbcDialect copy() {
    return new OracleDialect(this.driverClass);
  }

  @Override
  public String buildSelectSql(SqlStatement statement) throws Exception {
    return buildPagedSql(statement, getDialectParameters(), getTypeMapping());
  }

  static String buildPagedSql(
      SqlStatement statement, DialectParameters parameters, TypeMapping typeModel)
      throws Exception {
    QueryNode query = statement.getSelectCommand();
    QueryOptions options = QueryOptions.create(typeModel);
    options.setParameters(parameters);
    if (query == null) {
      return options.render(statement.getSql());
    }
    String sql = "SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM ({0}) \"SQL\" ) WHERE \"ROW_NUMBER\" {1}";
    if ((query != null) && (query.getLimit() > 0) && (query.getOffset() > 0)) {
      String args = "> " + query.getOffset() + " and \"ROW_NUMBER\" <= " + (query.getLimit() + query.getOffset());
      return Messages.format(sql,
          new String[] {
              options.render(statement.getSql()),
              args});
    }
    else if ((query != null) && ((query.getLimit() > 0) || (query.getOffset() > 0))) {
      if (query.getOffset() > 0) {
        String args = "> " + query.getOffset();
        return Messages.format(sql,
            new String[] {
                options.render(statement.getSql()),
                args});
      }
      if (query.getLimit() > 0) {
        String args = "<= " + query.getLimit();
        sql = Messages.format(sql,
            new String[] {
                options.render(statement.getSql()),
                args});
      }
      return sql;
    }
    return options.render(statement.getSql());
  }

  @Override
  public String getDriverClassName() {
    return driverClass;
  }

  @Override
  public String buildMergeSql(String target, String source,
      List<String> columnList,
      int[] keyIndexes)
      throws Exception {
    StringBuilder match = new StringBuilder();
    StringBuilder update = new StringBuilder();
    StringBuilder columns = new StringBuilder();
    StringBuilder values = new StringBuilder();
    for (int i = 0; i < columnList.size(); i++) {
      String column = columnList.get(i);
      if (columns.length() > 0) {
        columns.append(",");
      }
      columns.append(quoteIdentifier(column));
      boolean key = false;
      for (int k = 0; k < keyIndexes.length; k++) {
        if (keyIndexes[k] == i) {
          key = true;
          if (match.length() > 0) {
            match.append(" AND ");
          }
          match.append("A.").append(quoteIdentifier(column))
              .append("=B.").append(quoteIdentifier(column));
          break;
        }
      }
      if (!key) {
        if (update.length() > 0) {
          update.append(",");
        }
        update.append("A.").append(quoteIdentifier(column))
            .append("=B.").append(quoteIdentifier(column));
      }
      if (values.length() > 0) {
        values.append(",");
      }
      values.append("B.").append(quoteIdentifier(column));
    }
    return "MERGE INTO " + target +
        " A USING " + source +
        " B ON (" + match.toString() + ")" +
        (update.length() > 0 ?
        (" WHEN MATCHED THEN UPDATE SET " + update.toString()) : "") +
        " WHEN NOT MATCHED THEN INSERT (" +
        columns.toString() + ") VALUES (" +
        values.toString() + ")";
  }

  @Override
  public String getVersion() throws Exception {
    return "9.0.0";
  }

  @Override
  public String formatLiteral(String value) {
    if (!StringUtil.isNullOrEmpty(value)) {
      value = StringUtil.escape(value);
    }
    return String.format(getLiteralFormat(), value);
  }

}

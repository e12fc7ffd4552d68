package JalvaNix;

public abstract class BaseStatusTable {
    public abstract boolean isStatusTable();

    public abstract boolean matchesColumns(Argument[] columns);

    public abstract BaseStatusTable create(ConnectionInfo connectionInfo, Driver driver, TableRef tableRef, TableSchema tableInfo);

    public abstract void createTable() throws Exception;

    public abstract void dropTable() throws Exception;

    public abstract StatusRow findRow(ResultRow resultRow, String collectionName, String scope) throws Exception;

    public abstract void insertRow(StatusRow statusRow) throws Exception;

    public abstract void updateRow(StatusRow statusRow) throws Exception;

    public abstract Object getFieldValue(String fieldName, StatusRow statusRow) throws Exception;

    protected boolean columnsMatch(Argument[] expected, Argument[] actual) {
        if (expected == null || actual == null || expected.length != actual.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (!StringUtil.equalsIgnoreCase(expected[i].getName(), actual[i].getName())) {
                return false;
            }
        }
        return true;
    }

    protected String columnList(Argument[] columns) {
        StringBuilder sb = new StringBuilder();
        for (Argument column : columns) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(column.getName());
        }
        return sb.toString();
    }

    // The first row the query gives, or null
    protected Object[] fetchRow(Driver driver, String query, ParameterList parameters) throws Exception {
        QueryStatement statement = driver.prepareStatement(new StatementContext(SqlStatement.parse(query), 1));
        ResultSource rows = null;
        try {
            rows = driver.executeQuery(statement, parameters, 1);
            if (!rows.next()) {
                return null;
            }
            Object[] values = new Object[rows.getColumns().length];
            for (int i = 0; i < values.length; i++) {
                values[i] = rows.getValue(i, rows.getColumns()[i].getDataType());
            }
            return values;
        } finally {
            if (rows != null) {
                rows.close();
            }
            statement.close();
        }
    }
}

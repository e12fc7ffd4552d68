package JalvaNix;

import java.sql.Types;

public class TableUtils {
    // A column and its SQL type, as a table builder's column definition: VARCHAR(n), or the JDBC type name
    public static Expression toColumnDefinition(Argument column) {
        int type = column.getDataType();
        boolean sized = (type == Types.VARCHAR || type == Types.CHAR || type == Types.NVARCHAR) && column.getColumnSize() > 0;
        return new Identifier(column.getName(),
                new ColumnExpression(TypeUtil.typeName(type) + (sized ? "(" + column.getColumnSize() + ")" : "")));
    }

    public static void dropTable(Driver driver, TableRef table, boolean ifExists) throws Exception {
        String text = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + table.qualifiedName('[', ']');
        QueryStatement statement = driver.prepareStatement(new StatementContext(new SqlStatement(text), 1));
        try {
            driver.executeQuery(statement, null, 0).close();
        } finally {
            statement.close();
        }
    }
}

package JalvaNix;

/** Makes the target table of a batch afresh: an old table of that name goes, then the table is created from the columns. */
public class TableSetup {
    public static void prepareTable(Session session, TableRef table) throws Exception {
        run(session, "DROP TABLE IF EXISTS " + table.qualifiedName('[', ']'));
    }

    public static void createTable(Session session, TableRef table, Argument[] columns, Object keys, Object indexes, BatchOptions options) throws Exception {
        ExpressionList<SelectColumn> definitions = new ExpressionList<SelectColumn>();
        for (Argument column : columns) {
            definitions.add((SelectColumn) TableUtils.toColumnDefinition(column));
        }
        FromListStatement builder = new FromListStatement(null);
        builder.setColumns(definitions);
        builder.setTable(table);
        run(session, QueryOptions.forDialect(null).format(builder));
    }

    private static void run(Session session, String text) throws Exception {
        PreparedCommand command = session.prepare(new QueryRequest(text, null, null, null));
        try {
            session.execute(command, null, 0).close();
        } finally {
            command.close();
        }
    }
}

package JalvaNix;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Data access over a loaded JDBC driver: one connection, its sessions, queries and metadata. */
public class CdataDataAccess extends BaseDataAccess {
    private final String name;
    private final DriverLoader loader;
    private final DriverConfig settings = new DriverConfig();
    private Connection connection;

    public CdataDataAccess(DataAccessConfig config, String name, DriverLoader loader) {
        super(config);
        this.name = name;
        this.loader = loader;
    }

    @Override
    public String getDataSourceName() {
        return name;
    }

    @Override
    protected DriverConfig getDriverSettings() {
        return settings;
    }

    @Override
    public void open() throws Exception {
        connection = loader.getDriver().connect(config.getUrl(), config.getProperties());
        if (connection == null) {
            throw ErrorWrapper.create(ErrorCategory.DATA_SOURCE, "The {0} driver does not accept the URL {1}.", name, config.getUrl());
        }
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }

    @Override
    public Session createSession(Credentials creds) {
        return new Session(connection);
    }

    @Override
    public ResultSource execute(Session session, QueryRequest request, int action) throws Exception {
        PreparedCommand command = session.prepare(request);
        try {
            return session.execute(command, request.getParameters(), 0);
        } finally {
            command.close();
        }
    }

    @Override
    public TableInfo[] queryTables(String catalog, String schema, String table, String[] types) throws Exception {
        List<TableInfo> tables = new ArrayList<TableInfo>();
        try (ResultSet rows = connection.getMetaData().getTables(catalog, schema, table, types)) {
            while (rows.next()) {
                tables.add(new TableInfo(rows.getString("TABLE_CAT"), rows.getString("TABLE_SCHEM"), rows.getString("TABLE_NAME"),
                        rows.getString("TABLE_TYPE"), rows.getString("REMARKS"), rows.getString("REMARKS"), false, null));
            }
        }
        return tables.toArray(new TableInfo[tables.size()]);
    }

    @Override
    public Argument[] queryColumns(String catalog, String schema, String table, String column) throws Exception {
        return columnsOf(connection.getMetaData(), catalog, schema, table, column);
    }

    // The columns JDBC metadata gives
    static Argument[] columnsOf(DatabaseMetaData meta, String catalog, String schema, String table, String column) throws Exception {
        List<Argument> columns = new ArrayList<Argument>();
        try (ResultSet rows = meta.getColumns(catalog, schema, table, column)) {
            while (rows.next()) {
                columns.add(new Argument(rows.getInt("ORDINAL_POSITION"), rows.getString("TABLE_CAT"), rows.getString("TABLE_SCHEM"),
                        rows.getString("TABLE_NAME"), null, rows.getString("COLUMN_NAME"), rows.getString("COLUMN_NAME"),
                        rows.getInt("DATA_TYPE"), rows.getString("TYPE_NAME"), rows.getInt("COLUMN_SIZE"), rows.getInt("COLUMN_SIZE"),
                        rows.getInt("DECIMAL_DIGITS"), rows.getInt("NULLABLE") == DatabaseMetaData.columnNullable, false, false,
                        true, false, "YES".equals(rows.getString("IS_AUTOINCREMENT")), false, rows.getString("COLUMN_DEF"),
                        rows.getString("REMARKS"), (List<String>) null));
            }
        }
        return columns.toArray(new Argument[columns.size()]);
    }
}

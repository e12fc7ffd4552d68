package JalvaNix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/** Reads one CSV file as a read-only table: the file's name is the table's, its header row gives the columns. */
public class CsvAccessor extends BaseDataAccess {
    private CsvConfig csvConfig;
    private String filePath;

    public CsvAccessor(DataAccessConfig config) {
        super(config);
    }

    public void setConfig(CsvConfig csvConfig) {
        this.csvConfig = csvConfig;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    private String tableName() {
        String name = new File(filePath).getName();
        return name.indexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
    }

    private CSVParser parse() throws IOException {
        return CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build()
                .parse(Files.newBufferedReader(Paths.get(filePath)));
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public Session createSession(Credentials creds) {
        return new Session(null);
    }

    // A file only read has no transaction, nothing to commit, roll back or flush
    @Override
    public void begin() {
    }

    @Override
    public void setAutoCommit(boolean choice) {
    }

    @Override
    public void commit() {
    }

    @Override
    public void rollback() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void setTransactionIsolation(int isolation) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void releaseSession(Session session) {
    }

    @Override
    public Statement createStatement(Session session) {
        return new Statement();
    }

    @Override
    public SchemaInfo getSchema() {
        return new SchemaInfo();
    }

    // The file has no keys or indexes
    @Override
    public ForeignKeyInfo[] queryForeignKeys(String catalog, String schema, String table) {
        return new ForeignKeyInfo[0];
    }

    @Override
    public KeyColumnInfo[] queryKeyColumns(String catalog, String schema, String table) {
        return new KeyColumnInfo[0];
    }

    @Override
    public KeyInfo[] queryKeys(String catalog, String schema, String table) {
        return new KeyInfo[0];
    }

    @Override
    public KeyInfo[] queryExportedKeys(String catalog, String schema, String table) {
        return new KeyInfo[0];
    }

    @Override
    public KeyColumnInfo[] queryExportedKeyColumns(String catalog, String schema, String table) {
        return new KeyColumnInfo[0];
    }

    @Override
    public PrimaryKeyInfo[] queryPrimaryKeys(String catalog, String schema, String table) {
        return new PrimaryKeyInfo[0];
    }

    @Override
    public IndexInfo[] queryIndexes(String catalog, String schema, String table, int unique) {
        return new IndexInfo[0];
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public TableDef[] getTables() {
        return new TableDef[] { new TableDef(tableName()) };
    }

    @Override
    public ColumnDef[] getColumns(String tableName) throws Exception {
        Argument[] columns = queryColumns(null, null, tableName, null);
        ColumnDef[] defs = new ColumnDef[columns.length];
        for (int i = 0; i < defs.length; i++) {
            defs[i] = new ColumnDef(columns[i].getName(), columns[i].getDataType());
        }
        return defs;
    }

    // Every column is text; a null table or column matches all
    @Override
    public Argument[] queryColumns(String catalog, String schema, String table, String column) throws Exception {
        List<Argument> columns = new ArrayList<Argument>();
        if (table == null || StringUtil.matches(tableName(), table)) {
            try (CSVParser parser = parse()) {
                for (String name : parser.getHeaderNames()) {
                    if (column == null || StringUtil.matches(name, column)) {
                        columns.add(Argument.create(name, Types.VARCHAR, 0, 255, 255, null));
                    }
                }
            }
        }
        return columns.toArray(new Argument[columns.size()]);
    }

    @Override
    public TableInfo[] queryTables(String catalog, String schema, String table, String[] types) {
        if (table != null && !StringUtil.matches(tableName(), table)) {
            return new TableInfo[0];
        }
        return new TableInfo[] { new TableInfo(null, null, tableName(), "TABLE", null, null, false, null) };
    }

    // SELECT of columns (or *) of the file's table; any other statement is refused
    @Override
    public ResultSource execute(Session session, QueryRequest request, int action) throws Exception {
        String text = request.getText().trim();
        if (!StringUtil.startsWithIgnoreCase(text, "SELECT")) {
            throw ErrorWrapper.create(ErrorCategory.DATA_SOURCE, "The CSV data source is read-only: {0} is not supported.",
                    text.split("\\s+")[0].toUpperCase());
        }
        QueryNode query = SqlStatement.parse(text).getSelectCommand();
        if (!StringUtil.matches(tableName(), query.getTableName())) {
            throw ErrorWrapper.create(ErrorCategory.DATA_SOURCE, "Table {0} does not exist.", query.getTableName());
        }
        Argument[] all = queryColumns(null, null, null, null);
        List<Argument> columns = new ArrayList<Argument>();
        List<Integer> indexes = new ArrayList<Integer>();
        for (SelectColumn selected : query.getColumns()) {
            int found = -1;
            for (int i = 0; i < all.length; i++) {
                if (selected instanceof StarExpression || StringUtil.equalsIgnoreCase(selected.getName(), all[i].getName())) {
                    columns.add(all[i]);
                    indexes.add(found = i);
                }
            }
            if (found < 0) {
                throw ErrorWrapper.create(ErrorCategory.DATA_SOURCE, "Column {0} does not exist.", selected.getName());
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        try (CSVParser parser = parse()) {
            for (CSVRecord record : parser) {
                Object[] row = new Object[indexes.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = record.get(indexes.get(i));
                }
                rows.add(row);
            }
        }
        return new RowList(columns.toArray(new Argument[columns.size()]), rows);
    }
}

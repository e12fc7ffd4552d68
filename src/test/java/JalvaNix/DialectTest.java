package JalvaNix;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class DialectTest {

    static List<String> column(Connection db, String sql) throws Exception {
        List<String> values = new ArrayList<String>();
        try (ResultSet rows = db.createStatement().executeQuery(sql)) {
            while (rows.next()) {
                values.add(rows.getString(1));
            }
        }
        return values;
    }

    static Connection h2Oracle(String name) throws Exception {
        Connection db = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=Oracle");
        db.createStatement().execute("CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(20), flag NUMBER(1))");
        db.createStatement().execute("INSERT INTO items (id, name) VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')");
        return db;
    }

    @Test
    public void oraclePagingMergeValuesAndLiteralsRunInOracleMode() throws Exception {
        Connection db = h2Oracle("paging");
        OracleDialect oracle = new OracleDialect();
        assertEquals("oracle.jdbc.OracleDriver", oracle.getDriverClassName());
        assertTrue(oracle.supportsNativeLimit());
        String paged = oracle.buildSelectSql(SqlStatement.parse("SELECT name FROM items ORDER BY id LIMIT 2 OFFSET 1"));
        assertTrue(paged, paged.startsWith("SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM (SELECT name FROM items"));
        assertEquals(Arrays.asList("b", "c"), column(db, paged));
        assertEquals(Arrays.asList("a", "b"), column(db, oracle.buildSelectSql(SqlStatement.parse("SELECT name FROM items ORDER BY id LIMIT 2"))));
        assertEquals(Arrays.asList("e"), column(db, oracle.buildSelectSql(SqlStatement.parse("SELECT name FROM items ORDER BY id OFFSET 4"))));
        assertEquals(Arrays.asList("c"), column(db, oracle.buildSelectSql(SqlStatement.parse("SELECT [name] FROM items WHERE id = 3"))));

        db.createStatement().execute("CREATE TABLE stage (id INT, name VARCHAR(20), flag NUMBER(1))");
        db.createStatement().execute("INSERT INTO stage (id, name) VALUES (2, 'B'), (9, 'Z')");
        db.createStatement().execute(oracle.buildMergeSql("ITEMS", "STAGE", Arrays.asList("ID", "NAME"), new int[] { 0 }));
        assertEquals(Arrays.asList("a", "B", "c", "d", "e", "Z"), column(db, "SELECT name FROM items ORDER BY id"));

        PreparedStatement update = db.prepareStatement("UPDATE items SET flag = ? WHERE id = 1");
        update.setObject(1, oracle.convertValue(Boolean.TRUE, Types.BOOLEAN), oracle.mapSqlType(Types.BOOLEAN));
        update.executeUpdate();
        assertEquals(Arrays.asList("1"), column(db, "SELECT flag FROM items WHERE id = 1"));
        assertEquals(Types.VARCHAR, oracle.mapSqlType(Types.VARCHAR));
        assertEquals("x", oracle.convertValue("x", Types.VARCHAR));

        assertEquals("'abc'", oracle.formatLiteral("abc"));
        assertEquals(Arrays.asList("abc"), column(db, "SELECT " + oracle.formatLiteral("abc") + " FROM DUAL"));
        assertTrue(oracle.copy() instanceof OracleDialect);
    }

    @Test
    public void oracleLiteralDoublesQuotesAndRuns() throws Exception {
        String literal = new OracleDialect().formatLiteral("O'Brien");
        assertEquals("'O''Brien'", literal);
        assertEquals(Arrays.asList("O'Brien"), column(h2Oracle("quote"), "SELECT " + literal + " FROM DUAL"));
    }

    @Test
    public void sqliteFlagsAndQueryTextRunOnSqlite() throws Exception {
        Connection db = DriverManager.getConnection("jdbc:sqlite::memory:");
        db.createStatement().execute("CREATE TABLE people (id INTEGER, name TEXT)");
        db.createStatement().execute("INSERT INTO people VALUES (1, 'Ann'), (2, 'Bo'), (3, 'Cy')");
        SqliteDialect sqlite = new SqliteDialect("SQLite");
        assertEquals("SQLite", sqlite.getName());
        assertTrue(sqlite.supportsBulkInsert() && sqlite.supportsSchemas() && sqlite.supportsParameters());
        assertEquals("[%s]", sqlite.getParamPattern());
        assertEquals("SQLite", ((SqliteDialect) sqlite.copy()).getName());

        String text = sqlite.formatQuery(SqlStatement.parse("SELECT name AS [who is] FROM people WHERE id >= 2 ORDER BY name DESC LIMIT 1"));
        assertEquals(Arrays.asList("Cy"), column(db, text));
        ResultSet rows = db.createStatement().executeQuery(text);
        assertEquals("who is", rows.getMetaData().getColumnLabel(1));
    }

    static Connection kafkaTopics() throws Exception {
        Connection db = DriverManager.getConnection("jdbc:sqlite::memory:");
        db.createStatement().execute("CREATE TABLE orders (id INTEGER, amount REAL, Offset INTEGER, Timestamp TEXT, Partition INTEGER)");
        db.createStatement().execute("INSERT INTO orders VALUES (1, 2.5, 0, '2024-01-01', 0)");
        return db;
    }

    @Test
    public void kafkaReadOnlySourceConfiguredRewrittenAndOpened() throws Exception {
        Connection db = kafkaTopics();
        List<String> logged = new ArrayList<String>();
        Logger logger = new Logger() {
            public void log(int level, LogCategory category, String format, Object... args) {
                logged.add(level + " " + category + " " + format);
            }

            public void logException(int level, LogCategory category, Throwable error) {
            }
        };
        ApacheKafkaDialect kafka = new ApacheKafkaDialect(new DialectContext(db, logger));
        assertTrue(ApacheKafkaDialect.isKafkaUrl("kafka:BootstrapServers=localhost"));
        assertFalse(ApacheKafkaDialect.isKafkaUrl("jdbc:sqlite:"));

        kafka.configure(true);
        assertTrue(kafka.features.alterationsDisabled);
        assertEquals(Arrays.asList("ALTER"), Arrays.asList(kafka.features.disabledStatements));
        assertFalse(kafka.features.temporariesAllowed);
        assertTrue(kafka.features.columnCompressionDisabled);

        QueryWrapper leveled = new QueryWrapper(null, new LeveledQuery(null));
        leveled.setTable(TableRef.builder("orders").build());
        String sql = kafka.rewrite(leveled);
        assertEquals("SELECT id, amount FROM orders", sql);
        assertEquals(Arrays.asList("1"), column(db, sql));
        assertEquals("SELECT * FROM orders", kafka.rewrite(SqlStatement.parse("SELECT * FROM orders").getStatement()));

        OpenOptions options = new OpenOptions();
        options.flags = 1 | 4 | 8 | 0x10 | 0x20;
        Session session = new Session(db);
        ResultSource rows = session.execute(session.prepare(new QueryRequest("SELECT * FROM orders", null, null, null)), null, 0);
        TableCursor cursor = kafka.open(rows, TableRef.builder("orders").build(), options);
        assertTrue(cursor.next());
        assertFalse(cursor.next());
        assertEquals(Arrays.asList("2 DIALECT The column data type/size/drop/name alteration are disabled."), logged);
        assertEquals(0x3d, options.flags);
        try {
            kafka.open(rows, TableRef.builder("nowhere").build(), new OpenOptions());
            fail("no such table");
        } catch (PrefixedException expected) {
            assertTrue(expected.getMessage().contains("does not exist"));
        }
    }
}

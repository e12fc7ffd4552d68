package JalvaNix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import org.junit.Test;

public class CsvDataAccessTest {

    static CsvDataAccess open(String csv) throws Exception {
        File named = new File(Files.createTempDirectory("csv").toFile(), "people.csv");
        Files.write(named.toPath(), csv.getBytes("UTF-8"));
        named.deleteOnExit();
        Hashtable<String, String> settings = new Hashtable<String, String>();
        settings.put("csv_filePath", named.getPath());
        CsvDataAccess access = new CsvDataAccess(null, settings);
        access.open();
        return access;
    }

    static final String PEOPLE = "id,name,city\n1,Ann,\"Oslo, NO\"\n2,\"Bo \"\"B\"\"\",Lund\n";

    @Test
    public void tablesColumnsAndRowsOfTheFile() throws Exception {
        CsvDataAccess access = open(PEOPLE);
        assertTrue(CsvDataAccess.isCsvDataAccess("jdbc:CSVRealDbDataAccess:"));
        assertTrue(access.isReadOnly());
        assertEquals("people", access.getTables()[0].name);
        assertEquals("people", access.queryTables(null, null, "people", null)[0].getName());
        assertEquals(0, access.queryTables(null, null, "other", null).length);
        assertEquals("city", access.getColumns("people")[2].name);
        assertEquals(3, access.queryColumns(null, null, "people", null).length);
        Argument[] name = access.queryColumns(null, null, "people", "name");
        assertEquals(1, name.length);
        assertEquals("name", name[0].getName());

        Session session = access.createSession(null);
        ResultSource rows = access.execute(session, new QueryRequest("SELECT * FROM people", null, null, null), 0);
        assertEquals(3, rows.getColumns().length);
        assertTrue(rows.next());
        assertEquals("Oslo, NO", rows.getValue(2));
        assertTrue(rows.next());
        assertEquals("Bo \"B\"", rows.getValue(1));
        assertFalse(rows.next());

        rows = access.execute(session, new QueryRequest("SELECT city, id FROM people", null, null, null), 0);
        assertEquals("city", rows.getColumns()[0].getName());
        assertTrue(rows.next());
        assertEquals(Arrays.asList("Oslo, NO", "1"), Arrays.asList(rows.getValue(0), rows.getValue(1)));
    }

    @Test
    public void writesRefusedAsTheClassSays() throws Exception {
        CsvDataAccess access = open(PEOPLE);
        assertEquals(Arrays.asList("CREATE", "DROP", "ALTER", "INSERT", "BULKINSERT"),
                Arrays.asList(access.getUnsupportedOperations().unsupportedOperations));
        Session session = access.createSession(null);
        for (String sql : new String[] { "CREATE TABLE t (a INT)", "DROP TABLE people", "ALTER TABLE people ADD x INT",
                "INSERT INTO people (id) VALUES (3)" }) {
            try {
                access.execute(session, new QueryRequest(sql, null, null, null), 0);
                fail(sql);
            } catch (PrefixedException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("read-only"));
            }
        }
        try {
            access.executeBatch(access.execute(session, new QueryRequest("SELECT * FROM people", null, null, null), 0),
                    TableRef.builder("people").build(), new BatchOptions());
            fail("bulk insert");
        } catch (PrefixedException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("BULKINSERT"));
        }
        for (String sql : new String[] { "SELECT * FROM other", "SELECT nope FROM people" }) {
            try {
                access.execute(session, new QueryRequest(sql, null, null, null), 0);
                fail(sql);
            } catch (PrefixedException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("does not exist"));
            }
        }
    }

    @Test
    public void transactionSessionAndKeyCallsAnsweredReadOnly() throws Exception {
        CsvDataAccess access = open(PEOPLE);
        access.begin();
        access.setAutoCommit(false);
        access.setTransactionIsolation(2);
        access.commit();
        access.rollback();
        access.reset();
        access.flush();
        Session session = access.createSession(null);
        assertNotNull(access.createStatement(session));
        assertNotNull(access.getSchema());
        access.releaseSession(session);
        assertEquals(0, access.queryForeignKeys(null, null, "people").length + access.queryKeyColumns(null, null, "people").length
                + access.queryKeys(null, null, "people").length + access.queryExportedKeys(null, null, "people").length
                + access.queryExportedKeyColumns(null, null, "people").length + access.queryPrimaryKeys(null, null, "people").length
                + access.queryIndexes(null, null, "people", 0).length);
    }
}

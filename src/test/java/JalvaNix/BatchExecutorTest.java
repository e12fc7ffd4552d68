package JalvaNix;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.Test;

public class BatchExecutorTest {

    static ResultSource query(Session session, String sql) throws Exception {
        return session.execute(session.prepare(new QueryRequest(sql, null, null, null)), null, 0);
    }

    static BatchOptions createTable(boolean enabled) {
        BatchOptions options = new BatchOptions();
        options.specified = 1;
        options.enabled = enabled ? 1 : 0;
        return options;
    }

    @Test
    public void rowsInsertedIntoTableCreatedFirst() throws Exception {
        Connection db = DriverManager.getConnection("jdbc:sqlite::memory:");
        db.createStatement().executeUpdate("CREATE TABLE people (id INTEGER, name VARCHAR(40))");
        db.createStatement().executeUpdate("INSERT INTO people VALUES (1, 'Ann'), (2, 'O''Neil'), (3, NULL)");
        db.createStatement().executeUpdate("CREATE TABLE people_copy (old TEXT)");
        Session session = new Session(db);

        BatchResult result = new BatchExecutor(session).executeBatch(query(session, "SELECT id, name FROM people"),
                TableRef.builder("people_copy").build(), createTable(true));
        assertEquals(3, result.count);
        assertNull(result.error);
        ResultSet rows = db.createStatement().executeQuery("SELECT id, name FROM people_copy ORDER BY id");
        assertTrue(rows.next());
        assertEquals(1, rows.getInt(1));
        assertEquals("Ann", rows.getString(2));
        assertTrue(rows.next());
        assertEquals("O'Neil", rows.getString(2));
        assertTrue(rows.next());
        assertNull(rows.getString(2));
        assertFalse(rows.next());
    }

    @Test
    public void failedRowsCountedAndLastErrorKept() throws Exception {
        Connection db = DriverManager.getConnection("jdbc:sqlite::memory:");
        db.createStatement().executeUpdate("CREATE TABLE src (id INTEGER, name TEXT)");
        db.createStatement().executeUpdate("INSERT INTO src VALUES (1, 'a'), (2, 'b'), (2, 'c')");
        db.createStatement().executeUpdate("CREATE TABLE dest (id INTEGER PRIMARY KEY, name TEXT)");
        db.createStatement().executeUpdate("INSERT INTO dest VALUES (1, 'old')");
        Session session = new Session(db);

        BatchResult result = new BatchExecutor(session).executeBatch(query(session, "SELECT id, name FROM src"),
                TableRef.builder("dest").build(), createTable(false));
        assertEquals(3, result.count);
        assertNotNull(result.error);
        assertTrue(result.error.getMessage(), result.error.getMessage().contains("UNIQUE"));
        ResultSet rows = db.createStatement().executeQuery("SELECT group_concat(name) FROM (SELECT name FROM dest ORDER BY id)");
        assertEquals("old,b", rows.getString(1));
    }
}

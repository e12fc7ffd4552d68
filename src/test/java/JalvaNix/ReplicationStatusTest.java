package JalvaNix;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ReplicationStatusTest {

    // The destination's query-running connection, here over a SQLite session
    static Driver driverOn(Session session) {
        return new Driver(null, null) {
            @Override
            public QueryStatement prepareStatement(StatementContext context) {
                return new QueryStatement(context);
            }

            @Override
            public ResultSource executeQuery(QueryStatement query, ParameterList parameters, int rowLimit) throws Exception {
                return session.execute(session.prepare(new QueryRequest(query.getContext().getSql(), 1)), parameters, 0);
            }
        };
    }

    static Object[] status(String id, String replicateId, int affected, Timestamp when) {
        return new Object[] { id, replicateId, "couchbase.sales.orders", "sqlite", "REPLICATE orders", when, when, "S",
                "done", affected, null };
    }

    @Test
    public void statusTableCreatedFilledUpdatedAndDropped() throws Exception {
        Connection db = DriverManager.getConnection("jdbc:sqlite::memory:");
        Session session = new Session(db);
        TableSchema schema = new TableSchema(ReplicationStatusTable.STATUS_COLUMNS);
        schema.keyColumn = "_id";
        BaseStatusTable table = new ReplicationStatusTable().create(null, driverOn(session),
                TableRef.builder("sync_status").build(), schema);

        table.createTable();
        ResultRow source = new ResultRow("job1");
        assertNull(table.findRow(source, "orders", "sales"));

        Timestamp when = Timestamp.valueOf("2024-05-01 10:30:00");
        table.insertRow(new StatusRow(ReplicationStatusTable.STATUS_COLUMNS, status("job1.sales.orders", "job1", 5, when)));
        StatusRow found = table.findRow(source, "orders", "sales");
        assertEquals("job1", table.getFieldValue("ReplicateId", found));
        assertEquals(5, found.getValue("AffectedRows"));
        assertEquals(when, found.getValue("LastRunTime"));
        assertNull(table.findRow(source, "orders", "other"));

        found.values[9] = 7;
        found.values[7] = "F";
        table.updateRow(found);
        found = table.findRow(source, "orders", "sales");
        assertEquals(7, found.getValue("AffectedRows"));
        assertEquals("F", table.getFieldValue("Status", found));

        table.dropTable();
        try {
            table.findRow(source, "orders", "sales");
            fail("the table was dropped");
        } catch (Exception expected) {
        }
    }

    @Test
    public void replicateIdKeyFindsAndUpdatesByTargetId() throws Exception {
        Session session = new Session(DriverManager.getConnection("jdbc:sqlite::memory:"));
        TableSchema schema = new TableSchema(ReplicationStatusTable.STATUS_COLUMNS);
        schema.keyColumn = "ReplicateId";
        BaseStatusTable table = new ReplicationStatusTable().create(null, driverOn(session),
                TableRef.builder("sync_status").build(), schema);
        table.createTable();
        Timestamp when = Timestamp.valueOf("2024-05-01 10:30:00");
        table.insertRow(new StatusRow(ReplicationStatusTable.STATUS_COLUMNS, status("a", "job1", 1, when)));
        table.insertRow(new StatusRow(ReplicationStatusTable.STATUS_COLUMNS, status("b", "job2", 2, when)));

        StatusRow found = table.findRow(new ResultRow("job2"), "ignored", "ignored");
        assertEquals("b", table.getFieldValue("_id", found));
        found.values[0] = "b2";
        table.updateRow(found);
        assertEquals("b2", table.getFieldValue("_id", table.findRow(new ResultRow("job2"), null, null)));
        assertEquals("a", table.getFieldValue("_id", table.findRow(new ResultRow("job1"), null, null)));
        try {
            table.getFieldValue("Nope", found);
            fail("unknown field");
        } catch (Exception expected) {
            assertEquals("Unknown status table field.", expected.getMessage());
        }
    }

    static class Dropper extends BackupTableDropper {
        Dropper(DatabaseConnection connection, boolean autoCommit, Logger logger) {
            super(connection, autoCommit, logger);
        }

        @Override
        public void executeWithContext(TableRef masterTable, ExecutionContext execution) throws Exception {
            execute(masterTable);
        }

        // keeps a backup of the master table
        @Override
        public void execute(TableRef masterTable) throws Exception {
            try (java.sql.Statement s = connection.getConnection().createStatement()) {
                s.execute("CREATE TABLE " + backupTableFor(masterTable).getName() + " AS SELECT * FROM " + masterTable.getName());
            }
            state |= 2;
        }
    }

    @Test
    public void backupTableDroppedAndFailureOnlyLogged() throws Exception {
        Connection db = DriverManager.getConnection("jdbc:sqlite::memory:");
        db.createStatement().execute("CREATE TABLE orders (id INTEGER)");
        List<String> logged = new ArrayList<String>();
        Logger logger = new Logger() {
            public void log(int level, LogCategory category, String format, Object... args) {
                logged.add(Messages.format(format, args));
            }

            public void logException(int level, LogCategory category, Throwable error) {
            }
        };
        Dropper dropper = new Dropper(new DatabaseConnection(db, "SQLite"), false, logger);
        TableRef orders = TableRef.builder("orders").build();

        dropper.dropBackupTable(orders); // nothing backed up yet: nothing to do
        dropper.execute(orders);
        assertTrue(dropper.hasState(2));
        dropper.dropBackupTable(orders);
        assertFalse(dropper.hasState(2));
        assertFalse(db.getMetaData().getTables(null, null, "orders_cdata_backup_table_", null).next());
        assertTrue(db.getAutoCommit());
        assertTrue(logged.isEmpty());

        dropper.state |= 2; // the backup is gone: the drop fails and is only logged
        dropper.dropBackupTable(orders);
        assertEquals(1, logged.size());
        assertTrue(logged.get(0), logged.get(0).startsWith("Unable to drop the backup table of 'orders'. Error: "));
        assertTrue(dropper.hasState(2));
        assertTrue(db.getAutoCommit());
    }
}

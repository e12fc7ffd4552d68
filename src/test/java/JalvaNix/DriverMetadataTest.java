package JalvaNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DriverMetadataTest {
    private static CouchbaseStandInRunner server;

    @BeforeClass
    public static void start() throws Exception {
        server = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
        server.createBucket("travel");
        for (int i = 1; i <= 2; i++) {
            server.putDocument("travel", "airline_" + i, "{\"type\":\"airline\",\"name\":\"A" + i + "\",\"id\":" + i
                    + ",\"fleet\":[{\"model\":\"M\",\"seats\":" + i * 100 + "}]}");
        }
        server.putDocument("travel", "route_1", "{\"type\":\"route\",\"src\":\"S\",\"stops\":2}");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static Connection connect(String settings) throws SQLException {
        int port = server.port;
        return DriverManager.getConnection("jdbc:couchbase:Server=127.0.0.1;User=u;Password=p;N1QLPort=" + port
                + ";AnalyticsPort=" + port + ";WebConsolePort=" + port + ";" + settings);
    }

    /** The values of the named columns, a row a line. */
    static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                row.append(row.length() > 0 ? "|" : "").append(rs.getString(column));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void tablesAreListedWithFlavorAndChildTables() throws Exception {
        try (Connection c = connect("TypeDetectionScheme=DocType=type")) {
            DatabaseMetaData md = c.getMetaData();
            assertEquals("[travel|TABLE, travel.airline|TABLE, travel.airline_fleet|TABLE, travel.route|TABLE, "
                    + "travel_fleet|TABLE]", rows(md.getTables(null, null, "%", null), "TABLE_NAME", "TABLE_TYPE").toString());
            assertEquals("[travel_fleet|A child table of travel at the path fleet]", rows(c.createStatement().executeQuery(
                    "SELECT TableName, Description FROM sys_tables WHERE TableName LIKE '%fleet' AND TableName <> "
                    + "'travel.airline_fleet'"), "TableName", "Description").toString());
        }
        // with INFER the flavors come from the server's INFER
        try (Connection c = connect("TypeDetectionScheme=Infer")) {
            assertEquals("[travel.airline, travel.route]", rows(c.createStatement().executeQuery(
                    "SELECT TableName FROM sys_tables WHERE TableName LIKE 'travel.%' AND TableName NOT LIKE '%fleet' "
                    + "ORDER BY TableName"), "TableName").toString());
        }
    }

    // A doc type value with a quote in it still names its flavor table's documents.
    @Test
    public void aDocTypeWithAQuoteSelectsItsDocuments() throws Exception {
        server.createBucket("pubs");
        server.putDocument("pubs", "p1", "{\"type\":\"it's\",\"name\":\"P1\"}");
        try (Connection c = connect("TypeDetectionScheme=DocType=type")) {
            assertEquals("[P1]", rows(c.createStatement().executeQuery("SELECT name FROM [pubs.it's]"), "name").toString());
        } finally {
            server.call("DELETE", "/pools/default/buckets/pubs");
        }
    }

    // The columns of a table whose query fails are an error, not an empty list.
    @Test
    public void aFailedColumnQueryIsAnError() throws Exception {
        server.createBucket("gone");
        try (Connection c = connect("")) {
            c.getMetaData().getTables(null, null, "gone", null).close();
            server.call("DELETE", "/pools/default/buckets/gone");
            c.getMetaData().getColumns(null, null, "gone", null);
            fail();
        } catch (SQLException e) {
            assertEquals("Error receiving data: Keyspace not found in CB datastore: default:gone", e.getMessage());
        }
    }

    @Test
    public void tablesAreListedWhenTheQueryServiceRunsOnALaterNode() throws Exception {
        server.call("POST", "/_standin/settings", "dataNodes", "1");
        try (Connection c = connect("")) {
            assertEquals("[travel]", rows(c.createStatement().executeQuery(
                    "SELECT TableName FROM sys_tables WHERE TableName = 'travel'"), "TableName").toString());
        } finally {
            server.call("POST", "/_standin/settings", "dataNodes", "0");
        }
    }

    @Test
    public void columnsOfATable() throws Exception {
        try (Connection c = connect("TypeDetectionScheme=Infer")) {
            ResultSet columns = c.getMetaData().getColumns(null, null, "travel.route", null);
            assertEquals("[Document.Id|12|1, type|12|2, stops|4|3, src|12|4]",
                    rows(columns, "COLUMN_NAME", "DATA_TYPE", "ORDINAL_POSITION").toString());
        }
        try (Connection c = connect("TypeDetectionScheme=DocType=type")) {
            // the id of a child row refers to its parent
            assertEquals("[Document.Id|string|false, model|string|false, seats|integer|false]", rows(c.createStatement()
                    .executeQuery("SELECT ColumnName, DataTypeName, IsKey FROM sys_tablecolumns WHERE TableName = "
                            + "'travel.airline_fleet' ORDER BY Ordinal"), "ColumnName", "DataTypeName", "IsKey").toString());
            ResultSet rs = c.createStatement().executeQuery("SELECT DataType FROM sys_tablecolumns WHERE TableName = "
                    + "'travel' AND ColumnName = 'id'");
            rs.next();
            assertEquals(Types.INTEGER, rs.getInt(1));
        }
    }

    @Test
    public void keysAndReferences() throws Exception {
        try (Connection c = connect("TypeDetectionScheme=DocType=type")) {
            assertEquals("[travel.route|Document.Id|1]", rows(c.getMetaData().getPrimaryKeys(null, null, "travel.route"),
                    "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ").toString());
            assertEquals("[travel_fleet|Document.Id|travel|Document.Id]", rows(c.createStatement().executeQuery(
                    "SELECT * FROM sys_keycolumns WHERE TableName = 'travel_fleet' AND IsForeignKey = 'true'"),
                    "TableName", "ColumnName", "ReferencedTableName", "ReferencedColumnName").toString());
            // a child table's id column refers to its parent: it is no key of its own
            assertEquals("[]", rows(c.createStatement().executeQuery(
                    "SELECT TableName FROM sys_primarykeys WHERE TableName = 'travel_fleet'"), "TableName").toString());
        }
    }

    @Test
    public void proceduresIndexesAndAnalyticsTables() throws Exception {
        try (Connection c = connect("")) {
            DatabaseMetaData md = c.getMetaData();
            assertEquals(14, rows(md.getProcedures(null, null, "%"), "PROCEDURE_NAME").size());
            assertEquals("[name|1, Success|3]", rows(md.getProcedureColumns(null, null, "CreateScope", "%"),
                    "COLUMN_NAME", "COLUMN_TYPE").subList(1, 3).toString());
            server.call("POST", "/query/service", "statement", "CREATE INDEX ix_name ON travel(name, id)");
            assertEquals("[ix_name|name|travel, ix_name|id|travel]", rows(c.createStatement().executeQuery(
                    "SELECT * FROM sys_indexes WHERE IndexName = 'ix_name'"), "IndexName", "ColumnName", "TableName").toString());
        }
        try (Connection c = connect("CouchbaseService=Analytics;Dataverse=Default")) {
            assertEquals("[travel]", rows(c.getMetaData().getTables(null, null, "travel", null), "TABLE_NAME").toString());
        }
    }

    @Test
    public void storeSchemaQueriesReadTheSystemTables() throws Exception {
        try (Connection c = connect("TypeDetectionScheme=DocType=type")) {
            assertEquals("[[Couchbase][Couchbase][travel.route]|travel.route]", rows(c.createStatement().executeQuery(
                    "SELECT * FROM ASYS_TABLES"), "Id", "TableName").subList(4, 5).toString());
            List<String> constraints = rows(c.createStatement().executeQuery("SELECT * FROM ASYS_CONSTRAINTS"),
                    "TableName", "ConstraintType");
            assertEquals("[Couchbase][Couchbase][travel]|PRIMARY KEY", constraints.get(0));
            assertEquals("[Couchbase][Couchbase][travel_fleet]|FOREIGN KEY", constraints.get(3));
            try {
                c.createStatement().executeQuery("SELECT * FROM ASYS_TABLECOLUMNS");
                fail();
            } catch (SQLException e) {
                assertEquals("The function _EF_DATA_TYPE_ is not supported in queries of the system tables.", e.getMessage());
            }
        }
    }
}

package JalvaNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DriverSelectTest {
    private static CouchbaseStandInRunner server;

    @BeforeClass
    public static void start() throws Exception {
        server = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
        server.createBucket("travel");
        for (int i = 1; i <= 5; i++) {
            server.putDocument("travel", "airline_" + i, "{\"type\":\"airline\",\"name\":\"A" + i + "\",\"id\":" + i
                    + ",\"since\":\"2020-01-0" + i + "T10:00:00Z\",\"addr\":{\"city\":\"C" + i + "\"},"
                    + "\"fleet\":[{\"model\":\"M" + i + "\",\"seats\":" + i * 100 + "}]}");
        }
        server.putDocument("travel", "route_1", "{\"type\":\"route\",\"src\":\"it's \\\"here\\\"\",\"stops\":2}");
    }

    static String url(String settings) {
        int port = server.port;
        return "jdbc:couchbase:Server=127.0.0.1;User=u;Password=p;N1QLPort=" + port + ";AnalyticsPort=" + port
                + ";WebConsolePort=" + port + ";" + settings;
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static Connection connect(String settings) throws SQLException {
        return DriverManager.getConnection(url("TypeDetectionScheme=DocType=type;" + settings));
    }

    static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<String>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= n; i++) {
                row.append(i > 1 ? "|" : "").append(rs.getString(i));
            }
            rows.add(row.toString());
        }
        rs.close();
        return rows;
    }

    @Test
    public void selectGivesRowsWithColumnsAndTypes() throws Exception {
        try (Connection c = connect("")) {
            ResultSet rs = c.createStatement().executeQuery(
                    "SELECT name, id, since, `addr.city` AS city FROM travel WHERE id > 3 ORDER BY id DESC");
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(4, md.getColumnCount());
            assertEquals("name", md.getColumnName(1));
            assertEquals(Types.VARCHAR, md.getColumnType(1));
            assertEquals(Types.INTEGER, md.getColumnType(2));
            assertEquals(Types.TIMESTAMP, md.getColumnType(3));
            assertEquals("city", md.getColumnName(4));
            assertTrue(rs.next());
            assertEquals("A5", rs.getString("name"));
            assertEquals(Integer.valueOf(5), rs.getObject(2));
            assertEquals(Timestamp.from(java.time.Instant.parse("2020-01-05T10:00:00Z")), rs.getTimestamp(3));
            assertEquals("C5", rs.getString(4));
            assertTrue(rs.next());
            assertEquals(4, rs.getInt(2));
            assertFalse(rs.next());
        }
    }

    @Test
    public void flavorChildAndJoinedTables() throws Exception {
        try (Connection c = connect("")) {
            assertEquals("[route_1|2]", rows(c.createStatement().executeQuery(
                    "SELECT `Document.Id`, stops FROM `travel.route`")).toString());
            List<String> fleet = rows(c.createStatement().executeQuery("SELECT * FROM travel_fleet ORDER BY seats"));
            assertEquals(5, fleet.size());
            assertEquals(5, rows(c.createStatement().executeQuery("SELECT * FROM `travel.airline_fleet`")).size());
            assertTrue(fleet.get(0), fleet.get(0).endsWith("|M1|100"));
            assertEquals("[A2|200]", rows(c.createStatement().executeQuery("SELECT a.name, f.seats FROM travel a "
                    + "JOIN travel_fleet f ON a.`Document.Id` = f.`Document.Id` WHERE a.id = 2")).toString());
        }
    }

    @Test
    public void everyRowHasItsDocument() throws Exception {
        try (Connection c = connect("")) {
            assertEquals("[1|{\"travel.airline.id\":1}, 2|{\"travel.airline.id\":2}]", rows(c.createStatement().executeQuery(
                    "SELECT id, DOCUMENT(*) FROM `travel.airline` WHERE id < 3 ORDER BY id")).toString());
        }
    }

    @Test
    public void rowsComeAPageAtATime() throws Exception {
        try (Connection c = connect("PageSize=2;RowScanDepth=2")) {
            assertEquals("[A1, A2, A3, A4, A5]", rows(c.createStatement().executeQuery(
                    "SELECT name FROM `travel.airline` ORDER BY id")).toString());
            // a result left half read does not hold up the next statement
            ResultSet first = c.createStatement().executeQuery("SELECT name FROM `travel.airline` ORDER BY id");
            assertTrue(first.next());
            first.close();
            assertEquals("[1]", rows(c.createStatement().executeQuery("SELECT id FROM travel WHERE id = 1")).toString());
        }
    }

    @Test
    public void parametersAreBoundIntoTheStatement() throws Exception {
        try (Connection c = connect("")) {
            PreparedStatement ps = c.prepareStatement("SELECT name, src FROM travel WHERE type = ? AND (id >= ? OR src = ?)");
            ps.setString(1, "airline");
            ps.setInt(2, 4);
            ps.setString(3, "none");
            assertEquals("[A4|null, A5|null]", rows(ps.executeQuery()).toString());
            ps.setString(1, "route");
            ps.setString(3, "it's \"here\"");
            assertEquals("[null|it's \"here\"]", rows(ps.executeQuery()).toString());
        }
    }

    @Test
    public void describeOnlyGivesTheColumns() throws Exception {
        try (Connection c = connect("")) {
            ResultSetMetaData md = c.prepareStatement("SELECT name, id, `addr.city` AS city FROM travel").getMetaData();
            assertArrayEquals(new Object[] { "name", "id", "city", Types.INTEGER }, new Object[] { md.getColumnName(1),
                    md.getColumnName(2), md.getColumnName(3), md.getColumnType(2) });
            c.prepareStatement("SELECT nosuch FROM travel").getMetaData();
            fail();
        } catch (SQLException e) {
            assertEquals("Column not found: nosuch", e.getMessage());
        }
    }

    @Test
    public void functionColumnsWithoutAlias() throws Exception {
        try (Connection c = connect("")) {
            assertEquals("[5|1]", rows(c.createStatement().executeQuery("SELECT MAX(id), MIN(id) FROM `travel.airline`")).toString());
            assertEquals("[A1]", rows(c.createStatement().executeQuery("SELECT UPPER(name) FROM travel WHERE id = 1")).toString());
        }
    }

    @Test
    public void countRewriteAndNumericTextParameter() throws Exception {
        try (Connection c = connect("")) {
            assertEquals("[6]", rows(c.createStatement().executeQuery("SELECT COUNT(*) FROM travel")).toString());
            assertEquals("[]", rows(c.createStatement().executeQuery(
                    "SELECT COUNT(*) AS n FROM travel WHERE 9 < COUNT(*)")).toString());
            PreparedStatement ps = c.prepareStatement("SELECT name FROM travel WHERE id = ?");
            ps.setObject(1, "3");
            assertEquals("[A3]", rows(ps.executeQuery()).toString());
        }
    }

    @Test
    public void analyticsServiceRunsSqlPlusPlus() throws Exception {
        // the stand-in's analytics service has a dataset Default.<bucket> per bucket
        try (Connection c = connect("CouchbaseService=Analytics")) {
            assertEquals("[A1|1, null|null]", rows(c.createStatement().executeQuery(
                    "SELECT name, id FROM `Default.travel` WHERE id = 1 OR stops = 2 ORDER BY name DESC")).toString());
        }
    }

    @Test
    public void serverErrorComesBackAsSqlException() throws Exception {
        try (Connection c = connect("")) {
            c.createStatement().executeQuery("SELECT name FROM travel WHERE NOSUCHFN(name) = 1");
            fail();
        } catch (SQLException e) {
            assertEquals("Error receiving data: syntax error - invalid function NOSUCHFN", e.getMessage());
        }
    }
}

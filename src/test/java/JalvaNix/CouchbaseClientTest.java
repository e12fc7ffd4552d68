package JalvaNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CouchbaseClientTest {
    private static CouchbaseStandInRunner server;

    @BeforeClass
    public static void start() throws Exception {
        server = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
        server.createBucket("travel");
        for (int i = 1; i <= 3; i++) {
            server.putDocument("travel", "airline_" + i, "{\"type\":\"airline\",\"name\":\"A" + i + "\",\"id\":" + i
                    + ",\"addr\":{\"city\":\"C" + i + "\"},\"tags\":[\"x\",\"y\"],\"fleet\":[{\"model\":\"M\",\"seats\":" + i * 100 + "}]}");
        }
        for (int i = 1; i <= 2; i++) {
            server.putDocument("travel", "route_" + i, "{\"type\":\"route\",\"src\":\"S" + i + "\",\"stops\":" + i
                    + ",\"when\":\"2020-01-0" + i + "T10:00:00Z\"}");
        }
        server.createBucket("types");
        server.putDocument("types", "t1", "{\"n\":1,\"s\":\"5\",\"d\":\"2021-03-04\"}");
        server.putDocument("types", "t2", "{\"n\":2.5,\"s\":\"6\",\"d\":\"2021-03-05T01:02:03Z\"}");
        server.createBucket("empty");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static ColumnDescriptor[] run(SchemaSource operation, String... options) throws PrefixedException {
        BusCall context = new BusCall(new ODataRequest(null, null, null, null, (request, item) -> { }, 0));
        ColumnDescriptor input = server.options(context);
        for (int i = 0; i < options.length; i += 2) {
            input.set(options[i], options[i + 1]);
        }
        return context.execute(operation, input);
    }

    private static ColumnDescriptor find(ColumnDescriptor[] rows, String name, String value, String flavor)
            throws PrefixedException {
        for (ColumnDescriptor row : rows) {
            if (value.equals(row.getValue(name)) && (flavor == null || flavor.equals(row.getValue("other:FlavorValue")))) {
                return row;
            }
        }
        fail("no row with " + name + "=" + value);
        return null;
    }

    private static String message(SchemaSource operation, String... options) {
        try {
            run(operation, options);
        } catch (PrefixedException e) {
            return "[" + e.getSource() + "] " + e.getMessage();
        }
        fail("no error");
        return null;
    }

    @Test
    public void streamsQueryResultIntoRows() throws Exception {
        ColumnDescriptor[] rows = run(new ResultStreamHandler(), "query",
                "SELECT t.* FROM travel t WHERE type = 'airline' ORDER BY id", "mode", "data,schema",
                "RowScanDepth", "2", "pushsuccess", "true");
        // A1, the schema after RowScanDepth rows (addr fleet id name tags type), A2, A3, success
        assertEquals(10, rows.length);
        assertEquals("A1", rows[0].getValue("name"));
        assertEquals("{\"city\":\"C1\"}", rows[0].getValue("addr"));
        assertEquals("addr", rows[1].getValue("ColumnName"));
        assertEquals("true", rows[3].getValue("@isschema"));
        assertEquals("id", rows[3].getValue("ColumnName"));
        assertEquals("integer", rows[3].getValue("DataTypeName"));
        assertEquals("id", rows[3].getValue("other:Field"));
        assertEquals("A3", rows[8].getValue("name"));
        assertEquals("true", rows[9].getValue("success"));
    }

    @Test
    public void flattensNestedValuesAndFindsChildTables() throws Exception {
        ColumnDescriptor[] rows = run(new ResultStreamHandler(), "query", "SELECT t.* FROM travel t",
                "mode", "schema,child_tables", "FlattenArrays", "1");
        assertEquals("{", find(rows, "ColumnName", "addr.city", null).getValue("other:PathSpec"));
        ColumnDescriptor seats = find(rows, "ColumnName", "fleet.0.seats", null);
        assertEquals("[{", seats.getValue("other:PathSpec"));
        assertEquals("integer", seats.getValue("DataTypeName"));
        assertEquals("datetime", find(rows, "ColumnName", "when", null).getValue("DataTypeName"));
        assertEquals("false", find(rows, "other:ChildPath", "fleet", null).getValue("other:IsArray"));
        assertEquals("true", find(rows, "other:ChildPath", "tags", null).getValue("other:IsArray"));
    }

    @Test
    public void detectsTypesAcrossRows() throws Exception {
        ColumnDescriptor[] rows = run(new ResultStreamHandler(), "query", "SELECT n, s, d FROM types", "mode", "schema");
        assertEquals("double", find(rows, "ColumnName", "n", null).getValue("DataTypeName"));
        assertEquals("integer", find(rows, "ColumnName", "s", null).getValue("DataTypeName"));
        assertEquals("datetime", find(rows, "ColumnName", "d", null).getValue("DataTypeName"));
        rows = run(new ResultStreamHandler(), "query", "SELECT s FROM types", "mode", "schema", "NumericStrings", "false");
        assertEquals("string", find(rows, "ColumnName", "s", null).getValue("DataTypeName"));
    }

    @Test
    public void readsLongValuesAcrossReadBoundaries() throws Exception {
        StringBuilder text = new StringBuilder();
        while (text.length() < 40000) {
            text.append("é \"quoted\" \\ ").append(text.length());
        }
        server.createBucket("big");
        server.putDocument("big", "b1", "{\"text\":\"" + text.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        ColumnDescriptor[] rows = run(new ResultStreamHandler(), "query", "SELECT text FROM big", "mode", "data");
        assertEquals(text.toString(), rows[0].getValue("text"));
    }

    @Test
    public void serverErrorIsAnHttpError() {
        assertEquals("[HTTP] Error receiving data: Keyspace not found in CB datastore: default:nowhere",
                message(new ResultStreamHandler(), "query", "SELECT * FROM nowhere", "mode", "data"));
    }

    @Test
    public void infersSchemaPerFlavor() throws Exception {
        ColumnDescriptor[] rows = run(new InferResultParser(), "bucket", "travel", "mode", "schema,child_tables");
        ColumnDescriptor city = find(rows, "ColumnName", "addr.city", "airline");
        assertEquals("%60type%60+%3D+%22airline%22", city.getValue("other:FlavorExpr"));
        assertEquals("string", city.getValue("DataTypeName"));
        assertEquals("{", city.getValue("other:PathSpec"));
        assertEquals("integer", find(rows, "ColumnName", "stops", "route").getValue("DataTypeName"));
        assertEquals("false", find(rows, "other:ChildPath", "fleet", "airline").getValue("other:IsArray"));
        assertNotNull(find(rows, "other:ChildPath", "tags", "airline"));
    }

    @Test
    public void inferErrors() throws Exception {
        assertEquals(0, run(new InferResultParser(), "bucket", "empty", "mode", "schema").length);
        assertEquals("[Couchbase] Error recevied from server: \"Keyspace not found in CB datastore: default:nowhere\"",
                message(new InferResultParser(), "bucket", "nowhere", "mode", "schema"));
        assertEquals("[Couchbase] Invalid numeric value for InferSampleSize: ten",
                message(new InferResultParser(), "bucket", "travel", "mode", "schema", "InferSampleSize", "ten"));
    }

    @Test
    public void createsScope() throws Exception {
        ColumnDescriptor[] rows = run(new ScopeCreator(), "bucket", "travel", "name", "inventory");
        assertEquals("true", rows[0].getValue("success"));
        assertTrue(server.call("GET", "/pools/default/buckets/travel/scopes").contains("\"name\":\"inventory\""));
        assertEquals("[HTTP] Scope with given name already exists",
                message(new ScopeCreator(), "bucket", "travel", "name", "inventory"));
    }

    @Test
    public void scopeCreationTimesOut() throws Exception {
        server.call("POST", "/_standin/settings", "scopeDelayMs", "5000");
        try {
            assertEquals("[HTTP] Timed out while waiting for scope to be initialized.",
                    message(new ScopeCreator(), "bucket", "travel", "name", "late", "Timeout", "1"));
        } finally {
            server.call("POST", "/_standin/settings", "scopeDelayMs", "0");
        }
    }
}

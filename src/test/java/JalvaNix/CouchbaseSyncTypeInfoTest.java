package JalvaNix;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Test;

public class CouchbaseSyncTypeInfoTest {

    @Test
    public void couchbaseAsReplicationTarget() throws Exception {
        CouchbaseSyncTypeInfo info = new CouchbaseSyncTypeInfo(new DialectContext(null, null));
        assertEquals("SyncCouchbase", info.getDriverName());
        assertTrue(CouchbaseSyncTypeInfo.isSyncUrl("synccouchbase"));
        assertTrue(CouchbaseSyncTypeInfo.isSyncUrl("cdata.jdbc.couchbasesync.CouchbaseSyncDriver"));
        assertFalse(CouchbaseSyncTypeInfo.isSyncUrl("jdbc:couchbase:Server=x"));
        assertFalse(CouchbaseSyncTypeInfo.isSyncUrl(""));
        assertEquals("", info.getSchemaSeparator(true));
        DriverConfig defaults = info.configureDefaults();
        assertTrue(defaults.enabled);
        assertFalse(defaults.cdsEnabled);

        Vector types = info.getTypeInfo();
        List<String> names = new ArrayList<String>();
        for (Object type : types) {
            names.add(((DataTypeInfo) type).typeName);
        }
        assertEquals(Arrays.asList("VARCHAR", "BIT", "INTEGER", "DATE", "TIME", "TIMESTAMP"), names);
        DataTypeInfo varchar = (DataTypeInfo) types.get(0);
        assertEquals("VARCHAR(255)", Messages.format(varchar.createFormat, 255));
        assertEquals(Integer.MAX_VALUE, varchar.precision);
        DataTypeInfo timestamp = (DataTypeInfo) types.get(5);
        assertEquals(Types.TIMESTAMP, timestamp.baseDataType);
        assertEquals("TIMESTAMP_TZ", timestamp.localTypeName);
        assertEquals(Types.BOOLEAN, ((DataTypeInfo) types.get(1)).dataType);
    }

    @Test
    public void ensureExistsCreatesTheMissingBucketOnce() throws Exception {
        CouchbaseStandInRunner server = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
        try (Connection c = DriverManager.getConnection("jdbc:couchbase:Server=127.0.0.1;N1QLPort=" + server.port
                + ";AnalyticsPort=" + server.port + ";WebConsolePort=" + server.port
                + ";User=u;Password=p;CreateTableSynchronizeDelay=20")) {
            CouchbaseSyncTypeInfo info = new CouchbaseSyncTypeInfo(new DialectContext(c, null));
            TableRef table = TableRef.builder("synced").build();
            info.ensureExists(table, false);
            assertTrue(server.call("GET", "/pools/default/buckets/synced").contains("\"name\":\"synced\""));
            assertEquals("Document.Id", info.getColumns(null, null, "synced", null)[0].getName());
            info.ensureExists(table, false);
        } finally {
            server.stop();
        }
    }
}

package JalvaNix;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProcedureTest {
    private static CouchbaseStandInRunner server;
    private static Connection connection;

    @BeforeClass
    public static void start() throws Exception {
        server = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
        connection = DriverManager.getConnection("jdbc:couchbase:Server=127.0.0.1;N1QLPort=" + server.port
                + ";AnalyticsPort=" + server.port + ";WebConsolePort=" + server.port + ";SearchPort=" + server.port
                + ";User=u;Password=p");
    }

    @AfterClass
    public static void stop() throws Exception {
        connection.close();
        server.stop();
    }

    /** The rows as name=value pairs, a ';' after each row. */
    static String rows(ResultSet rs) throws SQLException {
        StringBuilder sb = new StringBuilder();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            for (int i = 1; i <= md.getColumnCount(); i++) {
                sb.append(i > 1 ? "," : "").append(md.getColumnName(i)).append('=').append(rs.getString(i));
            }
            sb.append(';');
        }
        return sb.toString();
    }

    static String run(String sql) throws SQLException {
        try (Statement st = connection.createStatement()) {
            return rows(st.executeQuery(sql));
        }
    }

    static String error(String sql) {
        try {
            run(sql);
        } catch (SQLException e) {
            return e.getMessage();
        }
        fail("no error: " + sql);
        return null;
    }

    @Test
    public void execAndCallTakeArgumentsInTheProceduresOrder() throws Exception {
        assertEquals("Success=true;", run("EXEC CreateBucket ramQuotaMB='100', @bucketType='couchbase', authType='none', "
                + "name='pa', flushEnabled='1'"));
        assertTrue(server.call("GET", "/pools/default/buckets/pa").contains("\"flush\""));
        server.putDocument("pa", "d1", "{\"a\":1}");
        assertEquals("Success=true;", run("CALL FlushBucket('pa')"));
        assertFalse(server.call("POST", "/query/service", "statement", "SELECT META().id FROM pa").contains("\"d1\""));
        assertEquals("Success=true;", run("EXECUTE CreateScope 'pa', 's1'"));
        try (PreparedStatement ps = connection.prepareStatement("{CALL CreateCollection(?, ?, @name)}")) {
            ps.setString(1, "pa");
            ps.setString(2, "s1");
            ps.setString(3, "c1");
            assertEquals("Success=true;", rows(ps.executeQuery()));
        }
        assertTrue(server.call("GET", "/pools/default/buckets/pa/scopes").contains("{\"name\":\"c1\""));

        assertTrue(run("SELECT ProcedureName FROM sys_procedures").contains("ProcedureName=ManageIndices;"));
        assertEquals("ColumnName=bucket,Direction=1,IsRequired=true;ColumnName=name,Direction=1,IsRequired=true;"
                + "ColumnName=Success,Direction=3,IsRequired=false;", run("SELECT ColumnName, Direction, IsRequired "
                + "FROM sys_procedureparameters WHERE ProcedureName = 'CreateScope' ORDER BY Ordinal"));
    }

    // A procedure's operation is kept on the connection under its name: CreateScope=ddl.
    @Test
    public void theOperationIsKeptOnTheConnection() throws Exception {
        server.createBucket("pk");
        assertEquals("Success=true;", run("EXEC CreateScope bucket='pk', name='s'"));
        assertEquals("ddl", connection.unwrap(ConnectionInfo.class).getProperty("CreateScope"));
    }

    @Test
    public void couchbaseProceduresManageBucketsIndexesDocumentsAndSearch() throws Exception {
        server.createBucket("pb");
        server.call("POST", "/pools/default/buckets/pb/scopes", "name", "s");
        server.call("POST", "/pools/default/buckets/pb/scopes/s/collections", "name", "c");
        assertEquals("Success=true;", run("EXEC DeleteCollection bucket='pb', scope='s', name='c'"));
        assertEquals("Success=true;", run("EXEC DeleteScope bucket='pb', name='s'"));
        assertFalse(server.call("GET", "/pools/default/buckets/pb/scopes").contains("\"s\""));

        run("EXEC ManageIndices BucketName='pb', Action='create', IsPrimary='false', Name='byA', "
                + "Expressions='[\"a\", \"b\"]', Filters='[\"a > 1\"]'");
        run("EXEC ManageIndices BucketName='pb', Action='create'");
        String indexes = run("EXEC ListIndices");
        assertTrue(indexes, indexes.contains("keyspace_id=pb,index_key=[\"a\",\"b\"],condition=a > 1,is_primary=false,name=byA"));
        assertTrue(indexes, indexes.contains("is_primary=true,name=#primary"));
        run("EXEC ManageIndices BucketName='pb', Action='drop', IsPrimary='false', Name='byA'");
        assertFalse(run("EXEC ListIndices").contains("byA"));

        assertEquals("RowsAffected=1;", run("EXEC AddDocument BucketName='pb', ID='k1', Document='{\"text\":\"a big world\"}'"));
        try (Statement st = connection.createStatement()) {
            st.execute("INSERT INTO Docs#TEMP (ID, Document) VALUES ('k2', '{\"text\":\"small\"}')");
            st.execute("INSERT INTO Docs#TEMP (ID, Document) VALUES ('k3', '{\"text\":\"world\"}')");
        }
        assertEquals("RowsAffected=2;", run("EXEC AddDocument BucketName='pb', SourceTable='Docs#TEMP'"));
        assertTrue(server.call("GET", "/pools/default/buckets/pb/docs/k3").contains("\"world\""));

        assertEquals("Success=true;", run("EXEC CreateSearchIndex SearchIndexName='si', SearchIndex="
                + "'{\"type\":\"fulltext-index\",\"name\":\"si\",\"sourceType\":\"couchbase\",\"sourceName\":\"pb\"}'"));
        String hits = run("EXEC ExecuteSearchIndex SearchIndexName='si', QueryRequest='{\"query\":{\"match\":\"world\"}}'");
        assertEquals(hits, 2, hits.split(";").length);
        assertTrue(hits, hits.contains("id=k1") && hits.contains("id=k3") && hits.contains("index=si"));

        assertEquals("Success=true;", run("EXEC DeleteBucket name='pb'"));
        assertFalse(server.call("GET", "/pools/default/buckets").contains("\"pb\""));
    }

    @Test
    public void clearMetadataCacheReadsTablesAndColumnsAgain() throws Exception {
        assertEquals("", run("SELECT TableName FROM sys_tables WHERE TableName = 'late'"));
        server.createBucket("late");
        server.putDocument("late", "l1", "{\"a\":1}");
        assertTrue(error("SELECT a FROM late").endsWith("Table [late] was not found in loaded schemas"));
        run("CALL SYS_CLEARMETADATACACHE('All')");
        assertEquals("a=1;", run("SELECT a FROM late"));
        server.putDocument("late", "l2", "{\"a\":2,\"b\":3}");
        assertEquals("Column not found: b", error("SELECT b FROM late"));
        run("CALL SYS_CLEARMETADATACACHE('TableColumns', 'late')");
        assertEquals("b=3;", run("SELECT b FROM late WHERE a = 2"));
    }

    @Test
    public void unknownProcedure() {
        assertEquals("The procedure 'NoSuchProcedure' does not exist.", error("EXEC NoSuchProcedure 'x'"));
    }

    @Test
    public void missingOrInvalidOptionsAreRefused() throws Exception {
        assertEquals("DeleteBucket requires a name", error("EXEC DeleteBucket"));
        assertEquals("CreateBucket requires RAMQuotaMB to be an integer of at least 100",
                error("EXEC CreateBucket name='x', authType='none', bucketType='couchbase', ramQuotaMB='50'"));
        assertEquals("CreateBucket requires bucketType to be one of: couchbase, memcached",
                error("EXEC CreateBucket name='x', authType='none', bucketType='other', ramQuotaMB='100'"));
        assertEquals("ManageIndices requires Action to be one of: create, drop", error("EXEC ManageIndices BucketName='b'"));
        assertEquals("ManageIndices requires one or more Expressions when Action = 'CREATE' and IsPrimary = false",
                error("EXEC ManageIndices BucketName='b', Action='create', IsPrimary='false', Name='i'"));
        assertEquals("Either a SourceTable or ID and Document must be provided", error("EXEC AddDocument BucketName='b'"));
        assertEquals("ExecuteSearchIndex requires a QueryRequest", error("EXEC ExecuteSearchIndex SearchIndexName='si'"));
    }

    @Test
    public void parametersBindByNameWithOrWithoutAt() throws Exception {
        ColumnList inputs = new ColumnList(new BaseStatement.ProcedureMetadata().getProcedureColumns(null, null, "CreateScope"));
        ParameterList params = new ParameterList();
        params.add(new Parameter("@name", "s"));
        params.add(new Parameter("bucket", "b"));
        CallStatement call = StoredProcedureStatement.buildCallFromParams(null, TableRef.builder("CreateScope").build(),
                inputs, params);
        assertEquals("bucket", ((ColumnExpression) call.getExpressions().get(0)).getName());
        assertEquals("@name", ((ColumnExpression) call.getExpressions().get(1)).getName());

        // a NULL parameter of a licence procedure is left out; the licence operation itself stays unavailable
        try (PreparedStatement ps = connection.prepareStatement("EXEC sys_activatelicense @ProductKey = ?")) {
            ps.setNull(1, Types.VARCHAR);
            ps.executeQuery();
            fail();
        } catch (SQLException e) {
            assertEquals("The operation 'coreInstallLicense' is not registered.", e.getMessage());
        }

        StoredProcedureStatement skipped = new StoredProcedureStatement();
        skipped.init(null, SqlStatement.parse("CALL CreateScope('b', 's')"), null);
        skipped.setSkipMetadata(true);
        assertEquals(0, skipped.getBoundColumns().size());
    }
}

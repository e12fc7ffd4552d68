package JalvaNix;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TransactionTest {
    private static CouchbaseStandInRunner server;

    @BeforeClass
    public static void start() throws Exception {
        server = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
        server.createBucket("bank");
        server.putDocument("bank", "a0", "{\"owner\":\"zed\",\"amount\":1}");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    // the fields that the last statement sent to the query service
    static String sent(String field) throws Exception {
        String last = server.call("GET", "/_standin/lastquery");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + field + "\":\"([^\"]*)\"").matcher(last);
        return m.find() ? m.group(1) : null;
    }

    // With UseTransactions=Explicit, autocommit off begins a transaction at the next statement: each statement
    // carries its txid and the next sequence number; rollback undoes them, commit keeps them.
    @Test
    public void explicitTransactionsEndInCommitOrRollback() throws Exception {
        try (Connection c = DmlTest.connect(server, ";UseTransactions=Explicit"); Statement st = c.createStatement()) {
            c.setAutoCommit(false);
            assertFalse(c.getAutoCommit());
            st.executeUpdate("INSERT INTO bank ([Document.Id], owner, amount) VALUES ('a1', 'ann', 5)");
            String txid = sent("txid");
            assertNotNull(txid);
            assertEquals("0", sent("txstmtnum"));
            st.executeUpdate("UPDATE bank SET amount = 6 WHERE [Document.Id] = 'a1'");
            assertEquals(txid, sent("txid"));
            assertEquals("1", sent("txstmtnum"));
            c.rollback();
            assertEquals(Collections.singletonList("a0"), DmlTest.rows(c, "SELECT [Document.Id] FROM bank WHERE owner <> 'al'"));
            st.executeUpdate("INSERT INTO bank ([Document.Id], owner, amount) VALUES ('a2', 'bo', 7)");
            assertNotEquals(txid, sent("txid"));
            c.commit();
            c.setAutoCommit(true);
            st.executeUpdate("DELETE FROM bank WHERE [Document.Id] = 'a0'");
            assertNull(sent("txid"));
            assertEquals(Arrays.asList("a2|bo|7"), DmlTest.rows(c, "SELECT [Document.Id], owner, amount FROM bank WHERE owner <> 'al'"));
        }
    }

    // With UseTransactions=Always each statement is a transaction of its own.
    @Test
    public void alwaysMakesEachStatementImplicit() throws Exception {
        try (Connection c = DmlTest.connect(server, ";UseTransactions=Always"); Statement st = c.createStatement()) {
            assertEquals(1, st.executeUpdate("UPSERT INTO bank ([Document.Id], owner, amount) VALUES ('a9', 'al', 8)"));
            assertEquals("true", sent("tximplicit"));
            assertNull(sent("txid"));
        }
    }

    @Test
    public void commitNeedsATransactionAndBeginOnlyOne() throws Exception {
        try (Connection c = DmlTest.connect(server, ";UseTransactions=Explicit")) {
            try {
                c.commit();
                fail("committed with no transaction");
            } catch (SQLException e) {
                assertEquals("Cannot commit, no transaction is currently open", e.getMessage());
            }
            // through the engine: SYS_TRANSACTION's operation with Verb BEGIN, twice
            ODataRequest request = new ODataRequest(null, null, null, null, (r, item) -> { }, 0);
            request.storeObject("connection", Proxy.getInvocationHandler(c.unwrap(Connection.class)));
            BusCall call = new BusCall(request);
            ColumnDescriptor input = call.createProperties();
            input.set("Verb", "BEGIN");
            call.execute(new ExecuteTransactionProcedure(), input);
            try {
                call.execute(new ExecuteTransactionProcedure(), input);
                fail("began a second transaction");
            } catch (PrefixedException e) {
                assertTrue(e.getMessage().startsWith("Cannot begin transaction, transaction "));
            }
        }
    }
}

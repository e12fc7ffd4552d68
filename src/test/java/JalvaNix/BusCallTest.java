package JalvaNix;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class BusCallTest {
    static {
        CapabilityRegistry.registeredClasses.put("RSSBUS.TESTOPS.ECHO", ScriptEngineTest.EchoOp.class);
    }

    /** Pages through the rows of PageRows as QueryExecutor does. */
    public static class PagedOp extends BaseProcedure implements SchemaSource {
        public String getDescription() {
            return "paged";
        }

        public void execute(RequestContext ctx) throws PrefixedException {
            initialize(ctx, ctx.getDescriptor());
            restoreState();
            if (iterator != null) {
                if (iterator.hasNext()) {
                    emitPage(StringUtil.toInt(ctx.getValue("page"), 0));
                } else {
                    closeIterator();
                }
                return;
            }
            openIterator(new PageRows());
            emitPage(1);
        }
    }

    /** Fills the row buffer with two pages of two rows, and pushes a marker row after each page. */
    public static class PageRows implements SchemaSource {
        public String getDescription() {
            return "rows";
        }

        public void execute(RequestContext ctx) throws PrefixedException {
            RowBuffer buffer = (RowBuffer) ((StateStore) ctx.getObject("statestore")).get("rowbuffer");
            for (int page = 1; page <= 2; page++) {
                HashMap columns = new HashMap();
                columns.put("id", 0);
                buffer.columns = columns;
                ArrayList<Vector> rows = buffer.newBatch();
                rows.add(new Vector(Arrays.asList("p" + page + "a")));
                rows.add(new Vector(Arrays.asList("p" + page + "b")));
                ctx.put("page", "" + page);
                ctx.commitColumn();
            }
        }
    }

    static class Store implements StateStore {
        final HashMap<String, Object> map = new HashMap<String, Object>();

        public Object get(String name) {
            return map.get(name);
        }

        public void put(String name, Object value) {
            map.put(name, value);
        }

        public Object remove(String name) {
            return map.remove(name);
        }
    }

    static List<AttributeItem> pushed = new ArrayList<AttributeItem>();

    static BusCall call() throws PrefixedException {
        pushed.clear();
        return (BusCall) new ServiceConnection(null, "test").sendRequest(new RequestParameters(), null, null,
                (r, item) -> pushed.add(AttributeItem.copy(item, false)), 0);
    }

    static WrappedItem item(String... values) throws PrefixedException {
        AttributeItem item = new AttributeItem("in");
        for (int i = 0; i < values.length; i += 2) {
            item.putValue(values[i], values[i + 1]);
        }
        return new WrappedItem(item, true);
    }

    @Test
    public void invokeCallsReturnAndPushRows() throws Exception {
        BusCall call = call();
        call.getConnection().getItem("_input").putValue("count", "2");
        call.invokeOperation("testEcho");
        assertEquals(2, pushed.size());
        call.invokeStatement(new ScriptEngineTest.EchoOp());
        call.invokeWithInput(new ScriptEngineTest.EchoOp(), item("name", "x"));
        assertEquals("nullnullx", pushed.get(4).getValue("op"));

        List<AttributeItem> answered = new ArrayList<AttributeItem>();
        OutputDescriptor answer = (r, row) -> answered.add(AttributeItem.copy(row, false));
        call.invokeWithOutput(new ScriptEngineTest.EchoOp(), item("count", "3"), answer);
        assertEquals(3, answered.size());
        WrappedItem last = item();
        call.invokeFull("testEcho", item("name", "y"), answer, last, null);
        call.invokeFullByName(null, new ScriptEngineTest.EchoOp(), item("name", "z"), answer, null, null);
        assertEquals("nullnullz", answered.get(4).getValue("op"));
        try {
            call.invokeFull("testEcho", null, answer, new WrappedItem(new AttributeItem()), null);
            fail("an input item cannot take the output");
        } catch (PrefixedException e) {
            assertEquals("Input item cannot be used as an output item for another operation.", e.getMessage());
        }

        ColumnDescriptor[] rows = call.invokeForItems("testEcho", item("count", "2"));
        assertEquals("2", rows[1].getValue("n"));
        rows = call.invokeForItemsPair("testEcho", item("name", "w"), item());
        assertEquals("nullnullw", rows[0].getValue("op"));
        List<String> seen = new ArrayList<String>();
        call.execute(new ScriptEngineTest.EchoOp(), item("count", "2"), c -> seen.add(c.getCurrentRow().getValue("n")));
        assertEquals(Arrays.asList("1", "2"), seen);

        pushed.clear();
        call.put("a", "1");
        call.commitColumn();
        assertEquals("1", pushed.get(0).getValue("a"));
        assertNull(call.getCurrentRow().getValue("a"));
        ServiceConnection.setResultColumn(item("n", "1"), 2);
        assertEquals(0, ServiceConnection.getParamSet(0).length);
        try {
            call.invokeOperation("nothingRegistered");
            fail();
        } catch (PrefixedException e) {
            assertEquals("The operation 'nothingRegistered' is not registered.", e.getMessage());
        }
    }

    @Test
    public void cursorScrollsOverTheRowsOfACall() throws Exception {
        BusCall call = call();
        RowCursor cursor = call.createCursor(new ScriptEngineTest.EchoOp(), item("count", "4"));
        cursor.fetchForward(2);
        assertEquals("2", cursor.current().getValue("n"));
        cursor.fetchBackward(1);
        assertEquals("1", cursor.current().getValue("n"));
        cursor.fetchAbsolute(3);
        assertEquals("4", cursor.current().getValue("n"));
        assertTrue(cursor.hasRow(0));
        assertFalse(cursor.hasRow(4));
        cursor.fetchAbsolute(0);
        List<String> rest = new ArrayList<String>();
        for (Object row : cursor) {
            rest.add(((ColumnDescriptor) row).getValue("n"));
        }
        assertEquals(Arrays.asList("2", "3", "4"), rest);
        cursor.close();
        assertTrue(cursor.isClosed());

        assertTrue(cursor.isDone());
        cursor = call.createCursor(new ScriptEngineTest.EchoOp(), item("count", "1", "fail", "y"));
        assertTrue(cursor.hasNext());
        cursor.next();
        try {
            cursor.hasNext();
            fail("the call's error comes to the reader");
        } catch (PrefixedException e) {
            assertEquals("echo:fail", e.getSource());
        }
    }

    @Test
    public void baseProcedurePagesThroughTheStateStore() throws Exception {
        Store store = new Store();
        List<String> pages = new ArrayList<String>();
        WrappedItem options = item("UseTransactions", "Never", "Server", "s", "User", "u");
        List<String> ids = new ArrayList<String>();
        for (int request = 1; request <= 3; request++) {
            BusCall call = call();
            call.setObject("statestore", store);
            call.setObject("PAGEPROVIDER", (PageProvider) p -> pages.add(p));
            options.set("page", "" + request);
            call.invokeWithInput(new PagedOp(), options);
            for (AttributeItem row : pushed) {
                ids.add(row.getValue("id"));
            }
        }
        assertEquals(Arrays.asList("p1a", "p1b", "p2a", "p2b"), ids);
        assertEquals(Arrays.asList("2", "3"), pages);
        RowCursor cursor = ((ResourceHolder) store.get("s;u:s")).target;
        assertTrue(cursor.isClosed());
    }
}

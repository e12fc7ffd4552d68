package JalvaNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Types;
import org.junit.Test;

public class SqlParamBinderTest {

    private static String bind(String sql, boolean raw, Parameter... ps) throws PrefixedException {
        ParameterList list = new ParameterList();
        for (Parameter p : ps) {
            list.add(p);
        }
        SqlParamBinder binder = new SqlParamBinder(sql, list);
        binder.setRawValues(raw);
        binder.setValidateJson(true);
        return binder.bind();
    }

    @Test
    public void bindsPositionalAndNamedAsN1qlLiterals() throws Exception {
        String sql = bind("SELECT * FROM b WHERE n = ? AND s = @my_param AND d = ? AND j = @doc",
                false, new Parameter("1", Types.INTEGER, 5), new Parameter("my_param", Types.VARCHAR, "it's \"x\""),
                new Parameter("2", Types.TIMESTAMP, "2024-01-02 03:04:05"), new Parameter("doc", null));
        assertEquals("SELECT * FROM b WHERE n = 5 AND s = \"it's \\\"x\\\"\" AND d = \"2024-01-02 03:04:05\" AND j = null", sql);
    }

    @Test
    public void leavesQuotesIdentifiersAndCommentsAlone() throws Exception {
        String sql = "SELECT '?', \"@a\", `a``?b`, x /* ? */ -- ? @a\n FROM t WHERE y = ?";
        assertEquals("SELECT '?', \"@a\", `a``?b`, x /* ? */ -- ? @a\n FROM t WHERE y = true",
                bind(sql, true, new Parameter("1", Types.BOOLEAN, "true"), new Parameter("a", Types.INTEGER, 9)));
        assertEquals("SELECT @@version, 5", bind("SELECT @@version, ?", false, new Parameter("1", Types.INTEGER, 5)));
    }

    @Test
    public void rawValuesAreCheckedAsJson() throws Exception {
        assertEquals("UPSERT INTO b VALUES (\"k\", {\"a\": [1, 2.5, null]})",
                bind("UPSERT INTO b VALUES (\"k\", ?)", true, new Parameter("1", "{\"a\": [1, 2.5, null]}")));
        assertEquals("x = \"s\"", bind("x = ?", true, new Parameter("1", "\"s\"")));
        for (String bad : new String[] {"{a: 1}", "[1,]", "abc", "{\"a\": 1} 2"}) {
            try {
                bind("x = ?", true, new Parameter("1", bad));
                fail(bad);
            } catch (PrefixedException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Could not parse parameter [1] as JSON value"));
            }
        }
    }

    @Test
    public void unknownParameterAndNonNumericNumberAreErrors() throws Exception {
        try {
            bind("SELECT * FROM b WHERE a = @missing", false, new Parameter("other", Types.VARCHAR, "v"));
            fail();
        } catch (PrefixedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Could not bind parameter missing"));
        }
        try {
            bind("SELECT * FROM b WHERE a = ?", false, new Parameter("1", Types.INTEGER, "1 OR 1=1"));
            fail();
        } catch (PrefixedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Could not bind parameter 1"));
        }
    }
}

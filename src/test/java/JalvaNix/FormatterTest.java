package JalvaNix;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FormatterTest {
    static ODataRequest request(List<AttributeItem> out) throws PrefixedException {
        ODataRequest req = new ODataRequest(null, null, null, null, (r, item) -> out.add(AttributeItem.copy(item, true)), 0);
        AttributeItem in = req.getItem("_input");
        in.putValue("price", "1234.56");
        in.putValue("name", "abc");
        in.putValue("one", "1");
        for (String n : new String[] {"4", "-2.5", "10"}) {
            in.putValue("nums#", n);
        }
        return req;
    }

    static String eval(String text) throws PrefixedException {
        return new ValueExpression(text, null).evaluate(request(new ArrayList<AttributeItem>()));
    }

    static void refused(String text, String message) {
        try {
            fail(text + " gave " + eval(text));
        } catch (PrefixedException e) {
            assertTrue(text + ": " + e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void formattersByNameInScript() throws Exception {
        List<AttributeItem> out = new ArrayList<AttributeItem>();
        ODataRequest req = request(out);
        req.getItem("_feeds").putValue("title", "t");
        String[][] cases = {
            {"[price | currency]", "$1,234.56"}, {"[price | currency(0)]", "$1,235"},
            {"[name | pad(-6, '*')]", "***abc"}, {"[name | pad(5)]|", "abc  |"},
            {"[price | between(1000, 2000, 'in', 'out')]", "in"}, {"[one | between(2, 3)]", "false"},
            {"[one | asin]", String.valueOf(Math.asin(1))}, {"[one | atn2(1)]", String.valueOf(Math.atan2(1, 1))},
            {"['-1' | atn2(-1)]", String.valueOf(Math.atan2(-1, -1))},
            {"[name | equals('abc')][name | equals(abd)]", "10"},
            {"['({0} + 2) * {1} / 4 - 1' | expr(4, 3)]", "3.5"},
            {"[nums | index('-2.5')][nums | index(3)]", "2-1"},
            {"[nums | sum] [nums | min] [_input.nums | sum | pad(-6, '0')]", "11.5 -2.5 0011.5"},
            {"[missing | nulltoempty]x[@title | pad(2, '_')]", "xt_"},
        };
        StringBuilder script = new StringBuilder();
        for (int i = 0; i < cases.length; i++) {
            script.append("<api:set attr=\"r" + i + "\" value=\"" + cases[i][0] + "\"/>");
        }
        CompiledScript compiled = new CompiledScript("f.rsb", null,
                "<api:script xmlns:api=\"http://apiscript.com/ns?v1\">" + script + "<api:push/></api:script>");
        compiled.compile();
        compiled.execute(req);
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][0], cases[i][1], out.get(0).getValue("r" + i));
        }
    }

    @Test
    public void eachFormatterRefusesBadArguments() {
        refused("[one | asin(2)]", "You must set one parameter.");
        refused("[one | atn2]", "Two parameters are required.");
        refused("[name | atn2(1)]", "Invalid number: abc.");
        refused("[one | between(1)]", "You must set two parameters.");
        refused("[name | currency]", "Error parsing BigDecimal value [abc].");
        refused("['12abc' | currency]", "Error parsing BigDecimal value [12abc].");
        refused("[one | equals]", "Two parameters are required.");
        refused("[nums | index]", "You must set one parameter.");
        refused("[name | pad]", "You must set at least one parameter.");
        refused("['{0} +' | expr(1)]", "Syntax error at position 6");
        refused("['{0} / {1}' | expr(1, 0)]", "Division by zero");
        refused("['{0} + {1}' | expr(1)]", "The argument {1} of {0} + {1} is missing.");
        refused("['{0}' | expr(x)]", "The argument {0} is not a number: x.");
        refused("[name | upper]", "Unknown formatter upper.");
        refused("[name | pad(2]", "has no closing ).");
        refused("[nosuch.name | pad(2)]", "Item nosuch specified in the formatter, does not exist.");
    }

    @Test
    public void resourceIndexComponent() {
        ResourceIndexFormatter f = new ResourceIndexFormatter("part_{OneDriveResourceIndex}.json", null, null);
        assertEquals("part_-1.json", f.format());
        f.setIndex("onedriveresourceindex", 3);
        assertEquals("part_3.json", f.format());
        try {
            new ResourceIndexFormatter("{Date}_{OneDriveResourceIndex}", null, null).format();
            fail();
        } catch (CmsException e) {
            assertEquals(10000, e.getCode());
        }
    }
}

package JalvaNix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ODataWriterTest {
    static final String META3 = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";

    static class JsonWriter extends AtomXmlWriter {
        @Override
        protected boolean isJsonFormat() {
            return true;
        }
    }

    ByteArrayOutputStream body = new ByteArrayOutputStream();

    ODataRequest request(String... headers) throws PrefixedException {
        ODataRequest req = new ODataRequest(null, null, null, body, null, 0);
        for (int i = 0; i < headers.length; i += 2) {
            req.getItem("_httpheaders").putValue(headers[i], headers[i + 1]);
        }
        return req;
    }

    static CompiledScript script(String body) throws PrefixedException {
        CompiledScript s = new CompiledScript("o.rsb", null,
                "<api:script xmlns:api=\"http://apiscript.com/ns?v1\">" + body + "</api:script>");
        s.compile();
        return s;
    }

    String text() {
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void rowsOfAResponseAsXml() throws Exception {
        ODataRequest req = request("MaxDataServiceVersion", "3.0");
        AttributeItem attrs = req.getAttributes();
        attrs.putValue("odata:title", "Orders");
        attrs.putValue("odata:container", "Shop");
        attrs.putValue("_opname", "orders");
        attrs.putValue("odata:isfreelicense", "false");
        attrs.putValue("odata:appname", "AcmeGateway");
        req.setFlag(7);
        ResourceDefinition orders = new ResourceDefinition();
        orders.properties.add(new PropertyDefinition("id"));
        orders.properties.add(new PropertyDefinition("name"));
        req.scope.resources.put("orders", orders);
        req.respond(script("<api:set item=\"r\" attr=\"id\" value=\"1\"/><api:set item=\"r\" attr=\"name\" value=\"a &lt;b&gt; &amp; c\"/>"
                + "<api:push item=\"r\"/><api:set item=\"s\" attr=\"id\" value=\"2\"/><api:push item=\"s\"/>"), new AtomXmlWriter());
        AttributeItem h = req.getItem("_httpheaders");
        assertEquals("application/atom+xml;charset=utf-8", h.getValue("Content-Type"));
        assertEquals("3.0;", h.getValue("DataServiceVersion"));
        assertEquals("Acme Gateway", h.getValue("X-Powered-By"));
        String element = "  <element m:type=\"Shop.OrdersOutput\">\r\n";
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Orders xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\""
                + META3 + "\" >\r\n" + element + "    <id>1</id>\r\n    <name>a &lt;b&gt; &amp; c</name>\r\n  </element>\r\n"
                + element + "    <id>2</id>\r\n    <name m:null=\"true\"/>\r\n  </element>\r\n</Orders>\r\n", text());
    }

    @Test
    public void versionFromSettingsAndHeadersAndDefaults() throws Exception {
        String[][] cases = {{}, {"OData-Version", "2.0;"}, {"OData-MaxVersion", "3.0;", "DataServiceVersion", "1.0"},
            {"DataServiceVersion", "1.0;NetFx"}, {"MaxDataServiceVersion", "x"}};
        String[] expected = {"4.0", "2.0", "3.0", "3.0", "1.0"};
        for (int i = 0; i < cases.length; i++) {
            ODataRequest req = request(cases[i]);
            req.getAttributes().putValue("odata:defaultversion", i == 4 ? "1.5" : "4");
            AtomXmlWriter w = new AtomXmlWriter();
            w.write(req);
            assertEquals(expected[i], w.versionString);
            assertEquals("", w.title);
            assertEquals("AcmeDB", w.containerName);
            String header = i == 0 ? "OData-Version" : "DataServiceVersion";
            assertEquals(expected[i] + ";", req.getItem("_httpheaders").getValue(header));
        }
    }

    @Test
    public void errorsAsXmlWithStatus() throws Exception {
        HttpCallContext http = new HttpCallContext();
        ContextProvider.setCurrent(http);
        try {
            ODataRequest req = request();
            req.getAttributes().putValue("error:statusCode", "404");
            req.respond(script("<api:set attr=\"x\" value=\"[y | nosuch]\"/>"), new AtomXmlWriter());
            assertEquals(404, http.getResponse().getStatus());
            assertEquals("application/xml", req.getItem("_httpheaders").getValue("Content-Type"));
            assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<error xmlns=\"http://docs.oasis-open.org/odata/ns/metadata\">\r\n"
                    + "<code>rsb:format</code>\r\n<message>Unknown formatter nosuch.</message>\r\n</error>", text());
            http.getResponse().setStatus(200);
            body.reset();
            new AtomXmlWriter().writeError(request(), new PrefixedException("a<b", "x & y"));
            assertEquals(400, http.getResponse().getStatus());
            assertTrue(text(), text().endsWith("<code>a&lt;b</code>\r\n<message>x &amp; y</message>\r\n</error>"));
        } finally {
            ContextProvider.setCurrent(null);
        }
    }

    @Test
    public void errorsAsJsonV4AndV3() throws Exception {
        PrefixedException pe = new PrefixedException("src\"1", "say \"hi\"\n");
        new JsonWriter().writeError(request(), pe);
        assertEquals("{\r\n\"error\": {\r\n\"code\": \"src\\\"1\", \"message\": \"say \\\"hi\\\"\\n\"\r\n}\r\n}", text());
        body.reset();
        ODataRequest req = request("DataServiceVersion", "3.0");
        JsonWriter w = new JsonWriter();
        w.resolveVersion(req);
        w.writeError(req, pe);
        assertEquals("{\r\n\"odata.error\": {\r\n\"code\": \"src\\\"1\", \"message\": {\r\n\"lang\": \"en-US\", "
                + "\"value\": \"say \\\"hi\\\"\\n\"\r\n}\r\n}\r\n}", text());
    }

    @Test
    public void dateValuesPerVersion() {
        String value = "2024-06-30T12:00:00";
        assertEquals("\\/Date(1719748800000)\\/", ODataResponseWriter.formatDateTime(value, "datetime", 2.0, null));
        assertEquals("2024-06-30T12:00:00.0000+00:00",
                ODataResponseWriter.formatDateTime(value, "datetime", 3.0, "yyyy-MM-dd'T'HH:mm:ss.ffffzzz"));
        assertEquals("2024-06-30", ODataResponseWriter.formatDateTime(value, "date", 4.0, "dd/MM/yyyy HH:mm"));
    }
}

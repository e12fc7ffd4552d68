package JalvaNix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class ScriptEngineTest {
    static final String NS = " xmlns:api=\"http://apiscript.com/ns?v1\"";

    /** Pushes `count` rows (n, op) from its input; fails when asked to. */
    public static class EchoOp implements SchemaSource {
        public String getDescription() {
            return "echo";
        }

        public void execute(RequestContext ctx) throws PrefixedException {
            int count = StringUtil.toInt(ctx.getValue("count"), 1);
            for (int i = 1; i <= count; i++) {
                ctx.put("n", "" + i);
                ctx.put("op", ctx.getValue("operationname") + ctx.getValue("mode") + ctx.getValue("name"));
                ctx.commitColumn();
            }
            if (ctx.getValue("fail") != null) {
                throw new PrefixedException("echo:fail", "failed on purpose");
            }
        }
    }

    /** Runs EchoOp through the context and pushes its rows again, marked. */
    public static class OuterOp implements SchemaSource {
        public String getDescription() {
            return "outer";
        }

        public void execute(RequestContext ctx) throws PrefixedException {
            for (ColumnDescriptor row : ctx.execute(new EchoOp(), ctx.getDescriptor())) {
                ctx.put("inner", row.getValue("n"));
                ctx.commitColumn();
            }
        }
    }

    static {
        CapabilityRegistry.registeredClasses.put("RSSBUS.TESTOPS.ECHO", EchoOp.class);
        CapabilityRegistry.registeredClasses.put("RSSBUS.TESTOPS.OUTER", OuterOp.class);
    }

    static ODataRequest request(List<AttributeItem> out) {
        return new ODataRequest(null, null, null, null, (r, item) -> out.add(AttributeItem.copy(item, true)), 0);
    }

    static CompiledScript compile(String body, File dir) throws PrefixedException {
        CompiledScript script = new CompiledScript("test.rsb", dir == null ? null : dir.getPath(),
                "<api:script" + NS + ">" + body + "</api:script>");
        script.compile();
        return script;
    }

    static List<AttributeItem> run(String body, File dir, String... input) throws PrefixedException {
        List<AttributeItem> out = new ArrayList<AttributeItem>();
        ODataRequest req = request(out);
        for (int i = 0; i < input.length; i += 2) {
            req.getItem("_input").putValue(input[i], input[i + 1]);
        }
        compile(body, dir).execute(req);
        return out;
    }

    @Test
    public void scriptCompilesToTreeAndRunsTagByTag() throws Exception {
        CompiledScript script = compile("\n<api:set attr=\"greeting\" value=\"Hello [name]!\"/>"
                + "\n<api:set item=\"other\" attr=\"x\" value=\"[greeting] \\[[_input.name]\\]\"/>"
                + "\n<api:push item=\"other\"/><api:push/>", null);
        PathNode root = script.getRootNode();
        assertEquals("api:script", root.getName());
        assertEquals(4, root.getChildCount());
        assertTrue(root.getChild(1).userData instanceof SetTag);
        assertEquals(3, root.getChild(1).ordinal);
        CompiledScript valued = compile("<api:set attr=\"a\" value=\"x\"/><api:set attr=\"b\" value=\"\"/>", null);
        PathNode empty = valued.getRootNode().selectPath(new java.util.StringTokenizer("*[@value=\"\"]", "/"), false);
        assertTrue(empty.hasAttribute("attr", "b"));

        List<AttributeItem> out = new ArrayList<AttributeItem>();
        ODataRequest req = request(out);
        req.getItem("_input").putValue("name", "World");
        script.execute(req);
        assertEquals(2, out.size());
        assertEquals("Hello World! [World]", out.get(0).getValue("x"));
        assertEquals("Hello World!", out.get(1).getValue("greeting"));
    }

    @Test
    public void errorsCarryTagAndLine() throws Exception {
        try {
            run("\n\n<api:push item=\"missing\"/>", null);
            fail();
        } catch (PrefixedException e) {
            assertEquals("api:push", e.getSource());
            assertTrue(e.getFullMessage(), e.getFullMessage().endsWith("(line 3)"));
        }
        try {
            compile("\n<api:set attr=\"a\" bogus=\"1\"/>", null);
            fail("an unknown attribute is refused");
        } catch (TagException e) {
            assertEquals("api:set", e.getSource());
            assertEquals("Unknown attribute bogus.", e.getMessage());
            assertTrue(e.getFullMessage().endsWith("(line 2)"));
        }
        try {
            compile("<api:set attr=\"a\">", null);
            fail();
        } catch (PrefixedException e) {
            assertEquals("rsb:script", e.getSource());
        }
    }

    @Test
    public void pushAndCallRunRegisteredOperations() throws Exception {
        assertTrue(ODataRequest.findOperation("couchbaseadoExecuteRequest") instanceof QueryExecutor);
        List<AttributeItem> out = run("<api:set attr=\"count\" value=\"2\"/><api:push op=\"testEcho\"/>"
                + "<api:call op=\"testEcho\" out=\"row\"><api:set attr=\"seen\" value=\"[row.n]\"/><api:push/></api:call>",
                null, "name", "N");
        assertEquals(4, out.size());
        assertEquals("2", out.get(1).getValue("n"));
        assertEquals("nullnullN", out.get(0).getValue("op"));
        assertEquals("2", out.get(3).getValue("seen"));

        out = run("<api:push op=\"testOuter\" input=\"_input\"/>", null, "count", "2");
        assertEquals("2", out.get(1).getValue("inner"));

        Class saved = CapabilityRegistry.registeredClasses.get("RSSBUS.COUCHBASEADOOPS.EXECUTEOPERATION");
        Class savedTable = CapabilityRegistry.registeredClasses.get("RSSBUS.COUCHBASEADOOPS.CREATETABLE");
        CapabilityRegistry.registeredClasses.put("RSSBUS.COUCHBASEADOOPS.EXECUTEOPERATION", EchoOp.class);
        CapabilityRegistry.registeredClasses.put("RSSBUS.COUCHBASEADOOPS.CREATETABLE", EchoOp.class);
        try {
            ProcedureLoader loader = new ProcedureLoader(null, null);
            Hashtable<String, Object> params = new Hashtable<String, Object>();
            params.put("name", "b 1&");
            ProcedureOutput output = new ProcedureOutput();
            loader.run(loader.compile(CallBuilder.build("createbucket", params), output), loader.load("createbucket.rsb", 2));
            assertEquals("CreateBucketnullb 1&", output.getRows().get(0).getValue("op"));

            out = new ArrayList<AttributeItem>();
            ODataRequest req = request(out);
            req.getData().putValue("data:httpmethod", "post");
            req.invokeByName("SYS_TABLES.RSD", null, null, null, null);
            assertEquals("nullstatementnull", out.get(0).getValue("op"));
        } finally {
            CapabilityRegistry.registeredClasses.put("RSSBUS.COUCHBASEADOOPS.EXECUTEOPERATION", saved);
            CapabilityRegistry.registeredClasses.put("RSSBUS.COUCHBASEADOOPS.CREATETABLE", savedTable);
        }
    }

    @Test
    public void infoGivesInputsAndOutputs() throws Exception {
        List<AttributeItem> out = new ArrayList<AttributeItem>();
        ODataRequest req = request(out);
        req.state.mode = "info";
        req.invokeByName("MANAGEINDICES.RSB", null, null, null, null);
        assertEquals("ManageIndices", out.get(0).getValue("title"));
        assertEquals("input", out.get(1).getValue("kind"));
        assertEquals("BucketName", out.get(1).getValue("name"));
        assertEquals("true", out.get(1).getValue("required"));
        AttributeItem last = out.get(out.size() - 1);
        assertEquals("output", last.getValue("kind"));
        assertEquals("Success", last.getValue("name"));

        List<AttributeItem> rows = run("<api:info><input name=\"IsPrimary\" default=\"true\"/>"
                + "<attr name=\"Id\" xs:type=\"int\"/></api:info><api:push/>", null);
        assertEquals("true", rows.get(0).getValue("IsPrimary"));
    }

    @Test
    public void unknownOperationFails() throws Exception {
        ProcedureLoader loader = new ProcedureLoader(null, null);
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("productkey", "K");
        try {
            loader.run(loader.compile(CallBuilder.build("sys_activatelicense", params), new ProcedureOutput()),
                    loader.load("sys_activatelicense.rsb", 2));
            fail("the licence operation is not registered");
        } catch (PrefixedException e) {
            assertEquals("The operation 'coreInstallLicense' is not registered.", e.getMessage());
        }
        assertNull(ODataRequest.findOperation("coreInstallLicense"));
        assertNull(loader.load("nothing.rsb", 2));
    }

    @Test
    public void includeRunsAnotherScriptAndGuardsItsDepth() throws Exception {
        File dir = Files.createTempDirectory("p5inc").toFile();
        File inc = new File(dir, "inc.rsb");
        String text = "<api:script" + NS + "><api:set attr=\"inc\" value=\"yes [name]\"/></api:script>";
        Files.write(inc.toPath(), text.getBytes("UTF-8"));
        List<AttributeItem> out = run("<api:include file=\"inc.rsb\"/><api:push/>", dir, "name", "N");
        assertEquals("yes N", out.get(0).getValue("inc"));

        CompiledScript script = compile("<api:include file=\"" + inc.getPath() + "\"/>", dir);
        IncludeTag include = (IncludeTag) script.getRootNode().getChild(0).userData;
        script.execute(request(out));
        assertEquals(text, include.getContent());
        script = compile("<api:include file=\"inc.rsb\" language=\"js\"/>", dir);
        script.execute(request(out));
        assertEquals(1, out.size());
        script = compile("<api:include file=\"inc.rsb\" resolvelocal=\"true\"/>", dir);
        assertEquals("api:script", ((PathNode) script.getRootNode().userData).getName());

        Files.write(new File(dir, "self.rsb").toPath(),
                ("<api:script" + NS + "><api:include file=\"self.rsb\"/></api:script>").getBytes("UTF-8"));
        try {
            run("<api:include file=\"self.rsb\"/>", dir);
            fail("a circular include is stopped");
        } catch (TagException e) {
            assertEquals("Unable to include file because scripts circular references.", e.getMessage());
        }
    }

    @Test
    public void inputTagCollectsPushedRowsIntoTheTempTable() throws Exception {
        File dir = Files.createTempDirectory("p5in").toFile();
        File file = new File(dir, "rows.rsb");
        Files.write(file.toPath(), ("<api:script" + NS + "><api:info><attr name=\"n\"/></api:info>"
                + "<api:set attr=\"count\" value=\"2\"/><api:push op=\"testEcho\"/></api:script>").getBytes("UTF-8"));
        List<AttributeItem> out = new ArrayList<AttributeItem>();
        ODataRequest req = request(out);
        InputTag input = new InputTag(req, file.getPath());
        TempTable table = input.script.getRootNode().getTempTable();
        table.active = true;
        input.run(req, true);
        assertEquals(2, out.size());
        assertEquals(3, table.getRows().size());
        assertEquals("string", table.getRows().get(0).getValue("n"));
        assertEquals("2", table.getRows().get(2).getValue("n"));
        assertSame(out.get(0).getClass(), AttributeItem.class);

        RequestParameters info = new RequestParameters();
        info.put("@info", "");
        out.clear();
        req = new ODataRequest(null, info, null, null, (r, item) -> out.add(AttributeItem.copy(item, true)), 0);
        new InputTag(req, file.getPath()).run(req, true);
        assertEquals("attr", out.get(1).getValue("kind"));
        assertEquals(2, out.size());
    }

    @Test
    public void conditionalTags() throws Exception {
        String script = "<api:exist attr=\"name\"><api:set attr=\"r\" value=\"has\"/><api:else>"
                + "<api:set attr=\"r\" value=\"none\"/></api:else></api:exist>"
                + "<api:notexist attr=\"gone\"><api:set attr=\"g\" value=\"ok\"/></api:notexist>"
                + "<api:exist item=\"_input\" attr=\"empty\" action=\"exist\"><api:set attr=\"e\" value=\"1\"/></api:exist>"
                + "<api:choose value=\"[kind]\"><api:case value=\"a\"><api:set attr=\"c\" value=\"exact\"/></api:case>"
                + "<api:case value=\"b*\" match=\"glob\"><api:set attr=\"c\" value=\"glob\"/></api:case>"
                + "<api:case value=\"^x?c\\d$\" match=\"regex\"><api:set attr=\"c\" value=\"regex\"/></api:case>"
                + "<api:else><api:set attr=\"c\" value=\"other\"/></api:else></api:choose><api:push/>";
        AttributeItem row = run(script, null, "name", "x", "kind", "a", "empty", "").get(0);
        assertEquals("has", row.getValue("r"));
        assertEquals("ok", row.getValue("g"));
        assertEquals("1", row.getValue("e"));
        assertEquals("exact", row.getValue("c"));
        row = run(script, null, "kind", "bee").get(0);
        assertEquals("none", row.getValue("r"));
        assertNull(row.getValue("e"));
        assertEquals("glob", row.getValue("c"));
        assertEquals("regex", run(script, null, "kind", "xc7").get(0).getValue("c"));
        assertEquals("other", run(script, null, "kind", "A").get(0).getValue("c"));
        try {
            compile("<api:set attr=\"x\"><api:else/></api:set>", null);
            fail();
        } catch (TagException e) {
            assertEquals("api:else can not be used here.", e.getMessage());
        }
    }

    @Test
    public void firstCatchMapAndKeywordTags() throws Exception {
        List<AttributeItem> out = run("<api:set attr=\"count\" value=\"2\"/><api:call op=\"testEcho\">"
                + "<api:first xmlns:x=\"urn:x\"><api:set attr=\"first\" value=\"[n]\"/></api:first><api:push/></api:call>", null);
        assertEquals("1", out.get(0).getValue("first"));
        assertNull(out.get(1).getValue("first"));
        try {
            compile("<api:call op=\"testEcho\"><api:first foo=\"1\"/></api:call>", null);
            fail();
        } catch (TagException e) {
            assertEquals("api:first should not have any attributes.", e.getMessage());
        }

        CompiledScript catching = compile("<api:call op=\"testEcho\"><api:catch code=\"echo:*\"><api:push/></api:catch></api:call>", null);
        for (String failure : new String[] { "y", "y", null }) {
            out.clear();
            ODataRequest req = request(out);
            req.getItem("_input").putValue("fail", failure);
            catching.execute(req);
            assertEquals(failure == null ? 0 : 1, out.size());
            if (failure != null) {
                assertEquals("echo:fail", out.get(0).getValue("_code"));
                assertEquals("failed on purpose", out.get(0).getValue("_message"));
                assertNotNull(req.findItem("_error"));
            }
        }
        try {
            run("<api:call op=\"testEcho\"><api:catch code=\"other\"><api:push/></api:catch></api:call>", null, "fail", "y");
            fail("the catch does not match");
        } catch (PrefixedException e) {
            assertEquals("echo:fail", e.getSource());
        }
        assertEquals("x", run("<api:call op=\"testEcho\"><api:catch><api:set attr=\"z\" value=\"x\"/><api:push/></api:catch></api:call>",
                null, "fail", "y").get(0).getValue("z"));

        out = run("<api:set item=\"src\" attr=\"a#\" value=\"1\"/><api:set item=\"src\" attr=\"a#\" value=\"2\"/>"
                + "<api:set item=\"src\" attr=\"ns:b\" value=\"3\"/><api:map from=\"src\" to=\"dst\" map=\"x=a\"/>"
                + "<api:map from=\"src\" to=\"dst\" map=\"y:*=ns:*\"/><api:push item=\"dst\"/>"
                + "<alias k=\"[name]-k\" plain=\"v\"/>", null, "name", "N");
        assertEquals("2", out.get(0).getValue("x#2"));
        assertEquals("3", out.get(0).getValue("y:b"));
        assertEquals("N-k", out.get(1).getValue("k"));
        assertEquals("v", out.get(1).getValue("plain"));
        assertEquals("N", out.get(1).getValue("name"));
    }
}

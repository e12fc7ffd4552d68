package JalvaNix;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EnginePartsTest {
    static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void includeResolvesTheDelegateLazily() throws Exception {
        ODataRequest req = new ODataRequest(null, null, null, null, null, 0);
        DelegatingResource r = new DelegatingResource("lib/../tables/sys_extensionColumns.rsd", "/srv/app");
        assertFalse(r.isResolved());
        r.resolve(req);
        assertTrue(r.isResolved());
        assertEquals("/srv/app/tables", r.getFrame().getDirectory());
        assertEquals("/srv/app/tables/sys_extensionColumns.rsd", r.getFrame().getPath());
        r.handle(req);
        assertEquals("string", req.getColumns().getValue("NextPageToken"));
        assertTrue(req.scope.frames.isEmpty());
        try {
            new DelegatingResource("x/none.rsb", "").resolve(req);
            fail();
        } catch (PrefixedException e) {
            assertEquals("The resource none.rsb was not found.", e.getMessage());
        }
    }

    @Test
    public void streamSourceOffersStringsOrBytes() throws Exception {
        assertEquals("plain", read(new StreamSource("plain", "", "").openStream()));
        assertEquals("<!DOCTYPE a []><a>é</a>", read(new StreamSource("ignored", "<!DOCTYPE a []>", "<a>é</a>").openStream()));
        assertEquals("", read(new StreamSource().openStream()));
        byte[] bytes = {1, 2, (byte) 0xff};
        assertArrayEquals(bytes, new StreamSource(true, new ByteContent(bytes)).openStream().readAllBytes());
    }

    @Test
    public void richTemplateRefused() {
        try {
            new UnsupportedRichTemplate("<p/>", "t");
            fail();
        } catch (PrefixedException e) {
            assertEquals("rsb:rich_template", e.getSource());
            assertEquals("Not supported in this edition.", e.getMessage());
        }
    }

    @Test
    public void allowRuleAndLargeFetch() {
        AlwaysAllowRule rule = new AlwaysAllowRule("all");
        assertEquals(AccessDecision.YES, rule.evaluate(new AccessContext()));
        assertSame(rule, rule.clone());
        assertEquals(160, new LargeFetchSettings().getFetchSize());
    }
}

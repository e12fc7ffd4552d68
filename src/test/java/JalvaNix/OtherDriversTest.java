package JalvaNix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import javax.tools.ToolProvider;
import org.junit.Test;

public class OtherDriversTest {

    @Test
    public void cdsAndDynamicsDriversRecogniseTheirUrlsAndInitialize() throws Exception {
        assertTrue(CdsDriver.isCdsUrl("cds"));
        assertTrue(CdsDriver.isCdsUrl("cdata.jdbc.cds.CDSDriver"));
        assertFalse(CdsDriver.isCdsUrl("jdbc:cds:User=x"));
        assertFalse(CdsDriver.isCdsUrl(null));
        assertTrue(Dynamics365Driver.isDynamics365Url("DYNAMICS365"));
        assertTrue(Dynamics365Driver.isDynamics365Url("cdata.jdbc.dynamics365.Dynamics365Driver"));
        assertFalse(Dynamics365Driver.isDynamics365Url("CDS"));

        CdsDriver cds = new CdsDriver(null);
        cds.initialize(true);
        assertTrue(cds.settings.cdsEnabled);
        assertFalse(cds.settings.enabled);
        assertEquals("CDS", cds.getDriverName());
        assertEquals("CDS", cds.getProviderName());

        Dynamics365Driver dynamics = new Dynamics365Driver(new DriverConfig());
        dynamics.initialize(false);
        assertTrue(dynamics.settings.enabled);
        assertFalse(dynamics.settings.cdsEnabled);
        assertEquals("Dynamics365", dynamics.getProviderName());
    }

    // a plug-in folder whose JalvaNix.Resource differs from the driver's own
    static File plugin(String text) throws Exception {
        File dir = Files.createTempDirectory("plugin").toFile();
        File source = new File(dir, "Resource.java");
        Files.write(source.toPath(), ("package JalvaNix; public class Resource { public String toString() { return \"" + text
                + "\"; } }").getBytes("UTF-8"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
        return dir;
    }

    @Test
    public void oneCachedChildFirstLoaderPerPath() throws Exception {
        File dir = plugin("plug-in");
        DynamicClassLoader loader = DynamicClassLoader.getLoader(dir.getPath());
        assertTrue(loader instanceof IsolatedClassLoader);
        assertSame(loader, DynamicClassLoader.getLoader(dir.getPath()));
        assertEquals(1, loader.getURLs().length);
        assertEquals("plug-in", loader.loadClass("JalvaNix.Resource").getDeclaredConstructor().newInstance().toString());
        assertSame(String.class, loader.loadClass("java.lang.String"));
        assertSame(Session.class, loader.loadClass("JalvaNix.Session"));

        DynamicClassLoader other = DynamicClassLoader.getLoader(plugin("other").getPath());
        assertNotSame(loader, other);
        assertEquals("other", other.loadClass("JalvaNix.Resource").getDeclaredConstructor().newInstance().toString());
    }
}

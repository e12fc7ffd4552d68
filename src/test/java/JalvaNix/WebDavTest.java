package JalvaNix;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** DavResource and DavFacade against Apache's mod_dav, started here on a loopback port over a temporary folder. */
public class WebDavTest {
    static Process apache;
    static String base;
    final List<String> events = new ArrayList<String>();

    @BeforeClass
    public static void startApache() throws Exception {
        Path dir = Files.createTempDirectory("webdav");
        for (String folder : new String[] {"dav/list/sub", "dav/locks/one", "dav/private"}) {
            Files.createDirectories(dir.resolve(folder));
        }
        for (String file : new String[] {"dav/a.txt", "dav/list/a.txt", "dav/locks/two.txt"}) {
            Files.write(dir.resolve(file), "hello".getBytes());
        }
        for (Path p : (Iterable<Path>) Files.walk(dir)::iterator) {
            p.toFile().setWritable(true, false);
            p.toFile().setReadable(true, false);
            p.toFile().setExecutable(true, false);
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String mods = "/usr/lib/apache2/modules/";
        Files.write(dir.resolve("httpd.conf"), String.join("\n", "ServerRoot " + dir, "DefaultRuntimeDir " + dir,
                "Listen 127.0.0.1:" + port, "ServerName 127.0.0.1", "PidFile " + dir + "/httpd.pid", "ErrorLog " + dir + "/error.log",
                "Mutex file:" + dir, "LoadModule mpm_event_module " + mods + "mod_mpm_event.so",
                "LoadModule authz_core_module " + mods + "mod_authz_core.so", "LoadModule dav_module " + mods + "mod_dav.so",
                "LoadModule dav_fs_module " + mods + "mod_dav_fs.so", "User www-data", "Group www-data", "DavLockDB " + dir + "/davlock",
                "DocumentRoot " + dir + "/dav", "<Directory " + dir + "/dav>", "Dav On", "Require all granted", "</Directory>",
                "LoadModule authn_core_module " + mods + "mod_authn_core.so", "LoadModule authn_file_module " + mods + "mod_authn_file.so",
                "LoadModule auth_digest_module " + mods + "mod_auth_digest.so", "LoadModule authz_user_module " + mods + "mod_authz_user.so",
                "<Directory " + dir + "/dav/private>", "AuthType Digest", "AuthName dav", "AuthUserFile " + dir + "/digest.users",
                "Require valid-user", "</Directory>", "").getBytes());
        Files.write(dir.resolve("digest.users"), ("bob:dav:" + CmsUtil.toHex(java.security.MessageDigest.getInstance("MD5")
                .digest("bob:dav:secret".getBytes())) + "\n").getBytes());
        dir.resolve("digest.users").toFile().setReadable(true, false);
        apache = new ProcessBuilder("/usr/sbin/apache2", "-f", dir + "/httpd.conf", "-DFOREGROUND").redirectErrorStream(true)
                .redirectOutput(dir.resolve("apache.out").toFile()).start();
        base = "http://127.0.0.1:" + port;
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue("apache did not start: " + Files.readString(dir.resolve("apache.out")), i < 100 && apache.isAlive());
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopApache() throws Exception {
        apache.destroy();
        apache.waitFor();
    }

    DavListener recorder() {
        return (DavListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DavListener.class}, (proxy, method, args) -> {
            events.add(method.getName() + Arrays.deepToString(args));
            return null;
        });
    }

    String config(DavResource dav, String name) {
        return dav.config(new ConfigSetting(name, true, null));
    }

    void set(DavResource dav, String name, String value) {
        dav.config(new ConfigSetting(name, false, value));
    }

    DavProperty property(DavResource dav, String name) {
        for (int i = 0; i < dav.getPropertyCount(); i++) {
            if (dav.getProperty(i).getName().equals(name)) {
                return dav.getProperty(i);
            }
        }
        return null;
    }

    boolean fired(String prefix) {
        return events.stream().anyMatch(e -> e.toLowerCase().startsWith(prefix.toLowerCase()));
    }

    @Test
    public void listingParsesResourcesPropertiesAndFiresEvents() {
        DavResource dav = new DavResource(recorder(), null);
        dav.setDepth(1);
        dav.findProperties(base + "/list/");
        assertEquals(3, dav.getResourceCount());
        assertTrue(fired("fireDirList[a.txt, ") && fired("fireDirList[sub, ") && fired("fireDirList[list, "));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("fireDirList[a.txt, ") && e.contains(", 5, , /list/a.txt]")));
        int dirs = 0;
        for (int i = 0; i < 3; i++) {
            dirs += Boolean.parseBoolean(config(dav, "IsDir[" + i + "]")) ? 1 : 0;
        }
        assertEquals(2, dirs);
        assertEquals("5", property(dav, "getcontentlength").getValue());
        assertEquals("HTTP/1.1 200 OK", property(dav, "getcontentlength").getStatus());
        assertEquals("DAV:", property(dav, "getcontentlength").getNamespace());
        for (String event : new String[] {"fireConnected[0, ", "fireStatus[HTTP/1.1, 207, ", "fireHeader[Content-Type, text/xml",
                "fireStartTransfer[1]", "fireTransfer[1, ", "fireEndTransfer[1]", "fireDisconnected[0, "}) {
            assertTrue(event, fired(event));
        }
        String last = events.stream().filter(e -> e.startsWith("fireDirList")).reduce((a, b) -> b).get();
        assertTrue(last.contains(", " + config(dav, "DirListContentLength") + ", "));

        set(dav, "MaxResources", "1");
        dav.findProperties(base + "/list/");
        assertEquals("1", config(dav, "MaxResources"));
        assertEquals(1, dav.getResourceCount());
        try {
            config(dav, "IsDir[1]");
            fail();
        } catch (CmsException e) {
            assertEquals(202, e.getCode());
        }
    }

    @Test
    public void namedPropertiesAndXPathKeywords() {
        DavResource dav = new DavResource(null, null);
        set(dav, "QueryPropertyNames", "getcontentlength, displayname");
        assertEquals("getcontentlength,displayname", config(dav, "QueryPropertyNames"));
        dav.findProperties(base + "/a.txt");
        assertEquals(1, dav.getResourceCount());
        assertEquals(2, dav.getPropertyCount());
        assertEquals("5", property(dav, "getcontentlength").getValue());
        assertTrue(property(dav, "displayname").getStatus().contains(" 404 "));

        set(dav, "XPath", "/multistatus/response/href");
        assertEquals("/a.txt", config(dav, "XText"));
        assertEquals("href", config(dav, "XElement"));
        assertEquals("response", config(dav, "XParent"));
        set(dav, "XPath", "..");
        assertEquals("/multistatus/response", config(dav, "XPath"));
        assertEquals("3", config(dav, "XChildCount"));
        assertEquals("propstat", config(dav, "XChildName[2]"));
        assertEquals("/a.txt", config(dav, "XChildXText[0]"));
        assertEquals("", config(dav, "XChildName[3]"));
        set(dav, "XPath", "propstat[2]/status");
        assertEquals("/multistatus/response/propstat[2]/status", config(dav, "XPath"));
        assertTrue(config(dav, "XSubTree").matches("<D:status[^>]*>HTTP/1.1 404 Not Found</D:status>"));
        try {
            set(dav, "XPath", "/multistatus/response[2]");
            fail();
        } catch (CmsException e) {
            assertEquals(203, e.getCode());
        }
    }

    @Test
    public void lockSendsScopeTypeDepthAndTimeout() {
        DavResource dav = new DavResource(null, null);
        dav.setLockScope("shared");
        dav.setTimeout(120);
        dav.setDepth(1);
        dav.lockResource(base + "/locks/one/");
        set(dav, "XPath", "/prop/lockdiscovery/activelock/timeout");
        assertEquals("Second-120", config(dav, "XText"));
        set(dav, "XPath", "../lockscope");
        assertEquals("shared", config(dav, "XChildName[0]"));
        set(dav, "XPath", "../depth");
        assertEquals("infinity", config(dav, "XText"));

        DavResource other = new DavResource(null, null);
        other.setTimeout(-1);
        other.lockResource(base + "/locks/two.txt");
        set(other, "XPath", "/prop/lockdiscovery/activelock/timeout");
        assertEquals("Infinite", config(other, "XText"));
        set(other, "XPath", "../lockscope");
        assertEquals("exclusive", config(other, "XChildName[0]"));
        set(other, "XPath", "../locktype");
        assertEquals("write", config(other, "XChildName[0]"));
        set(other, "XPath", "../depth");
        assertEquals("0", config(other, "XText"));
    }

    @Test
    public void patchSetsAndRemovesProperties() {
        DavResource dav = new DavResource(null, null);
        dav.setPropertyCount(1);
        DavProperty color = dav.getProperty(0);
        color.setName("color");
        color.setNamespace("urn:p14");
        color.setValue("blue & green");
        color.setOperation(1);
        dav.patchProperties(base + "/a.txt");
        dav.findProperties(base + "/a.txt");
        assertEquals("blue & green", property(dav, "color").getValue());
        assertEquals("urn:p14", property(dav, "color").getNamespace());

        dav.setPropertyCount(0);
        dav.setPropertyCount(1);
        dav.getProperty(0).setName("color");
        dav.getProperty(0).setNamespace("urn:p14");
        dav.getProperty(0).setOperation(2);
        dav.patchProperties(base + "/a.txt");
        dav.findProperties(base + "/a.txt");
        assertNull(property(dav, "color"));
        try {
            dav.getProperty(dav.getPropertyCount());
            fail();
        } catch (CmsException e) {
            assertEquals(202, e.getCode());
        }
    }

    @Test
    public void errorAnswerIsNotParsed() {
        DavResource dav = new DavResource(recorder(), null);
        try {
            dav.findProperties(base + "/missing/");
            fail();
        } catch (CmsException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
        assertEquals(0, dav.getResourceCount());
        assertTrue(fired("fireStatus[HTTP/1.1, 404"));
    }

    @Test
    public void digestChallengeAnsweredWithTheCredentials() {
        DavResource dav = new DavResource(null, null);
        dav.setAuthType(4);
        dav.setUsername("bob");
        dav.setPassword("secret");
        dav.findProperties(base + "/private/");
        assertEquals(1, dav.getResourceCount());
        dav.setPassword("wrong");
        try {
            dav.findProperties(base + "/private/");
            fail();
        } catch (CmsException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("401"));
        }
    }

    @Test
    public void answerNamingAnExternalDtdReadWithoutFetchingIt() {
        DavResource dav = new DavResource(null, null);
        new DavResponseParser(dav, null).parse("<!DOCTYPE multistatus SYSTEM \"" + Path.of("no-such.dtd").toUri() + "\">"
                + "<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>/a.txt</D:href><D:propstat><D:prop><D:getcontentlength>5"
                + "</D:getcontentlength></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>");
        assertEquals(1, dav.getResourceCount());
    }

    @Test
    public void facadeFetchesAndPassesEventsOn() {
        List<String> seen = new ArrayList<String>();
        DavFacade facade = new DavFacade(new DavFacadeListener() {
            public void onStatus(int code, String responseLine) {
                seen.add("status " + code + " " + responseLine);
            }

            public void onBytes(byte[] bytes) {
                seen.add("bytes " + new String(bytes));
            }

            public void onEntry(int read, String written, int skipped, String owner, String group, String timeStamp, int numSuccess) {
                seen.add("entry");
            }
        });
        assertEquals("hello", facade.decode(base + "/a.txt"));
        assertEquals(Arrays.asList("status 200 OK", "bytes hello"), seen);
        try {
            facade.decode(base + "/missing.txt");
            fail();
        } catch (ProviderRuntimeException e) {
            assertTrue(e.getMessage().contains("404"));
        }
    }
}

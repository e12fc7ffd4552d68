package JalvaNix;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** WebHdfsConnection against the WebHDFS stand-in in stubs/webhdfs/, started here with user bob:secret. */
public class WebHdfsTest {
    static Process stub;
    static String root;
    static final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

    @BeforeClass
    public static void startStub() throws Exception {
        File folder = Files.createTempDirectory("webhdfs").toFile();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/webhdfs/WebHdfsStub.java", folder.getPath(),
                String.valueOf(port), "bob:secret").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(stub.getInputStream()));
        out.readLine();
        Thread log = new Thread(() -> out.lines().forEach(requests::add));
        log.setDaemon(true);
        log.start();
        root = "http://127.0.0.1:" + port;
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue("WebHDFS stub did not start", i < 300 && stub.isAlive());
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    WebHdfsConnection connect(int mechanism, String user, String password) {
        WebHdfsConnection c = new WebHdfsConnection(null, null);
        c.setBasePath(root + "/");
        c.setAuthMechanism(mechanism);
        c.setUsername(user);
        c.setPassword(password);
        return c;
    }

    String lastRequest() {
        return requests.get(requests.size() - 1);
    }

    String homeDir(WebHdfsConnection c) {
        return c.config(new ConfigSetting("HomeDir", true, null));
    }

    void assertError(int code, String text, Runnable call) {
        try {
            call.run();
            fail();
        } catch (CmsException e) {
            assertEquals(e.getMessage(), code, e.getCode());
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    @Test
    public void homeDirThroughEachAuthMechanism() {
        WebHdfsConnection simple = connect(1, "bob", "secret");
        assertEquals(root + "/webhdfs/v1", simple.getBasePath());
        assertEquals("/user/bob", homeDir(simple));
        assertEquals("GET /webhdfs/v1/?op=GETHOMEDIRECTORY&user.name=bob", lastRequest());
        assertEquals("/user/bob", homeDir(connect(2, "bob", "secret")));
        assertEquals("/user/bob", homeDir(connect(3, "bob", "secret")));
        assertEquals("GET /webhdfs/v1/?op=GETHOMEDIRECTORY", lastRequest());
        assertError(603, "Server Error [SecurityException]: Failed to obtain user group information", () -> homeDir(connect(0, "bob", "secret")));
        assertError(603, "SecurityException", () -> homeDir(connect(3, "bob", "wrong")));
        assertError(603, "SecurityException", () -> homeDir(connect(2, "bob", "wrong")));
        assertError(202, "AuthMechanism", () -> simple.setAuthMechanism(6));
    }

    @Test
    public void remoteExceptionsBecomeErrors600And603() {
        WebHdfsConnection bob = connect(1, "bob", "");
        assertError(600, "Server Error [FileNotFoundException]: File does not exist: /no where", () ->
                bob.send(root + "/webhdfs/v1/no where?op=GETFILESTATUS&a=", 1, new byte[0], 0, false));
        assertEquals("GET /webhdfs/v1/no%20where?user.name=bob&op=GETFILESTATUS&a=", lastRequest());
        assertError(600, "Server Error [IllegalArgumentException]: Invalid value for webhdfs parameter \"op\"", () ->
                bob.send(root + "/webhdfs/v1/x?op=NOSUCHOP", 1, new byte[0], 0, false));
        bob.send(root + "/webhdfs/v1/dir?op=MKDIRS", 2, new byte[0], 0, false);
        assertError(603, "Server Error [AccessControlException]: Permission denied: user=eve", () ->
                connect(1, "eve", "").send(root + "/webhdfs/v1/dir?op=DELETE", 3, new byte[0], 0, false));
    }

    @Test
    public void createPermissionAndRecursiveDeleteAreSettings() {
        WebHdfsConnection c = connect(0, "", "");
        assertEquals("True", c.config(new ConfigSetting("RecursiveDelete", true, null)));
        c.config(new ConfigSetting("RecursiveDelete", false, "false"));
        c.config(new ConfigSetting("CreatePermission", false, "750"));
        assertEquals("False", c.config(new ConfigSetting("RecursiveDelete", true, null)));
        assertEquals("750", c.config(new ConfigSetting("CreatePermission", true, null)));
        assertError(10000, "Unknown configuration setting", () -> c.config(new ConfigSetting("NoSuchSetting", true, null)));
        c.setBasePath(root + "/webhdfs/v1");
        assertEquals(root + "/webhdfs/v1", c.getBasePath());
    }
}

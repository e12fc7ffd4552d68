/*
 * Stands in for a Hadoop NameNode's WebHDFS REST API (/webhdfs/v1), which no package registry here provides.
 * JDK only; run as:  java WebHdfsStub.java <folder> <port> [user:password]
 * Serves GETHOMEDIRECTORY, GETFILESTATUS (GET), MKDIRS (PUT) and DELETE on <folder>, with WebHDFS's JSON
 * answers and its {"RemoteException":{...}} error shapes. Without user:password anyone may call (user.name, else
 * dr.who). With it, a caller needs user.name (simple auth) or HTTP Basic/Digest as that user; otherwise 401
 * SecurityException with a Digest challenge. Only the user named in user:password (default "hdfs") may write.
 * Each request line is printed to standard output.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebHdfsStub {
    static File root;
    static String user, password, owner = "hdfs";
    static final String REALM = "webhdfs", NONCE = UUID.randomUUID().toString();

    public static void main(String[] args) throws Exception {
        root = new File(args[0]).getCanonicalFile();
        if (args.length > 2) {
            user = owner = args[2].substring(0, args[2].indexOf(':'));
            password = args[2].substring(args[2].indexOf(':') + 1);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/webhdfs/v1", WebHdfsStub::handle);
        server.start();
        System.out.println("WebHDFS stub on 127.0.0.1:" + args[1] + " serving " + root);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
        try {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String part : raw == null ? new String[0] : raw.split("&")) {
                int eq = part.indexOf('=');
                q.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
            }
            String path = ex.getRequestURI().getPath().substring("/webhdfs/v1".length());
            path = path.isEmpty() ? "/" : path;
            String caller = caller(ex, q);
            if (caller == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", qop=\"auth\", algorithm=MD5");
                error(ex, 401, "SecurityException", "java.lang.SecurityException", "Failed to obtain user group information: authentication required");
                return;
            }
            File file = new File(root, path);
            String op = String.valueOf(q.get("op")).toUpperCase(), method = ex.getRequestMethod();
            if (op.equals("GETHOMEDIRECTORY") && method.equals("GET")) {
                reply(ex, 200, "{\"Path\":\"/user/" + caller + "\"}");
            } else if (op.equals("GETFILESTATUS") && method.equals("GET")) {
                if (!file.exists()) {
                    error(ex, 404, "FileNotFoundException", "java.io.FileNotFoundException", "File does not exist: " + path);
                } else {
                    reply(ex, 200, "{\"FileStatus\":" + status(file) + "}");
                }
            } else if ((op.equals("MKDIRS") && method.equals("PUT")) || (op.equals("DELETE") && method.equals("DELETE"))) {
                if (!caller.equals(owner)) {
                    error(ex, 403, "AccessControlException", "org.apache.hadoop.security.AccessControlException",
                            "Permission denied: user=" + caller + ", access=WRITE, inode=\"" + path + "\":" + owner + ":supergroup:drwxr-xr-x");
                } else if (op.equals("MKDIRS")) {
                    reply(ex, 200, "{\"boolean\":" + (file.mkdirs() || file.isDirectory()) + "}");
                } else if (file.isDirectory() && file.list().length > 0 && !"true".equals(q.get("recursive"))) {
                    error(ex, 403, "PathIsNotEmptyDirectoryException", "org.apache.hadoop.fs.PathIsNotEmptyDirectoryException", "`" + path + " is non empty': Directory is not empty");
                } else {
                    reply(ex, 200, "{\"boolean\":" + delete(file) + "}");
                }
            } else {
                error(ex, 400, "IllegalArgumentException", "java.lang.IllegalArgumentException",
                        "Invalid value for webhdfs parameter \"op\": " + op + " is not a supported " + method + " operation");
            }
        } catch (Exception e) {
            error(ex, 500, e.getClass().getSimpleName(), e.getClass().getName(), String.valueOf(e.getMessage()));
        }
    }

    // the calling user, or null when credentials are required and missing or wrong
    static String caller(HttpExchange ex, Map<String, String> q) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return q.containsKey("user.name") && !q.get("user.name").isEmpty() ? q.get("user.name") : (user == null ? "dr.who" : null);
        }
        if (auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
            return pair.equals(user + ":" + password) ? user : null;
        }
        Map<String, String> d = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth);
        while (m.find()) {
            d.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String ha1 = md5(user + ":" + REALM + ":" + password), ha2 = md5(ex.getRequestMethod() + ":" + d.get("uri"));
        String expected = md5(ha1 + ":" + NONCE + ":" + d.get("nc") + ":" + d.get("cnonce") + ":" + d.get("qop") + ":" + ha2);
        return auth.startsWith("Digest ") && String.valueOf(user).equals(d.get("username")) && expected.equals(d.get("response")) ? user : null;
    }

    static String status(File f) {
        String[] children = f.list();
        return "{\"accessTime\":0,\"blockSize\":134217728,\"childrenNum\":" + (children == null ? 0 : children.length)
                + ",\"fileId\":" + (f.getAbsolutePath().hashCode() & 0x7fffffff) + ",\"group\":\"supergroup\",\"length\":" + (f.isDirectory() ? 0 : f.length())
                + ",\"modificationTime\":" + f.lastModified() + ",\"owner\":\"" + owner + "\",\"pathSuffix\":\"\",\"permission\":\""
                + (f.isDirectory() ? "755" : "644") + "\",\"replication\":" + (f.isDirectory() ? 0 : 1)
                + ",\"storagePolicy\":0,\"type\":\"" + (f.isDirectory() ? "DIRECTORY" : "FILE") + "\"}";
    }

    static boolean delete(File f) {
        File[] children = f.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        return f.delete();
    }

    static void error(HttpExchange ex, int code, String exception, String className, String message) throws java.io.IOException {
        reply(ex, code, "{\"RemoteException\":{\"exception\":\"" + exception + "\",\"javaClassName\":\"" + className
                + "\",\"message\":\"" + message.replace("\"", "\\\"") + "\"}}");
    }

    static void reply(HttpExchange ex, int code, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

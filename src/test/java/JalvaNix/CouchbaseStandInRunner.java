package JalvaNix;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Starts stubs/couchbase/CouchbaseStandIn.java (the Couchbase stand-in) on a free loopback port for a test class,
 * and calls its REST API to put buckets, scopes and documents in place.
 */
public class CouchbaseStandInRunner {
    public final int port;
    private final Process process;

    public CouchbaseStandInRunner(String version) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/couchbase/CouchbaseStandIn.java", "" + port, version)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (long quit = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try {
                call("GET", "/pools");
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > quit || !process.isAlive()) {
                    stop();
                    throw new IllegalStateException("The Couchbase stand-in did not start", e);
                }
            }
        }
    }

    public void stop() {
        process.destroy();
    }

    /** Sends a request with form fields (name, value, ...) and returns the answer's body; fails on an HTTP error. */
    public String call(String method, String path, String... form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        http.setRequestMethod(method);
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        if (http.getResponseCode() >= 400) {
            throw new IllegalStateException(method + " " + path + ": " + http.getResponseCode());
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public void createBucket(String name) throws Exception {
        call("POST", "/pools/default/buckets", "name", name, "ramQuotaMB", "100", "flushEnabled", "1");
    }

    /** Stores a document in a bucket's default collection. */
    public void putDocument(String bucket, String id, String json) throws Exception {
        call("POST", "/pools/default/buckets/" + bucket + "/docs/" + id, "value", json);
    }

    /** The options a Couchbase operation needs to reach the stand-in. */
    public ColumnDescriptor options(RequestContext context) throws PrefixedException {
        ColumnDescriptor options = context.createProperties();
        options.set("Server", "127.0.0.1");
        for (String name : new String[] { "WebConsolePort", "N1QLPort", "AnalyticsPort" }) {
            options.set(name, "" + port);
        }
        options.set("PeriodsSeparator", ".");
        options.set("ChildSeparator", "_");
        return options;
    }
}

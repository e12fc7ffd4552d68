/*
 * Stands in for Couchbase Server, which no package registry here provides: its cluster management REST API (8091),
 * query service (8093, /query/service), analytics service (8095, /analytics/service) and search service (8094,
 * /api/index), all on one loopback port.
 * JDK only; run as:  java stubs/couchbase/CouchbaseStandIn.java <port> [implementationVersion] [user:password]
 * Documents live in memory per bucket.scope.collection. Statements are parsed and evaluated over them (Engine below):
 * SELECT (projections, META(), USE KEYS, JOIN ON KEYS / ON, UNNEST and UNNEST_POSITION, WHERE, GROUP BY and aggregates, HAVING,
 * ORDER BY, LIMIT/OFFSET), INFER, system:keyspaces and system:indexes, CREATE/DROP [PRIMARY] INDEX and
 * BEGIN/COMMIT/ROLLBACK TRANSACTION (txid, increasing txstmtnum), INSERT/UPSERT (KEY, VALUE[, OPTIONS expiration])
 * VALUES or SELECT, UPDATE (SET with FOR ... END, UNSET), DELETE, all with RETURNING. Answers have Couchbase's shapes (results, status, errors with code and msg,
 * metrics); anything else gets a syntax error. REST: /pools, /pools/default/buckets[/b[/controller/doFlush]],
 * .../b/scopes[/s[/collections[/c]]] and documents at .../b[/scopes/s/collections/c]/docs/<id> (form field value).
 * Search: /api/index/<name> (PUT a definition) and /api/index/<name>/query (POST a match or term query).
 * GET /_standin/lastquery gives the fields of the last query request.
 * POST /_standin/settings scopeDelayMs=n makes new scopes appear in listings only after n ms, bucketDelayMs=n new
 * buckets to the query service only after n ms, dataNodes=n puts n nodes with only the data service (kv) before the
 * node with all of them in /pools/default.
 * With user:password every call needs HTTP Basic as that user (401 otherwise).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Pattern;

public class CouchbaseStandIn {
    static final Object MISSING = new Object();

    static class Bucket {
        String name, type;
        long visibleAt;
        int ramQuotaMB;
        boolean flush;
        Map<String, Scope> scopes = new LinkedHashMap<>();
    }

    static class Scope {
        long visibleAt;
        Map<String, Map<String, Object>> collections = new LinkedHashMap<>();
    }

    static class Index {
        String name, bucket, scope, collection, condition, using;
        boolean primary;
        List<String> keys = new ArrayList<>();
    }

    static class Reply {
        int status;
        String type, body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static class QueryError extends RuntimeException {
        int code;

        QueryError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    final String version, auth;
    final int port;
    Map<String, Bucket> buckets = new TreeMap<>();
    List<Index> indexes = new ArrayList<>();
    final Map<String, Map<String, Bucket>> transactions = new HashMap<>();
    long scopeDelayMs, bucketDelayMs, manifest = 1;
    int dataNodes;
    final Map<String, Long> lastStatement = new HashMap<>();
    final Map<Object, Long> expiry = new IdentityHashMap<>();
    Map<String, Object> lastQuery = obj();
    Map<String, Map<String, Object>> searchIndexes = new TreeMap<>();

    CouchbaseStandIn(int port, String version, String auth) {
        this.port = port;
        this.version = version;
        this.auth = auth;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        CouchbaseStandIn s = new CouchbaseStandIn(port, args.length > 1 ? args[1] : "7.1.0-2556-enterprise",
                args.length > 2 ? args[2] : null);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Couchbase stand-in on 127.0.0.1:" + port + ", version " + s.version);
    }

    void handle(HttpExchange ex) {
        Reply r;
        try {
            Map<String, Object> q = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), q);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            boolean jsonBody = ct != null && ct.contains("json") && !body.isBlank();
            if (jsonBody) {
                q.putAll(map(Json.parse(body)));
            } else {
                form(body, q);
            }
            List<String> p = new ArrayList<>();
            for (String seg : ex.getRequestURI().getRawPath().split("/")) {
                if (!seg.isEmpty()) p.add(URLDecoder.decode(seg, StandardCharsets.UTF_8));
            }
            String given = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && !("Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8))).equals(given)) {
                r = new Reply(401, "application/json", p.size() == 2 && p.get(1).equals("service")
                        ? "{\"errors\":[{\"code\":10000,\"msg\":\"Authentication Failure\"}],\"status\":\"fatal\"}" : "");
            } else {
                synchronized (this) {
                    r = route(ex.getRequestMethod(), p, q, jsonBody);
                }
            }
        } catch (QueryError e) {
            r = new Reply(400, "application/json", Json.write(obj("errors", obj("_", e.getMessage())), false));
        } catch (Exception e) {
            r = new Reply(500, "text/plain", "Internal error: " + e);
        }
        try {
            byte[] b = r.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
        } catch (Exception e) {
            // the client went away
        }
        ex.close();
    }

    static void form(String text, Map<String, Object> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // ---- management REST ----

    Reply route(String m, List<String> p, Map<String, Object> q, boolean jsonBody) {
        String path = String.join("/", p);
        if (p.size() == 2 && p.get(1).equals("service") && (p.get(0).equals("query") || p.get(0).equals("analytics"))) {
            return query(q, jsonBody);
        }
        if (path.equals("pools")) {
            return json(200, obj("isAdminCreds", true, "isEnterprise", true, "implementationVersion", version,
                    "pools", list(obj("name", "default", "uri", "/pools/default"))));
        }
        if (path.equals("pools/default")) {
            List<Object> nodes = new ArrayList<>();
            for (int i = 0; i < dataNodes; i++) {
                nodes.add(obj("hostname", "127.0.0." + (i + 2) + ":" + port, "version", version, "services", list("kv")));
            }
            nodes.add(obj("hostname", "127.0.0.1:" + port, "version", version,
                    "services", list("kv", "n1ql", "index", "cbas")));
            return json(200, obj("name", "default", "buckets", obj("uri", "/pools/default/buckets"), "nodes", nodes));
        }
        if (p.size() >= 3 && p.get(0).equals("api") && p.get(1).equals("index")) {
            return search(m, p.get(2), p.size() == 4 && p.get(3).equals("query"), q);
        }
        if (path.equals("_standin/lastquery")) return json(200, lastQuery);
        if (path.equals("_standin/settings") && m.equals("POST")) {
            scopeDelayMs = Long.parseLong(str(q, "scopeDelayMs", "0"));
            bucketDelayMs = Long.parseLong(str(q, "bucketDelayMs", "0"));
            dataNodes = Integer.parseInt(str(q, "dataNodes", "0"));
            return json(200, obj());
        }
        if (p.size() >= 3 && path.startsWith("pools/default/buckets")) {
            return buckets(m, p.subList(3, p.size()), q);
        }
        return new Reply(404, "text/plain", "Not found.");
    }

    Reply buckets(String m, List<String> rest, Map<String, Object> q) {
        if (rest.isEmpty() && m.equals("GET")) {
            List<Object> out = new ArrayList<>();
            for (Bucket b : buckets.values()) out.add(bucketInfo(b));
            return json(200, out);
        }
        if (rest.isEmpty() && m.equals("POST")) {
            String name = str(q, "name", "");
            int ram = Integer.parseInt(str(q, "ramQuotaMB", str(q, "ramQuota", "0")));
            if (name.isEmpty()) return json(400, obj("errors", obj("name", "Bucket name cannot be empty")));
            if (buckets.containsKey(name)) return json(400, obj("errors", obj("name", "Bucket with given name already exists")));
            if (ram < 100) return json(400, obj("errors", obj("ramQuota", "RAM quota cannot be less than 100 MiB")));
            Bucket b = new Bucket();
            b.name = name;
            b.type = str(q, "bucketType", "membase").replace("couchbase", "membase");
            b.ramQuotaMB = ram;
            b.visibleAt = System.currentTimeMillis() + bucketDelayMs;
            b.flush = str(q, "flushEnabled", "0").equals("1");
            Scope s = new Scope();
            s.collections.put("_default", new TreeMap<>());
            b.scopes.put("_default", s);
            buckets.put(name, b);
            return new Reply(202, "text/plain", "");
        }
        Bucket b = rest.isEmpty() ? null : buckets.get(rest.get(0));
        if (b == null) return new Reply(404, "text/plain", "Requested resource not found.\r\n");
        if (rest.size() == 1 && m.equals("GET")) return json(200, bucketInfo(b));
        if (rest.size() == 1 && m.equals("DELETE")) {
            buckets.remove(b.name);
            indexes.removeIf(i -> i.bucket.equals(b.name));
            return new Reply(200, "text/plain", "");
        }
        if (rest.size() == 3 && rest.get(1).equals("controller") && rest.get(2).equals("doFlush") && m.equals("POST")) {
            if (!b.flush) return json(400, obj("_", "Flush is disabled for the bucket"));
            for (Scope s : b.scopes.values()) for (Map<String, Object> c : s.collections.values()) c.clear();
            return new Reply(200, "text/plain", "");
        }
        if (rest.size() == 3 && rest.get(1).equals("docs")) return docs(m, b.scopes.get("_default").collections.get("_default"), rest.get(2), q);
        if (rest.size() >= 2 && rest.get(1).equals("scopes")) return scopes(m, b, rest.subList(2, rest.size()), q);
        return new Reply(404, "text/plain", "Not found.");
    }

    Map<String, Object> bucketInfo(Bucket b) {
        return obj("name", b.name, "bucketType", b.type, "uuid", Integer.toHexString(b.name.hashCode()),
                "quota", obj("ram", b.ramQuotaMB * 1048576L, "rawRAM", b.ramQuotaMB * 1048576L),
                "controllers", b.flush ? obj("flush", "/pools/default/buckets/" + b.name + "/controller/doFlush") : obj());
    }

    Reply scopes(String m, Bucket b, List<String> rest, Map<String, Object> q) {
        if (rest.isEmpty() && m.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Scope> e : b.scopes.entrySet()) {
                if (e.getValue().visibleAt > System.currentTimeMillis()) continue;
                List<Object> cols = new ArrayList<>();
                for (String c : e.getValue().collections.keySet()) cols.add(obj("name", c, "uid", Integer.toHexString(c.hashCode()), "maxTTL", 0));
                list.add(obj("name", e.getKey(), "uid", Integer.toHexString(e.getKey().hashCode()), "collections", cols));
            }
            return json(200, obj("uid", Long.toHexString(manifest), "scopes", list));
        }
        if (rest.isEmpty() && m.equals("POST")) {
            String name = str(q, "name", "");
            if (b.scopes.containsKey(name)) return json(400, obj("errors", obj("name", "Scope with name \"" + name + "\" already exists")));
            if (!name.matches("[A-Za-z0-9][A-Za-z0-9_%-]{0,250}")) return json(400, obj("errors", obj("name", "Scope name can only contain characters in A-Z, a-z, 0-9 and the following symbols _ - %")));
            Scope s = new Scope();
            s.visibleAt = System.currentTimeMillis() + scopeDelayMs;
            b.scopes.put(name, s);
            return json(200, obj("uid", Long.toHexString(++manifest)));
        }
        Scope s = b.scopes.get(rest.get(0));
        if (s == null) return json(404, obj("errors", obj("_", "Scope with name \"" + rest.get(0) + "\" is not found")));
        if (rest.size() == 1 && m.equals("DELETE")) {
            b.scopes.remove(rest.get(0));
            indexes.removeIf(i -> i.bucket.equals(b.name) && rest.get(0).equals(i.scope));
            return json(200, obj("uid", Long.toHexString(++manifest)));
        }
        if (rest.size() == 2 && rest.get(1).equals("collections") && m.equals("POST")) {
            String name = str(q, "name", "");
            if (s.collections.containsKey(name)) return json(400, obj("errors", obj("name", "Collection with name \"" + name + "\" in scope \"" + rest.get(0) + "\" already exists")));
            s.collections.put(name, new TreeMap<>());
            return json(200, obj("uid", Long.toHexString(++manifest)));
        }
        Map<String, Object> c = rest.size() >= 3 && rest.get(1).equals("collections") ? s.collections.get(rest.get(2)) : null;
        if (c == null) return json(404, obj("errors", obj("_", "Collection with name \"" + (rest.size() >= 3 ? rest.get(2) : "") + "\" is not found")));
        if (rest.size() == 3 && m.equals("DELETE")) {
            s.collections.remove(rest.get(2));
            indexes.removeIf(i -> i.bucket.equals(b.name) && rest.get(0).equals(i.scope) && rest.get(2).equals(i.collection));
            return json(200, obj("uid", Long.toHexString(++manifest)));
        }
        if (rest.size() == 5 && rest.get(3).equals("docs")) return docs(m, c, rest.get(4), q);
        return new Reply(404, "text/plain", "Not found.");
    }

    Reply docs(String m, Map<String, Object> coll, String id, Map<String, Object> q) {
        if (m.equals("POST") || m.equals("PUT")) {
            coll.put(id, Json.parse(str(q, "value", "null")));
            return new Reply(200, "text/plain", "");
        }
        if (!coll.containsKey(id)) return json(404, obj("error", "not_found", "reason", "missing"));
        if (m.equals("DELETE")) {
            coll.remove(id);
            return new Reply(200, "text/plain", "");
        }
        return json(200, obj("meta", obj("id", id), "json", coll.get(id)));
    }

    // ---- search service (FTS): PUT /api/index/<name> {sourceName, ...}; POST /api/index/<name>/query
    // {query: {match|term|query: text[, field]}, size}: a hit per document of the source bucket's default collection
    // whose (named) string fields hold the text as a word, without regard to case ----

    Reply search(String m, String name, boolean isQuery, Map<String, Object> q) {
        if (!isQuery && m.equals("PUT")) {
            if (searchIndexes.containsKey(name)) return json(400, obj("error", "rest_create_index: index with the same name already exists: " + name, "status", "fail"));
            if (!buckets.containsKey(str(q, "sourceName", ""))) return json(400, obj("error", "rest_create_index: unknown sourceName: " + str(q, "sourceName", ""), "status", "fail"));
            searchIndexes.put(name, q);
            return json(200, obj("status", "ok", "uuid", Integer.toHexString(name.hashCode())));
        }
        Map<String, Object> index = searchIndexes.get(name);
        if (index == null || !isQuery || !m.equals("POST")) return json(400, obj("error", "rest_auth: preparePerm, err: index not found", "status", "fail"));
        Map<String, Object> query = q.get("query") instanceof Map ? map(q.get("query")) : obj();
        String text = str(query, "match", str(query, "term", str(query, "query", ""))).toLowerCase();
        String field = str(query, "field", null);
        Bucket b = buckets.get(str(index, "sourceName", ""));
        List<Object> hits = new ArrayList<>();
        for (Map.Entry<String, Object> doc : b == null ? Collections.<String, Object>emptyMap().entrySet() : b.scopes.get("_default").collections.get("_default").entrySet()) {
            if (!(doc.getValue() instanceof Map) || hits.size() >= Integer.parseInt(str(q, "size", "10"))) continue;
            for (Map.Entry<String, Object> f : map(doc.getValue()).entrySet()) {
                if ((field == null || field.equals(f.getKey())) && f.getValue() instanceof String
                        && Arrays.asList(((String) f.getValue()).toLowerCase().split("\\W+")).contains(text)) {
                    hits.add(obj("index", name, "id", doc.getKey(), "score", 1.0));
                    break;
                }
            }
        }
        return json(200, obj("status", obj("total", 1, "failed", 0, "successful", 1), "hits", hits, "total_hits", hits.size(), "max_score", hits.isEmpty() ? 0 : 1.0, "took", 1));
    }

    // ---- query and analytics services ----

    Reply query(Map<String, Object> q, boolean jsonBody) {
        long start = System.nanoTime();
        Map<String, Object> resp = obj("requestID", UUID.randomUUID().toString());
        int status = 200;
        List<Object> results = new ArrayList<>();
        try {
            String stmt = str(q, "statement", null);
            if (stmt == null) throw new QueryError(1050, "No statement or prepared value");
            Engine e = new Engine();
            Object args = q.get("args");
            if (args != null) e.args = arr(jsonBody ? args : Json.parse((String) args));
            for (Map.Entry<String, Object> a : q.entrySet()) {
                if (a.getKey().startsWith("$")) e.named.put(a.getKey().substring(1), jsonBody ? a.getValue() : Json.parse((String) a.getValue()));
            }
            e.txid = str(q, "txid", null);
            if (e.txid != null && !transactions.containsKey(e.txid)) throw new QueryError(17004, "Transaction context error: transaction " + e.txid + " not found");
            lastQuery = q;
            if (e.txid != null && q.containsKey("txstmtnum")) {
                long n = Long.parseLong(str(q, "txstmtnum", "0"));
                if (n < lastStatement.getOrDefault(e.txid, -1L)) throw new QueryError(17006, "txstmtnum " + n + " must be higher than the previous statement's");
                lastStatement.put(e.txid, n);
            }
            results = e.run(stmt);
            resp.put("signature", obj("*", "*"));
            resp.put("results", results);
            resp.put("status", "success");
        } catch (QueryError e) {
            resp.put("errors", list(obj("code", e.code, "msg", e.getMessage())));
            resp.put("status", "fatal");
            status = e.code == 3000 ? 400 : e.code == 12003 ? 404 : 500;
        }
        String elapsed = (System.nanoTime() - start) / 1000 + "µs";
        resp.put("metrics", obj("elapsedTime", elapsed, "executionTime", elapsed, "resultCount", results.size(),
                "resultSize", Json.write(results, false).length(), "errorCount", resp.containsKey("errors") ? 1 : 0));
        return new Reply(status, "application/json; version=" + version, Json.write(resp, !"false".equals(String.valueOf(q.get("pretty")))));
    }

    // ---- N1QL: lexer, parser, evaluator ----

    static final Set<String> RESERVED = new HashSet<>(Arrays.asList(("SELECT FROM WHERE GROUP BY HAVING ORDER LIMIT OFFSET "
            + "JOIN INNER LEFT OUTER RIGHT ON KEYS KEY USE UNNEST NEST LET AS AND OR NOT IN LIKE BETWEEN IS NULL MISSING "
            + "VALUED TRUE FALSE CASE WHEN THEN ELSE END ASC DESC DISTINCT RAW ELEMENT VALUE ALL UNION WITH USING INFER "
            + "CREATE DROP INDEX PRIMARY BEGIN COMMIT ROLLBACK TRANSACTION WORK RETURNING SET UNSET INSERT UPSERT UPDATE "
            + "DELETE INTO VALUES EXISTS ANY EVERY SATISFIES INTERSECT EXCEPT").split(" ")));

    static class Tok {
        char kind; // i identifier, q quoted identifier, s string, n number, p parameter, o operator, e end
        String text;
        int pos;

        Tok(char kind, String text, int pos) {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }
    }

    static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int st = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("--", i)) {
                while (i < n && s.charAt(i) != '\n') i++;
            } else if (s.startsWith("/*", i)) {
                i = s.indexOf("*/", i + 2) < 0 ? n : s.indexOf("*/", i + 2) + 2;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
                out.add(new Tok('i', s.substring(st, i), st));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    i++;
                    if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
                    while (i < n && Character.isDigit(s.charAt(i))) i++;
                }
                out.add(new Tok('n', s.substring(st, i), st));
            } else if (c == '`' || c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) throw new QueryError(3000, "syntax error - unterminated literal at position " + st);
                    char d = s.charAt(i++);
                    if (d == c && i < n && s.charAt(i) == c) {
                        sb.append(c);
                        i++;
                    } else if (d == c) {
                        break;
                    } else if (d == '\\' && c != '`' && i < n) {
                        char e = s.charAt(i++);
                        if (e == 'u') {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                            i += 4;
                        } else {
                            sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                        }
                    } else {
                        sb.append(d);
                    }
                }
                out.add(new Tok(c == '`' ? 'q' : 's', sb.toString(), st));
            } else if (c == '$') {
                i++;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
                out.add(new Tok('p', s.substring(st + 1, i), st));
            } else if (c == '?') {
                i++;
                out.add(new Tok('p', "?", st));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                String op = Arrays.asList("==", "!=", "<>", "<=", ">=", "||").contains(two) ? two : String.valueOf(c);
                i += op.length();
                out.add(new Tok('o', op, st));
            }
        }
        out.add(new Tok('e', "", n));
        return out;
    }

    /** An expression: evaluated against a row's bindings; name() is the result name N1QL derives for it. */
    abstract static class E {
        abstract Object eval(Env env);

        String name() {
            return null;
        }
    }

    static class Fn extends E {
        final String name;
        final Function<Env, Object> f;

        Fn(String name, Function<Env, Object> f) {
            this.name = name;
            this.f = f;
        }

        Object eval(Env env) {
            return f.apply(env);
        }

        String name() {
            return name;
        }
    }

    static class Env {
        Map<String, Object> vars = new LinkedHashMap<>();
        Map<String, String> ids = new HashMap<>();
        List<String> aliases = new ArrayList<>();
        List<Env> group;

        Env copy() {
            Env e = new Env();
            e.vars.putAll(vars);
            e.ids.putAll(ids);
            e.aliases.addAll(aliases);
            e.group = group;
            return e;
        }

        void bind(String alias, Object value, String id) {
            vars.put(alias, value);
            aliases.add(alias);
            if (id != null) ids.put(alias, id);
        }
    }

    static class Term {
        String ns, alias;
        List<String> path = new ArrayList<>();
        E useKeys, on, onKeys, unnest;
        Select sub;
        boolean left;
    }

    static class Proj {
        E expr;
        String alias;
        boolean star;
    }

    static class Select {
        boolean distinct, raw, aggregates;
        List<Proj> projs = new ArrayList<>();
        List<Term> from = new ArrayList<>();
        E where, having, limit, offset;
        List<E> groupBy, orderBy = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
    }

    class Engine {
        List<Tok> toks;
        String text;
        int at, positional;
        List<Object> args = new ArrayList<>();
        Map<String, Object> named = new HashMap<>();
        String txid;
        boolean sawAggregate;

        List<Object> run(String statement) {
            text = statement;
            toks = lex(statement);
            at = 0;
            List<Object> out;
            String w = peek().kind == 'i' ? peek().text.toUpperCase() : "";
            switch (w) {
                case "SELECT": out = select(parseSelect()); break;
                case "INFER": out = infer(); break;
                case "CREATE": out = createIndex(); break;
                case "DROP": out = dropIndex(); break;
                case "BEGIN": case "START": case "COMMIT": case "ROLLBACK": out = transaction(); break;
                case "INSERT": case "UPSERT": out = insert(); break;
                case "UPDATE": case "DELETE": out = change(); break;
                default: throw syntax();
            }
            accept(";");
            if (peek().kind != 'e') throw syntax();
            return out;
        }

        // -- token helpers --
        Tok peek() {
            return toks.get(at);
        }

        Tok next() {
            return toks.get(at++);
        }

        boolean isWord(String w) {
            return peek().kind == 'i' && peek().text.equalsIgnoreCase(w);
        }

        boolean accept(String w) {
            Tok t = peek();
            if ((t.kind == 'i' && t.text.equalsIgnoreCase(w)) || (t.kind == 'o' && t.text.equals(w))) {
                at++;
                return true;
            }
            return false;
        }

        void expect(String w) {
            if (!accept(w)) throw syntax();
        }

        QueryError syntax() {
            Tok t = peek();
            return new QueryError(3000, "syntax error - at " + (t.kind == 'e' ? "end of input" : t.text) + " (position " + t.pos + ")");
        }

        String ident() {
            Tok t = next();
            if (t.kind == 'q' || (t.kind == 'i' && !RESERVED.contains(t.text.toUpperCase()))) return t.text;
            at--;
            throw syntax();
        }

        // -- statements --
        Select parseSelect() {
            Select s = new Select();
            expect("SELECT");
            s.distinct = accept("DISTINCT");
            accept("ALL");
            if (accept("RAW") || accept("ELEMENT") || accept("VALUE")) {
                s.raw = true;
                Proj p = new Proj();
                p.expr = expr();
                s.projs.add(p);
            } else {
                do {
                    Proj p = new Proj();
                    if (accept("*")) {
                        p.star = true;
                    } else {
                        p.expr = expr();
                        if (peek().text.equals(".") && toks.get(at + 1).text.equals("*")) {
                            at += 2;
                            p.star = true;
                        } else if (accept("AS") || peek().kind == 'q' || (peek().kind == 'i' && !RESERVED.contains(peek().text.toUpperCase()))) {
                            p.alias = ident();
                        }
                    }
                    s.projs.add(p);
                } while (accept(","));
            }
            if (accept("FROM")) {
                s.from.add(term(false));
                while (true) {
                    boolean left = accept("LEFT");
                    if (left) accept("OUTER");
                    else accept("INNER");
                    if (accept("JOIN")) {
                        Term t = term(true);
                        t.left = left;
                        s.from.add(t);
                    } else if (accept("UNNEST")) {
                        Term t = new Term();
                        t.left = left;
                        t.unnest = expr();
                        boolean named = accept("AS") || peek().kind == 'q' || (peek().kind == 'i' && !RESERVED.contains(peek().text.toUpperCase()));
                        t.alias = named || t.unnest.name() == null ? ident() : t.unnest.name();
                        s.from.add(t);
                    } else if (left) {
                        throw syntax();
                    } else {
                        break;
                    }
                }
            }
            if (accept("WHERE")) s.where = expr();
            if (accept("GROUP")) {
                expect("BY");
                s.groupBy = new ArrayList<>();
                do s.groupBy.add(expr()); while (accept(","));
                if (accept("HAVING")) s.having = expr();
            }
            s.aggregates = sawAggregate;
            if (accept("ORDER")) {
                expect("BY");
                do {
                    s.orderBy.add(expr());
                    boolean desc = accept("DESC");
                    if (!desc) accept("ASC");
                    s.desc.add(desc);
                } while (accept(","));
            }
            if (accept("LIMIT")) s.limit = expr();
            if (accept("OFFSET")) s.offset = expr();
            return s;
        }

        Term term(boolean join) {
            Term t = new Term();
            if (accept("(")) {
                boolean outer = sawAggregate;
                sawAggregate = false;
                t.sub = parseSelect();
                sawAggregate = outer;
                expect(")");
                accept("AS");
                t.alias = ident();
                return t;
            }
            t.path.add(ident());
            if (accept(":")) {
                t.ns = t.path.remove(0);
                t.path.add(ident());
            }
            while (accept(".")) t.path.add(ident());
            if (accept("AS") || peek().kind == 'q' || (peek().kind == 'i' && !RESERVED.contains(peek().text.toUpperCase()))) {
                t.alias = ident();
            } else {
                t.alias = t.path.get(t.path.size() - 1);
            }
            if (accept("USE")) {
                accept("PRIMARY");
                expect("KEYS");
                t.useKeys = expr();
            }
            if (join) {
                expect("ON");
                if (accept("KEYS") || accept("KEY")) t.onKeys = expr();
                else t.on = expr();
            }
            return t;
        }

        List<Object> select(Select s) {
            List<Env> rows = new ArrayList<>();
            rows.add(new Env());
            for (Term t : s.from) {
                List<Env> next = new ArrayList<>();
                for (Env r : rows) {
                    List<Env> found = new ArrayList<>();
                    if (t.unnest != null) {
                        Object a = t.unnest.eval(r);
                        for (int k = 0; a instanceof List && k < arr(a).size(); k++) {
                            Env x = bound(r, t.alias, arr(a).get(k), null);
                            x.vars.put("#pos " + t.alias, (long) k);
                            found.add(x);
                        }
                    } else if (t.sub != null) {
                        for (Object x : select(t.sub)) found.add(bound(r, t.alias, x, null));
                    } else if (t.onKeys != null) {
                        Map<String, Object> docs = keyspace(t);
                        for (Object id : keyList(t.onKeys.eval(r))) {
                            if (docs.containsKey(id)) found.add(bound(r, t.alias, docs.get(id), (String) id));
                        }
                    } else {
                        for (Map.Entry<String, Object> d : scan(t, r).entrySet()) {
                            Env e = bound(r, t.alias, d.getValue(), d.getKey());
                            if (t.on == null || isTrue(t.on.eval(e))) found.add(e);
                        }
                    }
                    if (found.isEmpty() && t.left) found.add(bound(r, t.alias, MISSING, null));
                    next.addAll(found);
                }
                rows = next;
            }
            if (s.where != null) rows.removeIf(r -> !isTrue(s.where.eval(r)));
            if (s.groupBy != null || s.aggregates) {
                Map<String, List<Env>> groups = new LinkedHashMap<>();
                for (Env r : rows) {
                    List<Object> key = new ArrayList<>();
                    if (s.groupBy != null) for (E g : s.groupBy) key.add(plain(g.eval(r)));
                    groups.computeIfAbsent(Json.write(key, false), k -> new ArrayList<>()).add(r);
                }
                if (groups.isEmpty() && s.groupBy == null) groups.put("", new ArrayList<>());
                rows = new ArrayList<>();
                for (List<Env> g : groups.values()) {
                    Env e = g.isEmpty() ? new Env() : g.get(0).copy();
                    e.group = g;
                    if (s.having == null || isTrue(s.having.eval(e))) rows.add(e);
                }
            }
            List<Object[]> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Env r : rows) {
                Object v;
                if (s.raw) {
                    v = s.projs.get(0).expr.eval(r);
                } else {
                    Map<String, Object> m = new LinkedHashMap<>();
                    int i = 0;
                    for (Proj p : s.projs) {
                        i++;
                        if (p.star && p.expr == null) {
                            for (String a : r.aliases) if (r.vars.get(a) != MISSING) m.put(a, r.vars.get(a));
                        } else if (p.star) {
                            Object o = p.expr.eval(r);
                            if (o instanceof Map) m.putAll(map(o));
                        } else {
                            Object x = p.expr.eval(r);
                            if (x != MISSING) m.put(p.alias != null ? p.alias : p.expr.name() != null ? p.expr.name() : "$" + i, x);
                        }
                    }
                    v = m;
                }
                if (v == MISSING || (s.distinct && !seen.add(Json.write(v, false)))) continue;
                Object[] row = new Object[s.orderBy.size() + 1];
                row[0] = v;
                if (!s.orderBy.isEmpty()) {
                    Env o = r.copy();
                    if (v instanceof Map) for (Map.Entry<String, Object> f : map(v).entrySet()) o.vars.putIfAbsent(f.getKey(), f.getValue());
                    for (int k = 0; k < s.orderBy.size(); k++) row[k + 1] = s.orderBy.get(k).eval(o);
                }
                out.add(row);
            }
            out.sort((a, b) -> {
                for (int k = 0; k < s.orderBy.size(); k++) {
                    int c = compare(a[k + 1], b[k + 1]);
                    if (c != 0) return s.desc.get(k) ? -c : c;
                }
                return 0;
            });
            int from = s.offset == null ? 0 : (int) Math.min(out.size(), num(s.offset.eval(new Env())).longValue());
            int to = s.limit == null ? out.size() : (int) Math.min(out.size(), from + num(s.limit.eval(new Env())).longValue());
            List<Object> results = new ArrayList<>();
            for (Object[] row : out.subList(from, Math.max(from, to))) results.add(row[0]);
            return results;
        }

        Env bound(Env r, String alias, Object value, String id) {
            Env e = r.copy();
            e.bind(alias, value, id);
            return e;
        }

        List<Object> keyList(Object keys) {
            return keys instanceof List ? arr(keys) : keys instanceof String ? list(keys) : new ArrayList<>();
        }

        Map<String, Object> keyspace(Term t) {
            List<String> p = t.path.size() == 2 && t.path.get(0).equals("Default") ? t.path.subList(1, 2) : t.path;
            Bucket b = buckets.get(p.get(0));
            b = b == null || b.visibleAt > System.currentTimeMillis() ? null : b;
            Scope s = b == null ? null : b.scopes.get(p.size() == 3 ? p.get(1) : "_default");
            Map<String, Object> c = s == null || p.size() == 2 || p.size() > 3 ? null : s.collections.get(p.size() == 3 ? p.get(2) : "_default");
            if (c == null || (t.ns != null && !t.ns.equals("default"))) {
                throw new QueryError(12003, "Keyspace not found in CB datastore: " + (t.ns == null ? "default" : t.ns) + ":" + String.join(".", p));
            }
            return c;
        }

        Map<String, Object> scan(Term t, Env r) {
            Map<String, Object> docs = new LinkedHashMap<>();
            if ("system".equals(t.ns)) {
                for (Object row : system(t.path.get(0))) docs.put(String.valueOf(map(row).get("id")) + docs.size(), row);
                return docs;
            }
            if (t.ns == null && t.path.equals(List.of("Metadata", "Dataset"))) {
                // analytics: each bucket's default collection is the dataset Default.<bucket>
                for (Bucket b : buckets.values()) {
                    docs.put(b.name, obj("DataverseName", "Default", "DatasetName", b.name, "DatasetType", "INTERNAL",
                            "DatatypeName", "AnyObject"));
                }
                return docs;
            }
            Map<String, Object> all = keyspace(t);
            if (t.useKeys == null) return all;
            for (Object id : keyList(t.useKeys.eval(r))) if (all.containsKey(id)) docs.put((String) id, all.get(id));
            return docs;
        }

        List<Object> system(String name) {
            List<Object> rows = new ArrayList<>();
            String store = "http://127.0.0.1:" + port;
            if (name.equals("keyspaces")) {
                for (Bucket b : buckets.values()) {
                    rows.add(obj("datastore_id", store, "id", b.name, "name", b.name, "namespace_id", "default"));
                    for (Map.Entry<String, Scope> s : b.scopes.entrySet()) {
                        for (String c : s.getValue().collections.keySet()) {
                            if (!(s.getKey() + "." + c).equals("_default._default")) {
                                rows.add(obj("bucket", b.name, "datastore_id", store, "id", c, "name", c, "namespace_id", "default", "scope", s.getKey()));
                            }
                        }
                    }
                }
            } else if (name.equals("indexes")) {
                for (Index i : indexes) {
                    Map<String, Object> row = obj("datastore_id", store, "id", Integer.toHexString((i.bucket + i.scope + i.collection + i.name).hashCode()),
                            "index_key", new ArrayList<Object>(i.keys), "keyspace_id", i.collection == null ? i.bucket : i.collection,
                            "name", i.name, "namespace_id", "default", "state", "online", "using", i.using);
                    if (i.primary) row.put("is_primary", true);
                    if (i.condition != null) row.put("condition", i.condition);
                    if (i.collection != null) {
                        row.put("bucket_id", i.bucket);
                        row.put("scope_id", i.scope);
                    }
                    rows.add(row);
                }
            } else {
                throw new QueryError(12003, "Keyspace not found in CB datastore: system:" + name);
            }
            return rows;
        }

        List<Object> infer() {
            expect("INFER");
            if (!accept("COLLECTION")) accept("KEYSPACE");
            Term t = term(false);
            Map<String, Object> with = accept("WITH") ? map(expr().eval(new Env())) : obj();
            Map<String, Object> all = keyspace(t);
            if (all.isEmpty()) throw new QueryError(7014, "Keyspace default:" + String.join(".", t.path) + " has no documents, could not infer schema");
            int size = with.get("sample_size") == null ? 1000 : num(with.get("sample_size")).intValue();
            int samples = with.get("num_sample_values") == null ? 5 : num(with.get("num_sample_values")).intValue();
            double similarity = with.get("similarity_metric") == null ? 0.6 : num(with.get("similarity_metric")).doubleValue();
            List<List<Map<String, Object>>> groups = new ArrayList<>();
            List<Set<String>> keys = new ArrayList<>();
            for (Object doc : all.values()) {
                if (size-- <= 0) break;
                if (!(doc instanceof Map)) continue;
                Set<String> k = map(doc).keySet();
                int g = 0;
                while (g < groups.size()) {
                    Set<String> both = new HashSet<>(keys.get(g));
                    both.retainAll(k);
                    Set<String> either = new HashSet<>(keys.get(g));
                    either.addAll(k);
                    if (either.isEmpty() || (double) both.size() / either.size() >= similarity) break;
                    g++;
                }
                if (g == groups.size()) {
                    groups.add(new ArrayList<>());
                    keys.add(new HashSet<>());
                }
                groups.get(g).add(map(doc));
                keys.get(g).addAll(k);
            }
            List<Object> flavors = new ArrayList<>();
            for (List<Map<String, Object>> g : groups) {
                List<String> common = new ArrayList<>();
                for (String k : new TreeSet<>(g.get(0).keySet())) {
                    Object v = g.get(0).get(k);
                    boolean same = v instanceof String || v instanceof Number || v instanceof Boolean;
                    for (Map<String, Object> d : g) same = same && d.containsKey(k) && compare(d.get(k), v) == 0;
                    if (same) common.add("`" + k + "` = " + Json.write(v, false));
                }
                flavors.add(obj("#docs", g.size(), "$schema", "http://json-schema.org/draft-06/schema", "Flavor", String.join(", ", common),
                        "properties", properties(new ArrayList<Object>(g), samples), "type", "object"));
            }
            return list(flavors);
        }

        Map<String, Object> properties(List<Object> objects, int samples) {
            TreeMap<String, List<Object>> values = new TreeMap<>();
            for (Object o : objects) for (Map.Entry<String, Object> f : map(o).entrySet()) values.computeIfAbsent(f.getKey(), k -> new ArrayList<>()).add(f.getValue());
            Map<String, Object> props = new LinkedHashMap<>();
            for (Map.Entry<String, List<Object>> f : values.entrySet()) props.put(f.getKey(), schema(f.getValue(), objects.size(), samples));
            return props;
        }

        Map<String, Object> schema(List<Object> values, int of, int samples) {
            Map<String, Object> s = obj("#docs", values.size(), "%docs", Json.number(Math.round(10000.0 * values.size() / of) / 100.0));
            List<Object> elements = new ArrayList<>(), objects = new ArrayList<>(), inner = new ArrayList<>();
            int min = Integer.MAX_VALUE, max = 0;
            for (Object v : values) {
                if (v instanceof List) {
                    elements.addAll(arr(v));
                    min = Math.min(min, arr(v).size());
                    max = Math.max(max, arr(v).size());
                }
                if (v instanceof Map) objects.add(v);
            }
            for (Object e : elements) if (e instanceof Map) inner.add(e);
            if (!elements.isEmpty()) {
                s.put("items", obj("#schema", "FieldType", "subtype", inner.isEmpty() ? null
                        : obj("properties", properties(inner, samples), "type", "object"), "type", types(elements)));
            }
            if (max > 0 || min == 0) {
                s.put("maxItems", max);
                s.put("minItems", min);
            }
            if (!objects.isEmpty()) s.put("properties", properties(objects, samples));
            TreeMap<String, Object> distinct = new TreeMap<>();
            for (Object v : values) distinct.put(Json.write(v, false), v);
            s.put("samples", new ArrayList<>(distinct.values()).subList(0, Math.min(samples, distinct.size())));
            s.put("type", types(values));
            return s;
        }

        Object types(List<Object> values) {
            TreeSet<String> t = new TreeSet<>();
            for (Object v : values) t.add(typeName(v));
            return t.size() == 1 ? t.first() : new ArrayList<Object>(t);
        }

        List<Object> createIndex() {
            expect("CREATE");
            Index i = new Index();
            i.primary = accept("PRIMARY");
            expect("INDEX");
            i.name = i.primary ? "#primary" : null;
            if (!isWord("ON") && !isWord("IF")) i.name = ident();
            if (i.name == null) throw syntax();
            boolean ifNotExists = accept("IF") && accept("NOT") && accept("EXISTS");
            expect("ON");
            Term t = term(false);
            keyspace(t);
            if (!i.primary) {
                expect("(");
                do i.keys.add(source(() -> expr())); while (accept(","));
                expect(")");
                if (accept("WHERE")) i.condition = source(() -> expr());
            }
            i.using = accept("USING") ? next().text.toLowerCase() : "gsi";
            if (accept("WITH")) expr();
            i.bucket = t.path.get(0);
            i.scope = t.path.size() == 3 ? t.path.get(1) : null;
            i.collection = t.path.size() == 3 ? t.path.get(2) : null;
            if (findIndex(i.bucket, i.scope, i.collection, i.name) != null) {
                if (ifNotExists) return new ArrayList<>();
                throw new QueryError(4300, "The index " + i.name + " already exists.");
            }
            indexes.add(i);
            return new ArrayList<>();
        }

        List<Object> dropIndex() {
            expect("DROP");
            boolean primary = accept("PRIMARY");
            expect("INDEX");
            String name = "#primary";
            Term t;
            if (primary) {
                accept("IF");
                accept("EXISTS");
                expect("ON");
                t = term(false);
            } else {
                int mark = at;
                t = term(false);
                if (accept("ON")) {
                    name = t.path.get(0);
                    t = term(false);
                } else {
                    at = mark;
                    t = new Term();
                    t.path.add(ident());
                    while (accept(".")) t.path.add(ident());
                    name = t.path.remove(t.path.size() - 1);
                }
            }
            if (accept("USING")) next();
            keyspace(t);
            Index i = findIndex(t.path.get(0), t.path.size() == 3 ? t.path.get(1) : null, t.path.size() == 3 ? t.path.get(2) : null, name);
            if (i == null) throw new QueryError(12016, "Index Not Found - cause: GSI index " + name + " not found.");
            indexes.remove(i);
            return new ArrayList<>();
        }

        Index findIndex(String b, String s, String c, String name) {
            for (Index i : indexes) {
                if (i.bucket.equals(b) && Objects.equals(i.scope, s) && Objects.equals(i.collection, c) && i.name.equals(name)) return i;
            }
            return null;
        }

        String source(java.util.function.Supplier<E> parse) {
            int from = peek().pos;
            parse.get();
            return text.substring(from, peek().pos).trim();
        }

        List<Object> transaction() {
            String w = next().text.toUpperCase();
            if (!accept("WORK")) accept("TRANSACTION");
            if (accept("ISOLATION")) {
                expect("LEVEL");
                expect("READ");
                expect("COMMITTED");
            }
            if (w.equals("BEGIN") || w.equals("START")) {
                if (txid != null) throw new QueryError(17002, "Transaction " + txid + " is already active");
                String id = UUID.randomUUID().toString();
                Map<String, Bucket> copy = new TreeMap<>();
                for (Bucket b : buckets.values()) {
                    Bucket nb = new Bucket();
                    nb.name = b.name;
                    nb.type = b.type;
                    nb.ramQuotaMB = b.ramQuotaMB;
                    nb.flush = b.flush;
                    for (Map.Entry<String, Scope> s : b.scopes.entrySet()) {
                        Scope ns = new Scope();
                        ns.visibleAt = s.getValue().visibleAt;
                        for (Map.Entry<String, Map<String, Object>> c : s.getValue().collections.entrySet()) {
                            Map<String, Object> docs = map(Json.parse(Json.write(c.getValue(), false)));
                            for (Map.Entry<String, Object> d : c.getValue().entrySet()) {
                                if (expiry.containsKey(d.getValue())) expiry.put(docs.get(d.getKey()), expiry.get(d.getValue()));
                            }
                            ns.collections.put(c.getKey(), docs);
                        }
                        nb.scopes.put(s.getKey(), ns);
                    }
                    copy.put(b.name, nb);
                }
                transactions.put(id, copy);
                return list(obj("txid", id));
            }
            if (txid == null) throw new QueryError(17001, w + " TRANSACTION must be run inside a transaction (txid)");
            Map<String, Bucket> before = transactions.remove(txid);
            if (w.equals("ROLLBACK")) buckets = before;
            return new ArrayList<>();
        }

        // -- DML: each changed document gives a RETURNING row --
        List<Object> insert() {
            boolean upsert = next().text.equalsIgnoreCase("UPSERT");
            expect("INTO");
            Term t = term(false);
            Map<String, Object> docs = keyspace(t);
            expect("(");
            expect("KEY");
            E[] named = new E[3];
            if (!peek().text.equals(",")) named[0] = expr();
            expect(",");
            expect("VALUE");
            if (!peek().text.equals(",") && !peek().text.equals(")")) named[1] = expr();
            if (accept(",")) {
                expect("OPTIONS");
                if (!peek().text.equals(")")) named[2] = expr();
            }
            expect(")");
            List<Object[]> rows = new ArrayList<>();
            if (isWord("SELECT")) {
                for (Object r : select(parseSelect())) {
                    Env e = bound(new Env(), "", r, null);
                    rows.add(new Object[] { named[0].eval(e), named[1].eval(e), named[2] == null ? null : named[2].eval(e) });
                }
            } else {
                expect("VALUES");
                do {
                    accept("VALUES");
                    expect("(");
                    Object[] r = { expr().eval(new Env()), null, null };
                    expect(",");
                    r[1] = expr().eval(new Env());
                    if (accept(",")) r[2] = expr().eval(new Env());
                    expect(")");
                    rows.add(r);
                } while (accept(","));
            }
            List<Proj> returning = returning();
            List<Object> out = new ArrayList<>();
            String duplicate = null;
            for (Object[] r : rows) {
                if (!(r[0] instanceof String)) throw new QueryError(5070, "Cannot " + (upsert ? "UPSERT" : "INSERT") + " non-string key " + Json.write(r[0], false));
                if (!upsert && docs.containsKey(r[0])) {
                    duplicate = (String) r[0];
                    continue;
                }
                Object doc = Json.parse(Json.write(r[1], false));
                docs.put((String) r[0], doc);
                Object ttl = r[2] instanceof Map ? map(r[2]).get("expiration") : null;
                if (ttl instanceof Number && ((Number) ttl).longValue() > 0) {
                    long at = ((Number) ttl).longValue();
                    expiry.put(doc, at < 2592000 ? System.currentTimeMillis() / 1000 + at : at);
                }
                if (returning != null) out.add(project(returning, bound(new Env(), t.alias, doc, (String) r[0])));
            }
            if (duplicate != null) throw new QueryError(12009, "DML Error, possible causes include concurrent modification. Failed to perform INSERT on key " + duplicate + " - cause: Duplicate Key " + duplicate);
            return out;
        }

        List<Object> change() {
            boolean delete = next().text.equalsIgnoreCase("DELETE");
            if (delete) expect("FROM");
            Term t = term(false);
            Map<String, Object> docs = keyspace(t);
            List<Object[]> sets = new ArrayList<>();
            while (!delete && (accept("SET") || accept("UNSET"))) {
                boolean unset = toks.get(at - 1).text.equalsIgnoreCase("UNSET");
                do {
                    Object[] set = { target(), null, new ArrayList<Object[]>() };
                    if (!unset) {
                        expect("=");
                        set[1] = expr();
                    }
                    while (isWord("FOR")) ((List<Object[]>) set[2]).add(forClause());
                    sets.add(set);
                } while (accept(","));
            }
            E where = accept("WHERE") ? expr() : null;
            long limit = accept("LIMIT") ? num(expr().eval(new Env())).longValue() : Long.MAX_VALUE;
            List<Proj> returning = returning();
            List<Object> out = new ArrayList<>();
            int changed = 0;
            for (Map.Entry<String, Object> d : new ArrayList<>(scan(t, new Env()).entrySet())) {
                Env e = bound(new Env(), t.alias, d.getValue(), d.getKey());
                if ((where != null && !isTrue(where.eval(e))) || changed >= limit) continue;
                changed++;
                if (delete) docs.remove(d.getKey());
                for (Object[] set : sets) nest((List<Object[]>) set[2], ((List<?>) set[2]).size() - 1, e, x -> assign((Object[]) set[0], set[1] == null ? MISSING : ((E) set[1]).eval(x), x));
                if (returning != null) out.add(project(returning, e));
            }
            return out;
        }

        // a SET or UNSET target: a variable with .field and [position] steps, or META([alias]).expiration
        Object[] target() {
            if (accept("META")) {
                expect("(");
                String alias = peek().text.equals(")") ? null : ident();
                expect(")");
                expect(".");
                ident();
                return new Object[] { alias };
            }
            List<Object> steps = new ArrayList<>();
            steps.add(ident());
            while (true) {
                if (accept(".")) {
                    steps.add(ident());
                } else if (accept("[")) {
                    steps.add(expr());
                    expect("]");
                } else {
                    return new Object[] { null, steps };
                }
            }
        }

        @SuppressWarnings("unchecked")
        void assign(Object[] target, Object value, Env e) {
            if (target.length == 1) {
                Object doc = e.vars.get(target[0] == null ? e.aliases.get(0) : (String) target[0]);
                if (value instanceof Number && ((Number) value).longValue() > 0) expiry.put(doc, ((Number) value).longValue());
                else expiry.remove(doc);
                return;
            }
            List<Object> steps = (List<Object>) target[1];
            Object at = e.vars.get((String) steps.get(0));
            for (int i = 1; i < steps.size() && at != null; i++) {
                Object step = steps.get(i) instanceof E ? ((E) steps.get(i)).eval(e) : steps.get(i);
                boolean last = i == steps.size() - 1;
                if (at instanceof Map && step instanceof String) {
                    if (last && value == MISSING) map(at).remove(step);
                    else if (last) map(at).put((String) step, value);
                    else if (!(map(at).get(step) instanceof Map || map(at).get(step) instanceof List)) map(at).put((String) step, new LinkedHashMap<String, Object>());
                    at = map(at).get(step);
                } else if (at instanceof List && step instanceof Number && ((Number) step).intValue() < arr(at).size()) {
                    if (last) arr(at).set(((Number) step).intValue(), value == MISSING ? null : value);
                    at = arr(at).get(((Number) step).intValue());
                } else {
                    at = null;
                }
            }
        }

        // FOR [position:]variable IN array[, ...] [WHEN condition] END: the bindings and the condition
        Object[] forClause() {
            expect("FOR");
            List<Object[]> bindings = new ArrayList<>();
            do {
                String var = ident(), pos = null;
                if (accept(":")) {
                    pos = var;
                    var = ident();
                }
                expect("IN");
                bindings.add(new Object[] { pos, var, expr() });
            } while (accept(","));
            E when = accept("WHEN") ? expr() : null;
            expect("END");
            return new Object[] { bindings, when };
        }

        @SuppressWarnings("unchecked")
        void each(Object[] clause, int i, Env e, java.util.function.Consumer<Env> f) {
            List<Object[]> bindings = (List<Object[]>) clause[0];
            if (i == bindings.size()) {
                if (clause[1] == null || isTrue(((E) clause[1]).eval(e))) f.accept(e);
                return;
            }
            Object items = ((E) bindings.get(i)[2]).eval(e);
            if (!(items instanceof List)) return;
            List<Object> list = new ArrayList<>(arr(items));
            for (int k = 0; k < list.size(); k++) {
                Env x = e.copy();
                x.vars.put((String) bindings.get(i)[1], list.get(k));
                if (bindings.get(i)[0] != null) x.vars.put((String) bindings.get(i)[0], (long) k);
                each(clause, i + 1, x, f);
            }
        }

        // update-for clauses one after another: the last is the outermost loop
        void nest(List<Object[]> fors, int k, Env e, java.util.function.Consumer<Env> f) {
            if (k < 0) f.accept(e);
            else each(fors.get(k), 0, e, x -> nest(fors, k - 1, x, f));
        }

        List<Proj> returning() {
            if (!accept("RETURNING")) return null;
            List<Proj> projs = new ArrayList<>();
            do {
                Proj p = new Proj();
                p.expr = expr();
                if (accept("AS") || peek().kind == 'q') p.alias = ident();
                projs.add(p);
            } while (accept(","));
            return projs;
        }

        Map<String, Object> project(List<Proj> projs, Env e) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Proj p : projs) {
                Object x = p.expr.eval(e);
                if (x != MISSING) m.put(p.alias != null ? p.alias : p.expr.name() != null ? p.expr.name() : "$" + (m.size() + 1), x);
            }
            return m;
        }

        // -- expressions, lowest precedence first --
        E expr() {
            E l = and();
            while (accept("OR")) {
                E a = l, b = and();
                l = new Fn(null, e -> or(a.eval(e), b.eval(e)));
            }
            return l;
        }

        E and() {
            E l = not();
            while (accept("AND")) {
                E a = l, b = not();
                l = new Fn(null, e -> both(a.eval(e), b.eval(e)));
            }
            return l;
        }

        E not() {
            if (accept("NOT")) {
                E a = not();
                return new Fn(null, e -> negate(a.eval(e)));
            }
            return comparison();
        }

        E comparison() {
            E l = concat();
            while (true) {
                E a = l;
                String op = peek().text.toUpperCase();
                if (peek().kind == 'o' && Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(op)) {
                    next();
                    E b = concat();
                    l = new Fn(null, e -> compareOp(op, a.eval(e), b.eval(e)));
                } else if (accept("IS")) {
                    boolean neg = accept("NOT");
                    String what = next().text.toUpperCase();
                    l = new Fn(null, e -> {
                        Object v = a.eval(e);
                        boolean r = what.equals("NULL") ? v == null : what.equals("MISSING") ? v == MISSING : v != null && v != MISSING;
                        return neg != r;
                    });
                } else if (isWord("NOT") && Arrays.asList("LIKE", "IN", "BETWEEN").contains(toks.get(at + 1).text.toUpperCase())) {
                    next();
                    E inner = suffix(a);
                    l = new Fn(null, e -> negate(inner.eval(e)));
                } else if (isWord("LIKE") || isWord("IN") || isWord("BETWEEN")) {
                    l = suffix(a);
                } else {
                    return l;
                }
            }
        }

        E suffix(E a) {
            if (accept("LIKE")) {
                E b = concat();
                return new Fn(null, e -> {
                    Object v = a.eval(e), p = b.eval(e);
                    if (v == MISSING || p == MISSING) return MISSING;
                    if (!(v instanceof String) || !(p instanceof String)) return null;
                    StringBuilder re = new StringBuilder();
                    for (char c : ((String) p).toCharArray()) re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                    return Pattern.compile(re.toString(), Pattern.DOTALL).matcher((String) v).matches();
                });
            }
            if (accept("IN")) {
                E b = concat();
                return new Fn(null, e -> {
                    Object v = a.eval(e), xs = b.eval(e);
                    if (v == MISSING || xs == MISSING) return MISSING;
                    if (v == null || !(xs instanceof List)) return null;
                    for (Object x : arr(xs)) if (Boolean.TRUE.equals(compareOp("=", v, x))) return true;
                    return false;
                });
            }
            expect("BETWEEN");
            E lo = concat();
            expect("AND");
            E hi = concat();
            return new Fn(null, e -> both(compareOp(">=", a.eval(e), lo.eval(e)), compareOp("<=", a.eval(e), hi.eval(e))));
        }

        E concat() {
            E l = additive();
            while (accept("||")) {
                E a = l, b = additive();
                l = new Fn(null, e -> {
                    Object x = a.eval(e), y = b.eval(e);
                    if (x == MISSING || y == MISSING) return MISSING;
                    return x instanceof String && y instanceof String ? (String) x + y : null;
                });
            }
            return l;
        }

        E additive() {
            E l = multiplicative();
            while (peek().kind == 'o' && (peek().text.equals("+") || peek().text.equals("-"))) {
                char op = next().text.charAt(0);
                E a = l, b = multiplicative();
                l = new Fn(null, e -> arithmetic(op, a.eval(e), b.eval(e)));
            }
            return l;
        }

        E multiplicative() {
            E l = unary();
            while (peek().kind == 'o' && "*/%".contains(peek().text)) {
                char op = next().text.charAt(0);
                E a = l, b = unary();
                l = new Fn(null, e -> arithmetic(op, a.eval(e), b.eval(e)));
            }
            return l;
        }

        E unary() {
            if (accept("-")) {
                E a = unary();
                return new Fn(null, e -> arithmetic('-', 0L, a.eval(e)));
            }
            return postfix(primary());
        }

        E postfix(E base) {
            while (true) {
                E a = base;
                if (peek().text.equals(".") && peek().kind == 'o' && !toks.get(at + 1).text.equals("*")) {
                    next();
                    String f = ident();
                    base = new Fn(f, e -> field(a.eval(e), f));
                } else if (accept("[")) {
                    E i = expr();
                    expect("]");
                    base = new Fn(null, e -> {
                        Object v = a.eval(e), k = i.eval(e);
                        if (v instanceof Map && k instanceof String) return field(v, (String) k);
                        if (!(v instanceof List) || !(k instanceof Number)) return MISSING;
                        List<Object> l = arr(v);
                        int n = ((Number) k).intValue();
                        n = n < 0 ? l.size() + n : n;
                        return n >= 0 && n < l.size() ? l.get(n) : MISSING;
                    });
                } else {
                    return base;
                }
            }
        }

        E primary() {
            Tok t = next();
            if (t.kind == 'n') {
                Object v = Json.number(t.text);
                return new Fn(null, e -> v);
            }
            if (t.kind == 's') return new Fn(null, e -> t.text);
            if (t.kind == 'p') {
                int n = t.text.equals("?") ? ++positional : 0;
                return new Fn(null, e -> {
                    if (n > 0 || t.text.matches("\\d+")) {
                        int k = n > 0 ? n : Integer.parseInt(t.text);
                        if (k > args.size()) throw new QueryError(5010, "Error evaluating projection - cause: No value for positional parameter $" + k);
                        return args.get(k - 1);
                    }
                    if (!named.containsKey(t.text)) throw new QueryError(5010, "Error evaluating projection - cause: No value for named parameter $" + t.text);
                    return named.get(t.text);
                });
            }
            if (t.kind == 'o' && t.text.equals("(")) {
                E inner = expr();
                expect(")");
                return new Fn(null, inner::eval);
            }
            if (t.kind == 'o' && t.text.equals("[")) {
                List<E> items = new ArrayList<>();
                if (!accept("]")) {
                    do items.add(expr()); while (accept(","));
                    expect("]");
                }
                return new Fn(null, e -> {
                    List<Object> l = new ArrayList<>();
                    for (E x : items) l.add(x.eval(e));
                    return l;
                });
            }
            if (t.kind == 'o' && t.text.equals("{")) {
                List<E> keys = new ArrayList<>(), vals = new ArrayList<>();
                if (!accept("}")) {
                    do {
                        keys.add(expr());
                        expect(":");
                        vals.add(expr());
                    } while (accept(","));
                    expect("}");
                }
                return new Fn(null, e -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (int i = 0; i < keys.size(); i++) {
                        Object v = vals.get(i).eval(e);
                        if (v != MISSING) m.put(String.valueOf(keys.get(i).eval(e)), v);
                    }
                    return m;
                });
            }
            if (t.kind == 'i') {
                String w = t.text.toUpperCase();
                if (w.equals("TRUE") || w.equals("FALSE")) return new Fn(null, e -> w.equals("TRUE"));
                if (w.equals("NULL")) return new Fn(null, e -> null);
                if (w.equals("MISSING")) return new Fn(null, e -> MISSING);
                if (w.equals("CASE")) return caseExpr();
                if (w.equals("ARRAY")) {
                    E item = expr();
                    Object[] clause = forClause();
                    return new Fn(null, e -> {
                        List<Object> out = new ArrayList<>();
                        each(clause, 0, e, x -> out.add(item.eval(x)));
                        return out;
                    });
                }
                if (peek().text.equals("(") && peek().kind == 'o') return call(t.text);
            }
            if (t.kind == 'i' && RESERVED.contains(t.text.toUpperCase())) {
                at--;
                throw syntax();
            }
            if (t.kind == 'i' || t.kind == 'q') {
                String n = t.text;
                return new Fn(n, e -> {
                    if (e.vars.containsKey(n)) return e.vars.get(n);
                    return e.aliases.isEmpty() ? MISSING : field(e.vars.get(e.aliases.get(0)), n);
                });
            }
            at--;
            throw syntax();
        }

        E caseExpr() {
            E subject = isWord("WHEN") ? null : expr();
            List<E> whens = new ArrayList<>(), thens = new ArrayList<>();
            while (accept("WHEN")) {
                whens.add(expr());
                expect("THEN");
                thens.add(expr());
            }
            E otherwise = accept("ELSE") ? expr() : null;
            expect("END");
            return new Fn(null, e -> {
                for (int i = 0; i < whens.size(); i++) {
                    Object w = whens.get(i).eval(e);
                    if (isTrue(subject == null ? w : compareOp("=", subject.eval(e), w))) return thens.get(i).eval(e);
                }
                return otherwise == null ? null : otherwise.eval(e);
            });
        }

        E call(String name) {
            String fn = name.toLowerCase();
            expect("(");
            boolean distinct = accept("DISTINCT");
            List<E> a = new ArrayList<>();
            boolean star = accept("*");
            if (!star && !accept(")")) {
                do a.add(expr()); while (accept(","));
                expect(")");
            } else if (star) {
                expect(")");
            }
            if (Arrays.asList("count", "sum", "avg", "min", "max", "array_agg").contains(fn)) {
                sawAggregate = true;
                return new Fn(null, e -> aggregate(fn, star ? null : a.get(0), distinct, e.group == null ? list(e) : new ArrayList<Object>(e.group)));
            }
            if (fn.equals("unnest_position")) return new Fn(null, e -> e.vars.getOrDefault("#pos " + a.get(0).name(), MISSING));
            if (fn.equals("meta")) {
                return new Fn(null, e -> {
                    String alias = a.isEmpty() ? (e.aliases.isEmpty() ? null : e.aliases.get(0)) : a.get(0).name();
                    String id = e.ids.get(alias);
                    return id == null ? MISSING : obj("id", id, "cas", (long) id.hashCode() & 0xffffffffL, "type", "json", "flags", 0,
                            "expiration", expiry.getOrDefault(e.vars.get(alias), 0L));
                });
            }
            return new Fn(null, e -> {
                List<Object> v = new ArrayList<>();
                for (E x : a) v.add(x.eval(e));
                return function(fn, v);
            });
        }

        Object aggregate(String fn, E arg, boolean distinct, List<Object> rows) {
            List<Object> vals = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Object r : rows) {
                Object v = arg == null ? true : arg.eval((Env) r);
                if (v == null || v == MISSING || (distinct && !seen.add(Json.write(v, false)))) continue;
                vals.add(v);
            }
            switch (fn) {
                case "count": return (long) vals.size();
                case "array_agg": return vals.isEmpty() ? null : vals;
                case "min": case "max":
                    Object best = null;
                    for (Object v : vals) if (best == null || (compare(v, best) < 0) == fn.equals("min")) best = v;
                    return best;
                default:
                    Object sum = 0L;
                    int n = 0;
                    for (Object v : vals) {
                        if (v instanceof Number) {
                            sum = arithmetic('+', sum, v);
                            n++;
                        }
                    }
                    if (n == 0) return null;
                    return fn.equals("sum") ? sum : arithmetic('/', sum, (long) n);
            }
        }

        Object function(String fn, List<Object> v) {
            for (Object x : v) if (x == MISSING && !fn.startsWith("if") && !fn.equals("coalesce")) return MISSING;
            Object a = v.isEmpty() ? null : v.get(0);
            String s = a instanceof String ? (String) a : null;
            switch (fn) {
                case "lower": return s == null ? null : s.toLowerCase();
                case "array_append": {
                    if (!(a instanceof List)) return null;
                    List<Object> l = new ArrayList<>(arr(a));
                    l.addAll(v.subList(1, v.size()));
                    return l;
                }
                case "nullif": return compare(a, v.get(1)) == 0 ? null : a;
                case "upper": return s == null ? null : s.toUpperCase();
                case "length": return s == null ? null : (long) s.length();
                case "trim": return s == null ? null : s.trim();
                case "ltrim": return s == null ? null : s.replaceAll("^\\s+", "");
                case "rtrim": return s == null ? null : s.replaceAll("\\s+$", "");
                case "substr": {
                    if (s == null || !(v.get(1) instanceof Number)) return null;
                    int from = ((Number) v.get(1)).intValue();
                    from = Math.max(0, Math.min(s.length(), from < 0 ? s.length() + from : from));
                    int to = v.size() > 2 ? Math.min(s.length(), from + num(v.get(2)).intValue()) : s.length();
                    return s.substring(from, Math.max(from, to));
                }
                case "contains": return s == null || !(v.get(1) instanceof String) ? null : s.contains((String) v.get(1));
                case "position": return s == null || !(v.get(1) instanceof String) ? null : (long) s.indexOf((String) v.get(1));
                case "replace": return s == null ? null : s.replace(String.valueOf(v.get(1)), String.valueOf(v.get(2)));
                case "concat": {
                    StringBuilder sb = new StringBuilder();
                    for (Object x : v) {
                        if (!(x instanceof String)) return null;
                        sb.append(x);
                    }
                    return sb.toString();
                }
                case "abs": case "ceil": case "floor": case "round": case "sqrt": case "trunc": {
                    if (!(a instanceof Number)) return null;
                    double d = ((Number) a).doubleValue();
                    double p = Math.pow(10, v.size() > 1 ? num(v.get(1)).intValue() : 0);
                    double r = fn.equals("abs") ? Math.abs(d) : fn.equals("ceil") ? Math.ceil(d) : fn.equals("floor") ? Math.floor(d) : fn.equals("sqrt") ? Math.sqrt(d)
                            : fn.equals("trunc") ? (d < 0 ? Math.ceil(d * p) : Math.floor(d * p)) / p
                            : v.size() > 1 ? Math.round(d * Math.pow(10, num(v.get(1)).intValue())) / Math.pow(10, num(v.get(1)).intValue()) : Math.round(d);
                    return Json.number(r);
                }
                case "tostring": case "to_string": case "to_str":
                    return a instanceof String ? a : a == null ? null : a instanceof Map || a instanceof List ? null : Json.write(a, false);
                case "tonumber": case "to_number": case "to_num":
                    if (a instanceof Number) return a;
                    if (a instanceof Boolean) return (Boolean) a ? 1L : 0L;
                    try {
                        return s == null ? null : Json.number(s.trim());
                    } catch (NumberFormatException e) {
                        return null;
                    }
                case "toboolean": case "to_boolean": case "to_bool": return a == null ? null : isTrue(a);
                case "type": case "typename": return typeName(a);
                case "array_length": return a instanceof List ? (long) arr(a).size() : null;
                case "array_contains": {
                    if (!(a instanceof List)) return null;
                    for (Object x : arr(a)) if (compare(x, v.get(1)) == 0) return true;
                    return false;
                }
                case "object_names": return a instanceof Map ? new ArrayList<Object>(map(a).keySet()) : null;
                case "ifmissing": case "ifmissingornull": case "ifnull": case "coalesce": case "nvl":
                    for (Object x : v) if (x != MISSING && (x != null || fn.equals("ifmissing"))) return x;
                    return null;
                case "regexp_like": case "regexp_contains":
                    if (s == null || !(v.get(1) instanceof String)) return null;
                    return fn.equals("regexp_like") ? s.matches((String) v.get(1)) : Pattern.compile((String) v.get(1)).matcher(s).find();
                default: throw new QueryError(3000, "syntax error - invalid function " + fn.toUpperCase());
            }
        }
    }

    // ---- values: MISSING, null, Boolean, Long/Double, String, List, Map ----

    static Object plain(Object v) {
        return v == MISSING ? "\u0000missing" : v;
    }

    static boolean isTrue(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v instanceof String) return !((String) v).isEmpty();
        if (v instanceof List) return !arr(v).isEmpty();
        return v instanceof Map && !map(v).isEmpty();
    }

    static Object both(Object a, Object b) {
        if (Boolean.FALSE.equals(truth(a)) || Boolean.FALSE.equals(truth(b))) return false;
        if (a == MISSING || b == MISSING) return MISSING;
        return a == null || b == null ? null : true;
    }

    static Object field(Object o, String name) {
        return o instanceof Map && map(o).containsKey(name) ? map(o).get(name) : MISSING;
    }

    static Object or(Object a, Object b) {
        if (Boolean.TRUE.equals(truth(a)) || Boolean.TRUE.equals(truth(b))) return true;
        if (a == MISSING && b == MISSING) return MISSING;
        return a == null || b == null || a == MISSING || b == MISSING ? null : false;
    }

    static Object truth(Object v) {
        return v == null || v == MISSING ? v : isTrue(v);
    }

    static Object negate(Object v) {
        return v == null || v == MISSING ? v : !isTrue(v);
    }

    static Object compareOp(String op, Object a, Object b) {
        if (a == MISSING || b == MISSING) return MISSING;
        if (a == null || b == null) return null;
        int c = compare(a, b);
        boolean sameKind = rank(a) == rank(b);
        switch (op) {
            case "=": case "==": return sameKind && c == 0;
            case "!=": case "<>": return !sameKind || c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            default: return c >= 0;
        }
    }

    static int rank(Object v) {
        if (v == MISSING) return 0;
        if (v == null) return 1;
        if (v instanceof Boolean) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return v instanceof List ? 5 : 6;
    }

    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof List) {
            List<Object> x = arr(a), y = arr(b);
            for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                int c = compare(x.get(i), y.get(i));
                if (c != 0) return c;
            }
            return Integer.compare(x.size(), y.size());
        }
        return ra <= 1 ? 0 : Json.write(a, false).compareTo(Json.write(b, false));
    }

    static Object arithmetic(char op, Object a, Object b) {
        if (a == MISSING || b == MISSING) return MISSING;
        if (!(a instanceof Number) || !(b instanceof Number)) return null;
        if (a instanceof Long && b instanceof Long && op != '/') {
            long x = (Long) a, y = (Long) b;
            if (op == '%') return y == 0 ? null : x % y;
            return op == '+' ? x + y : op == '-' ? x - y : x * y;
        }
        double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
        if ((op == '/' || op == '%') && y == 0) return null;
        return Json.number(op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : op == '/' ? x / y : x % y);
    }

    static String typeName(Object v) {
        if (v == MISSING) return "missing";
        if (v == null) return "null";
        if (v instanceof Boolean) return "boolean";
        if (v instanceof Number) return "number";
        if (v instanceof String) return "string";
        return v instanceof List ? "array" : "object";
    }

    static Number num(Object v) {
        if (!(v instanceof Number)) throw new QueryError(5030, "Invalid number: " + Json.write(v == MISSING ? null : v, false));
        return (Number) v;
    }

    static String str(Map<String, Object> q, String name, String def) {
        Object v = q.get(name);
        return v == null ? def : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object v) {
        if (!(v instanceof Map)) throw new QueryError(5030, "Expected an object");
        return (Map<String, Object>) v;
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object v) {
        return (List<Object>) v;
    }

    static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json", Json.write(body, false));
    }

    /** JSON text to and from the value model above. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.space();
            if (p.i != text.length()) throw new QueryError(5030, "Invalid JSON at position " + p.i);
            return v;
        }

        static Number number(String t) {
            if (t.matches("-?\\d+")) {
                try {
                    return Long.parseLong(t);
                } catch (NumberFormatException e) {
                    // too large: a double below
                }
            }
            return Double.parseDouble(t);
        }

        static Number number(double d) {
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Number) (long) d : (Number) d;
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        Object value() {
            space();
            if (i >= s.length()) throw new QueryError(5030, "Unexpected end of JSON");
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                space();
                char close = c == '{' ? '}' : ']';
                if (i < s.length() && s.charAt(i) == close) {
                    i++;
                } else {
                    while (true) {
                        if (c == '{') {
                            space();
                            String k = (String) value();
                            space();
                            if (s.charAt(i++) != ':') throw new QueryError(5030, "Expected : at position " + (i - 1));
                            m.put(k, value());
                        } else {
                            l.add(value());
                        }
                        space();
                        char d = i < s.length() ? s.charAt(i++) : 0;
                        if (d == close) break;
                        if (d != ',') throw new QueryError(5030, "Expected , or " + close + " at position " + (i - 1));
                    }
                }
                return c == '{' ? m : l;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char d = s.charAt(i++);
                    if (d == '\\') {
                        char e = s.charAt(i++);
                        if (e == 'u') {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                            i += 4;
                        } else {
                            sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                        }
                    } else {
                        sb.append(d);
                    }
                }
                i++;
                return sb.toString();
            }
            int st = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(st, i);
            if (t.equals("true") || t.equals("false")) return t.equals("true");
            if (t.equals("null")) return null;
            try {
                return number(t);
            } catch (NumberFormatException e) {
                throw new QueryError(5030, "Invalid JSON value at position " + st);
            }
        }

        static String write(Object v, boolean pretty) {
            StringBuilder sb = new StringBuilder();
            write(v, pretty, "", sb);
            return sb.toString();
        }

        static void write(Object v, boolean pretty, String indent, StringBuilder sb) {
            String in = indent + "    ", nl = pretty ? "\n" : "";
            if (v instanceof Map || v instanceof List) {
                boolean isMap = v instanceof Map;
                Collection<?> items = isMap ? map(v).entrySet() : arr(v);
                sb.append(isMap ? '{' : '[');
                boolean first = true;
                for (Object item : items) {
                    sb.append(first ? "" : ",").append(nl).append(pretty ? in : "");
                    first = false;
                    if (isMap) {
                        Map.Entry<?, ?> e = (Map.Entry<?, ?>) item;
                        quote((String) e.getKey(), sb);
                        sb.append(pretty ? ": " : ":");
                        item = e.getValue();
                    }
                    write(item, pretty, in, sb);
                }
                if (!first) sb.append(nl).append(pretty ? indent : "");
                sb.append(isMap ? '}' : ']');
            } else if (v instanceof String) {
                quote((String) v, sb);
            } else if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())) {
                sb.append("null");
            } else {
                sb.append(v == MISSING ? "null" : String.valueOf(v));
            }
        }

        static void quote(String s, StringBuilder sb) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}

package JalvaNix;

import java.net.URLDecoder;

public class ProcedureLoader {
    private final BaseStatement.Config config;
    private final Object options;

    public ProcedureLoader(BaseStatement.Config config, Object options) {
        this.config = config;
        this.options = options;
    }

    /**
     * The procedure's script (the product's own, else the file); null if there is none.
     */
    public ProcedureDef load(String fileName, int mode) throws Exception {
        ParsedScript script = XmlEscaper.loadSource(null, fileName, null, fileName);
        if (script == null) {
            script = XmlEscaper.loadScript(null, fileName, XmlEscaper.getHomeDir(fileName));
        }
        return script == null ? null : new ProcedureDef(script);
    }

    /**
     * A request for the call (as CallBuilder writes it): its parameters in _input, its rows to the output.
     */
    public Object compile(String call, ProcedureOutput output) throws Exception {
        ODataRequest request = new ODataRequest(null, null, null, null, output, 0);
        int query = call.indexOf('?');
        if (query >= 0) {
            for (String pair : call.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                request.getItem("_input").putValue(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return request;
    }

    public void run(Object compiled, ProcedureDef definition) throws Exception {
        definition.getScript().execute((ODataRequest) compiled);
    }
}

package JalvaNix;

import java.util.Vector;

public abstract class ScriptBlock implements NodeVisitor {
    protected ParsedScript script;
    protected String inputData;
    protected Vector rows;

    /**
     * Loads the script of the given name (the product's own, else the file); docName is the input data.
     */
    public ScriptBlock(ODataRequest req, String name, String docName) throws PrefixedException {
        script = XmlEscaper.loadSource(req, name, null, name);
        if (script == null) {
            CompiledScript compiled = new CompiledScript(name, XmlEscaper.getHomeDir(name));
            compiled.compile();
            script = compiled;
        }
        inputData = docName;
    }

    public ScriptBlock(ODataRequest req, String name) throws PrefixedException {
        this(req, name, null);
    }

    public abstract void run(ODataRequest req, boolean processNext) throws PrefixedException;
}

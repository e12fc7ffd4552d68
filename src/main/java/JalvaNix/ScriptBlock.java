package JalvaNix;

import java.util.Vector;

public abstract class ScriptBlock implements NodeVisitor {
    protected ParsedScript script;
    protected String inputData;
    protected Vector rows;

    public ScriptBlock(ODataRequest req, String name, String docName) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public ScriptBlock(ODataRequest req, String name) throws PrefixedException {
        this(req, name, null);
    }

    public abstract void run(ODataRequest req, boolean processNext) throws PrefixedException;
}

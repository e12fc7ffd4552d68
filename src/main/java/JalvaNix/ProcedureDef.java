package JalvaNix;

/**
 * A loaded procedure: its script.
 */
public class ProcedureDef {
    private final ParsedScript script;

    public ProcedureDef(ParsedScript script) {
        this.script = script;
    }

    public ParsedScript getScript() {
        return script;
    }
}

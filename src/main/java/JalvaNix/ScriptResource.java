package JalvaNix;

/**
 * A script as a resource: it runs with its frame on the request's frame stack.
 */
public class ScriptResource implements ResourceHandler {
    private final ParsedScript script;
    private final ResourceFrame frame = new ResourceFrame();

    public ScriptResource(ParsedScript script) {
        this.script = script;
    }

    @Override
    public ResourceFrame getFrame() {
        return frame;
    }

    @Override
    public void handle(ODataRequest request) throws PrefixedException {
        request.scope.frames.push(frame);
        try {
            script.execute(request);
        } finally {
            request.scope.frames.pop();
        }
    }
}

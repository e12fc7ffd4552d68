package JalvaNix;

public class CompiledScript implements ParsedScript {
    public PathNode rootNode;
    private String fullPath;
    private String homeDir;

    public CompiledScript(String fullPath, String homeDir) {
        this.fullPath = fullPath;
        this.homeDir = homeDir;
    }

    public void compile() throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public PathNode getRootNode() {
        return rootNode;
    }

    @Override
    public void execute(ODataRequest request) throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}

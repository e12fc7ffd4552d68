package JalvaNix;

public class NodeKind {
    public String directory;

    public NodeKind(String directory) {
        this.directory = directory;
    }
}

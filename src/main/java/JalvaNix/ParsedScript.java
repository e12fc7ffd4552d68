package JalvaNix;

public interface ParsedScript {
    PathNode getRootNode();

    void execute(ODataRequest request) throws PrefixedException;
}

package JalvaNix;

public interface ResourceHandler {
    ResourceFrame getFrame();

    void handle(ODataRequest request) throws PrefixedException;
}

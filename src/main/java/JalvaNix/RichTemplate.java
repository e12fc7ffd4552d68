package JalvaNix;

public interface RichTemplate {
    ResourceFrame getDocument();

    void write(ODataRequest request) throws PrefixedException;
}

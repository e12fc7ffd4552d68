package JalvaNix;

public interface SchemaSource {
    String getDescription();

    void execute(RequestContext context) throws PrefixedException;
}

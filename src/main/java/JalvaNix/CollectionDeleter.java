package JalvaNix;

public class CollectionDeleter extends CouchbaseRestClient implements SchemaSource {
    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}

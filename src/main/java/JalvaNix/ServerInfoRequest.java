package JalvaNix;

public class ServerInfoRequest implements SchemaSource {
    @Override
    public String getDescription() {
        return "GET /pools";
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}

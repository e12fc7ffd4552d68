package JalvaNix;

/** Tests the connection: the settings are checked and the server's version read (BaseProcedure.configure). */
public class TestConnectionProcedure extends BaseProcedure implements SchemaSource {
    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        configure(context);
        context.put("success", "true");
        context.commitColumn();
    }
}

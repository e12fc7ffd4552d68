package JalvaNix;

public class DefaultQueryOptions extends QueryOptions {

    public DefaultQueryOptions() {
        super(new ParserState());
    }
}

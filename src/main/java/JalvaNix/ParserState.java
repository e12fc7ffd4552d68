package JalvaNix;

public class ParserState {
    private BaseQueryTranslator translator;

    public BaseQueryTranslator getTranslator() {
        return translator;
    }
}

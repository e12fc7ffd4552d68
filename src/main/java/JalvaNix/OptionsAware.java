package JalvaNix;

public interface OptionsAware {
    void finish(RequestContext context) throws PrefixedException;
}

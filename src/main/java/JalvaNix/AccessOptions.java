package JalvaNix;

public class AccessOptions {
    public boolean delegateQueries;
    public boolean delegateMetadata;
}

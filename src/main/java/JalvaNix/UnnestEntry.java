package JalvaNix;

public class UnnestEntry {
    public String alias;
    public String parentAlias;
    public boolean outer;
}

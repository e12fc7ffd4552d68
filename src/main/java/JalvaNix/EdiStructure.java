package JalvaNix;

public abstract class EdiStructure {

    public abstract boolean hasOptionalElement(String name);
}

package JalvaNix;

public class Capabilities {
    public String[] unsupportedOperations;
}

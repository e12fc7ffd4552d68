package JalvaNix;

public class DialectParameters {
}

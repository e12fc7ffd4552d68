package JalvaNix;

public class DialectContext {
}

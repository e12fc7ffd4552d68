package JalvaNix;

public class StatementOptions {
}

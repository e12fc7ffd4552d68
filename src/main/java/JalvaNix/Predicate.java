package JalvaNix;

public abstract class Predicate {
}

package JalvaNix;

public class PredicateRewriter {
    protected Predicate rewritePredicate(Predicate predicate) throws Exception {
        return predicate;
    }
}

package JalvaNix;

public interface ScopeRule {
    TableRef rewrite(TableRef table, SourceKind sourceKind);

    boolean allowsFilter(TableRef table, SourceKind sourceKind);

    boolean allowsProjection(TableRef table, SourceKind sourceKind);
}

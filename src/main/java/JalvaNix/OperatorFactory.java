package JalvaNix;

public interface OperatorFactory {
    Operator create(ParsedStatement node, RequestContext request, TableRef table, JoinType joinType) throws Exception;
}

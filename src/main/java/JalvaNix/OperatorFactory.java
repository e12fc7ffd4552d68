package JalvaNix;

public interface OperatorFactory {
    Operator create(QueryNode2 node, RequestContext request, TableRef table, JoinType joinType) throws Exception;
}

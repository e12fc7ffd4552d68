package JalvaNix;

public class JoinClause implements SyntaxNode, Cloneable {
    private final JoinType joinType;
    private final TableRef table;
    private final SqlCondition condition;

    public JoinClause(JoinType joinType, TableRef table, SqlCondition condition) {
        this.joinType = joinType;
        this.table = table;
        this.condition = condition;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public TableRef getTable() {
        return table;
    }

    public TableRef getJoinedTable() {
        return table;
    }

    public TableRef getRightTable() {
        return table;
    }

    public TableRef getTableRef() {
        return table;
    }

    public SqlCondition getCondition() {
        return condition;
    }

    // The join's SQL keywords, such as "LEFT JOIN"
    public String getKeyword() {
        return joinType == null ? null : joinType + " JOIN";
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}

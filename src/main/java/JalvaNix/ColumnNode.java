package JalvaNix;

import java.util.ArrayList;
import java.util.List;

public abstract class ColumnNode implements ExpressionNode {
    protected final Clause clause;
    protected String alias;
    private final List<ExpressionNode> children = new ArrayList<ExpressionNode>();
    private ConstantValue resultType;
    private Argument info;
    protected int dataType = java.sql.Types.VARCHAR;

    protected ColumnNode(Clause clause, ExpressionNode child) {
        this.clause = clause;
        children.add(child);
    }

    public List<ExpressionNode> getChildren() {
        return children;
    }

    public int getDataType() {
        return dataType;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Argument getInfo() {
        return info;
    }

    @Override
    public ConstantValue getResultType() {
        return resultType;
    }

    protected abstract Argument buildInfo(ResolveContext context) throws Exception;

    // Builds the column's metadata
    public void prepare(ResolveContext context) throws Exception {
        info = buildInfo(context);
    }

    // The column's value for the current row
    public ConstantValue evaluate(EvalContext context) throws Exception {
        resultType = resolveChild(context, info, true);
        return resultType;
    }

    protected abstract ConstantValue resolveChild(EvalContext context, Argument targetInfo, boolean fetchRow) throws Exception;
}

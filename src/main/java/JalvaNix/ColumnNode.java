package JalvaNix;

import java.util.ArrayList;
import java.util.List;

public abstract class ColumnNode implements ExpressionNode {
    protected final Clause clause;
    protected String alias;
    private final List<ExpressionNode> children = new ArrayList<ExpressionNode>();
    private ConstantValue resultType;

    protected ColumnNode(Clause clause, ExpressionNode child) {
        this.clause = clause;
        children.add(child);
    }

    public List<ExpressionNode> getChildren() {
        return children;
    }

    public int getDataType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConstantValue getResultType() {
        return resultType;
    }

    protected abstract Argument buildInfo(ResolveContext context) throws Exception;

    public void prepare(ResolveContext context) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected abstract ConstantValue resolveChild(EvalContext context, Argument targetInfo, boolean fetchRow) throws Exception;
}

package JalvaNix;

public class StatementFlag {
    private boolean describeOnly;

    public StatementFlag(boolean describeOnly) {
        this.describeOnly = describeOnly;
    }

    public boolean isDescribeOnly() {
        return describeOnly;
    }
}

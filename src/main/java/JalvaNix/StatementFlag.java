package JalvaNix;

public class StatementFlag {
    private boolean describeOnly;

    public boolean isDescribeOnly() {
        return describeOnly;
    }
}

package JalvaNix;

public interface Evaluable {
    boolean isEnabled(boolean isAllRows);

    Value buildResult(boolean isAllRows);

    void process(SqlVisitor visitor) throws Exception;
}

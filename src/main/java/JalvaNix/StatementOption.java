package JalvaNix;

public class StatementOption {
    private final Object value;

    public StatementOption(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}

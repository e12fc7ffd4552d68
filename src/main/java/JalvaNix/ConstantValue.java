package JalvaNix;

public class ConstantValue {
    private final String name;

    public ConstantValue(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

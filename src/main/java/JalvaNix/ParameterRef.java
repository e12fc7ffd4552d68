package JalvaNix;

public class ParameterRef extends Expression {
    private final String name;

    public ParameterRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isParameter() {
        return true;
    }
}

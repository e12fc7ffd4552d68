package JalvaNix;

public class OutputAdapter {
    private OutputDescriptor definition;

    public OutputAdapter(OutputDescriptor definition) {
        this.definition = definition;
    }

    public OutputDescriptor getDefinition() {
        return definition;
    }
}

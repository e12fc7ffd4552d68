package JalvaNix;

public abstract class SchemaObject {

    public abstract String getName();

    public abstract String getLabel();

    public abstract int getKind();

    public abstract Segment getTarget();

    public abstract Segment getSource();
}

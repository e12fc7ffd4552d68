package JalvaNix;

public interface SchemaListener {
}

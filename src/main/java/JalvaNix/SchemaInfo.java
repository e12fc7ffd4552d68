package JalvaNix;

public class SchemaInfo {
}

package JalvaNix;

public class TypeName {
}

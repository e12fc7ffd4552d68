package JalvaNix;

public class NodeReference {
}

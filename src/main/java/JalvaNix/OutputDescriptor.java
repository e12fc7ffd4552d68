package JalvaNix;

public interface OutputDescriptor {
}

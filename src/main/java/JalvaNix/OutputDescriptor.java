package JalvaNix;

/**
 * A user output definition: it receives the rows of an invoked operation.
 */
public interface OutputDescriptor extends NodeVisitor {
}

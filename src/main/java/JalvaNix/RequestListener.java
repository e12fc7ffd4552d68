package JalvaNix;

/**
 * The listener of an engine request: it receives the rows the request pushes.
 */
public interface RequestListener extends NodeVisitor {
}

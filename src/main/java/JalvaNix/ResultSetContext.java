package JalvaNix;

/**
 * Marker interface extending {@link ParseContext}.
 */
public interface ResultSetContext extends ParseContext {
}

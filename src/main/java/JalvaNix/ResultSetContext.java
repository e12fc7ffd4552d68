package JalvaNix;

/**
 * Marker interface extending {@link QueryContext}.
 */
public interface ResultSetContext extends ParseContext {
}

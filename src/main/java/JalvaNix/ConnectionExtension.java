package JalvaNix;

/**
 * Marker interface extending {@link ConnectionListener}.
 */
public interface ConnectionExtension extends ConnectionListener {
}

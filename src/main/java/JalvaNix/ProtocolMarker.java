package JalvaNix;

/**
 * Marker interface.
 */
public interface ProtocolMarker {

}

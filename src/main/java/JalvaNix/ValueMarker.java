/*
 * Extends Marker without adding any members of its own.
 */
package JalvaNix;

public interface ValueMarker extends Marker {
}

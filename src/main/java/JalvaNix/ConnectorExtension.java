/*
 * Adds no members to Extension; it only declares a narrower subtype of it.
 */
package JalvaNix;

public interface ConnectorExtension
        extends Extension {
}

/*
 * An empty marker interface that declares no members.
 */
package JalvaNix;

public interface RowMarker
{
}

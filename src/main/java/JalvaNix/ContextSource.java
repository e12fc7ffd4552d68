/*
 * Marker type: an EventSink under another name, adding no members of its own.
 */
package JalvaNix;

public interface ContextSource extends EventSink
{
}

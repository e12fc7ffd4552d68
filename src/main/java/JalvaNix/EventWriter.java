/*
 * Adds to EventSink setters for a status, a detailed status message and named flag arrays.
 */
package JalvaNix;

public interface EventWriter extends EventSink {
   public void setStatus(int code, String message);

   public void setStatusMessage(int code, String message, String detail);

   public void setFlags(String name, boolean[] flags);
}

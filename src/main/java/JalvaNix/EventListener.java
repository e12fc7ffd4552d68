/*
 * Receives command messages with text, and progress updates with elapsed time.
 */
package JalvaNix;

public interface EventListener {

    public abstract void onMessage(int command, String info);

    public abstract void onProgress(long elapsed, int progressStatus);
}

/*
 * Callback interface for reporting wire traffic, where each event carries a direction value. It
 * has separate methods for errors, warnings, status, text, raw packets or data with encoding and
 * compression flags, frame bounds, named markers and ranges, plus flush.
 */
package JalvaNix;

public interface WireSink extends EventSink {
    public void onError(final int direction, final String payload);

    public void onNamedTag(final String name, final int direction, final String payload);

    public void onWarning(final int direction, final String payload);

    public void onStatus(final int direction, final String payload);

    public void flush();

    public void onText(final int direction, final String tag, final String payload);

    public void onPacket(final int direction, final String tag, final int length, final byte[] data,
    final boolean encoded, final boolean compressed);

    public void onRange(final String name, final int direction, final int expected);

    public void onNamed(final String name, final int direction);

    public void onFrame(final int direction, final int offset, final int length, final int flags);

    public void onData(final int direction, final String tag, final int length, final byte[] data,
    final boolean encoded, final boolean compressed);
}

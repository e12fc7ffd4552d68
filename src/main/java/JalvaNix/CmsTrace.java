package JalvaNix;

public final class CmsTrace {

    private CmsTrace() {
    }

    /** Logs the DER encoding of an element in hex at the verbose level (3). */
    public static void dump(LogListener log, Asn1Element element, String category) {
        if (log != null && log.isEnabled() && log.getLogLevel() >= 3) {
            log.logWithLevel(3, element.getClass().getSimpleName() + ": " + CmsUtil.toHex(element.encode()), category);
        }
    }
}

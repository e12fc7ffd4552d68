package JalvaNix;

public final class CmsTrace {

    private CmsTrace() {
    }

    public static void dump(LogListener log, Asn1Element element, String category) {
        throw new UnsupportedOperationException();
    }
}

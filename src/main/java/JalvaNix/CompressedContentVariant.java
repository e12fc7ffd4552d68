package JalvaNix;

public class CompressedContentVariant extends Asn1Element {
    protected CmsContext context;

    public CompressedContentVariant(CmsContext context) {
        this.context = context;
    }
}

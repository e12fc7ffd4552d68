package JalvaNix;

public class CompressedContent extends Asn1Element {
    protected CmsContext context;

    public CompressedContent(CmsContext context) {
        this.context = context;
    }
}

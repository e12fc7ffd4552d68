package JalvaNix;

public class SignedData extends Asn1Element {
    protected CmsContext context;

    public SignedData(CmsContext context) {
        this.context = context;
    }
}

package JalvaNix;

public class DataContent extends Asn1Element {
    protected CmsContext context;

    public DataContent(CmsContext context) {
        this.context = context;
    }
}

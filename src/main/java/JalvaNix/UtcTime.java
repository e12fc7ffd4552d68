package JalvaNix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UtcTime extends Asn1Element {
    public Date value;

    public UtcTime() {
        tag = 23;
    }

    public void setNow() {
        value = new Date();
    }

    @Override
    protected byte[] contentBytes() {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return CmsUtil.toBytes(format.format(value));
    }
}

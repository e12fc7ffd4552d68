package JalvaNix;

import java.util.Date;

public class UtcTime extends Asn1Element {
    public Date value;

    public UtcTime() {
        tag = 23;
    }

    public void setNow() {
        value = new Date();
    }
}

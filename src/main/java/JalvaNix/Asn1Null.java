package JalvaNix;

public class Asn1Null extends Asn1Element {

    public Asn1Null() {
        tag = 5;
    }
}

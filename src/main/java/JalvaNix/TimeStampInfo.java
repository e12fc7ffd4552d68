package JalvaNix;

public class TimeStampInfo extends Asn1Element {
}

package JalvaNix;

public class PkiResponse extends Asn1Element {
}

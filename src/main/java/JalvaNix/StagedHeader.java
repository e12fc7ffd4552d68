package JalvaNix;

public class StagedHeader extends Asn1Element {
}

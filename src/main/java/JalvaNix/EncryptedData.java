package JalvaNix;

public class EncryptedData extends Asn1Element {
}

package JalvaNix;

public class RsaPublicKeyStructure extends Asn1Element {
    public BigIntElement modulus = new BigIntElement();
    public BigIntElement publicExponent = new BigIntElement();
}

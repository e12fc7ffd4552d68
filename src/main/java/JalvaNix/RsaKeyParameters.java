package JalvaNix;

public class RsaKeyParameters {
    public byte[] modulus;
    public byte[] exponent;
}

package JalvaNix;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public final class CryptoFactory {

    private CryptoFactory() {
    }

    /** Encrypts a content key for a recipient's RSA key, with PKCS#1 v1.5 or with OAEP. */
    public static byte[] wrapKey(Object keyParameters, byte[] secret, boolean oaep, byte[] label, String digest,
                                 String mgf1Digest) throws CryptoException {
        if (!(keyParameters instanceof RsaKeyParameters)) {
            throw new CryptoException("Key transport is only supported with RSA keys.");
        }
        RsaKeyParameters rsa = (RsaKeyParameters) keyParameters;
        try {
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, rsa.modulus), new BigInteger(1, rsa.exponent));
            Cipher cipher = Cipher.getInstance(oaep ? "RSA/ECB/OAEPPadding" : "RSA/ECB/PKCS1Padding");
            if (oaep) {
                cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec),
                        new OAEPParameterSpec(jdkHashName(digest), "MGF1", new MGF1ParameterSpec(jdkHashName(mgf1Digest)),
                                new PSource.PSpecified(label)));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
            }
            return cipher.doFinal(secret);
        } catch (GeneralSecurityException ex) {
            throw new CryptoException(StringUtil.getMessage(ex));
        }
    }

    public static CipherSpec getCipher(String name) throws CryptoException {
        switch (name) {
            case "3des":
                return new JceCipherSpec("DESede");
            case "des":
                return new JceCipherSpec("DES");
            case "rc2":
                return new JceCipherSpec("RC2");
            case "aes":
                return new JceCipherSpec("AES");
            case "rc4":
                return new Rc4CipherSpec();
            case "aes-gcm":
                return new GcmCipherFactory();
            default:
                throw new CryptoException("Unsupported cipher: " + name);
        }
    }

    public static void setMode(CipherSpec cipher, int mode) {
        cipher.mode = mode;
    }

    /** The JDK's name of a hash (sha1, sha-256, md5 ...). */
    static String jdkHashName(String digest) {
        String name = TextUtil.normalizeHashAlgorithm(digest);
        return name.equals("sha1") ? "SHA-1" : name.toUpperCase();
    }
}

package JalvaNix;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A block cipher of the JDK (AES, DES, DESede, RC2) with PKCS#5 padding, in CBC mode (2) or ECB. */
public class JceCipherSpec extends CipherSpec {
    private final String algorithm;

    public JceCipherSpec(String algorithm) {
        this.algorithm = algorithm;
        this.mode = 2;
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        return new JceCipherEngine(init(Cipher.ENCRYPT_MODE, key, iv));
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        return new JceCipherEngine(init(Cipher.DECRYPT_MODE, key, iv));
    }

    private Cipher init(int operation, byte[] key, byte[] iv) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + ((mode == 2) ? "/CBC/PKCS5Padding" : "/ECB/PKCS5Padding"));
            SecretKeySpec secret = new SecretKeySpec(key, algorithm);
            if (mode != 2) {
                cipher.init(operation, secret);
            } else if (algorithm.equals("RC2")) {
                cipher.init(operation, secret, new RC2ParameterSpec(key.length * 8, iv));
            } else {
                cipher.init(operation, secret, new IvParameterSpec(iv));
            }
            return cipher;
        } catch (GeneralSecurityException ex) {
            throw new CryptoException(algorithm + ": " + StringUtil.getMessage(ex));
        }
    }
}

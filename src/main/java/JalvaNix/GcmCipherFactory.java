package JalvaNix;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-GCM: an authenticated encryptor over additional data, its tag taken apart from the ciphertext. */
public class GcmCipherFactory extends CipherSpec {
    protected int tagLength = 128;

    public void setTagLength(int bits) {
        this.tagLength = bits;
    }

    public CipherEngine createAeadEngine(byte[] key, byte[] iv, byte[] aad) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(tagLength, iv));
            cipher.updateAAD(aad);
            return new GcmCipherEngine(cipher, tagLength / 8);
        } catch (GeneralSecurityException ex) {
            throw new CryptoException("AES-GCM: " + StringUtil.getMessage(ex));
        }
    }
}

package JalvaNix;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** RC4 (Bouncy Castle's ARCFOUR) that drops the first discardCount bytes of its key stream. RC4 takes no IV. */
public class Rc4Encryptor extends JceCipherEngine {

    public Rc4Encryptor(byte[] key, byte[] iv, int discardCount, int streamCount) throws CryptoException {
        super(create(Cipher.ENCRYPT_MODE, key));
        cipher.update(new byte[discardCount]);
    }

    static Cipher create(int operation, byte[] key) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR", HashEngine.provider());
            cipher.init(operation, new SecretKeySpec(key, "ARCFOUR"));
            return cipher;
        } catch (GeneralSecurityException ex) {
            throw new CryptoException("RC4: " + StringUtil.getMessage(ex));
        }
    }
}

package JalvaNix;

import javax.crypto.Cipher;

/** RC4 (Bouncy Castle's ARCFOUR) that drops the first discardCount bytes of its key stream. RC4 takes no IV. */
public class Rc4Decryptor extends JceCipherEngine {

    public Rc4Decryptor(byte[] key, byte[] iv, int discardCount, int streamCount) throws CryptoException {
        super(Rc4Encryptor.create(Cipher.DECRYPT_MODE, key));
        cipher.update(new byte[discardCount]);
    }
}

package JalvaNix;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hash and HMAC engine over the JDK; what the JDK lacks (md4, ripemd160, keccak) comes from the Bouncy Castle provider.
 * md5sha1 is the MD5 hash followed by the SHA-1 hash.
 */
public class HashEngine {
    private static Provider bouncyCastle;

    private MessageDigest digest;
    private MessageDigest second;
    private Mac mac;
    private byte[] result = new byte[0];
    private boolean unsupported;

    /** Whether the JDK itself, without Bouncy Castle, has the hash or HMAC. */
    public static boolean isPlatformSupported(String name) {
        try {
            if (name.toLowerCase().startsWith("hmac")) {
                Mac.getInstance(macName(name));
            } else if (!name.equalsIgnoreCase("md5sha1")) {
                MessageDigest.getInstance(digestName(name));
            }
            return true;
        } catch (NoSuchAlgorithmException ex) {
            return false;
        }
    }

    public void initHash(String name) throws HashInitException {
        result = new byte[0];
        try {
            if (name.equalsIgnoreCase("md5sha1")) {
                digest = MessageDigest.getInstance("MD5");
                second = MessageDigest.getInstance("SHA-1");
            } else {
                digest = isPlatformSupported(name) ? MessageDigest.getInstance(digestName(name))
                        : MessageDigest.getInstance(digestName(name), provider());
                second = null;
            }
        } catch (NoSuchAlgorithmException ex) {
            unsupported = true;
            throw new HashInitException(name + ": " + ex.getMessage());
        }
    }

    public void initHmac(String name, byte[] key) throws HashInitException {
        result = new byte[0];
        try {
            mac = isPlatformSupported(name) ? Mac.getInstance(macName(name)) : Mac.getInstance(macName(name), provider());
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        } catch (NoSuchAlgorithmException ex) {
            unsupported = true;
            throw new HashInitException(name + ": " + ex.getMessage());
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new HashInitException(name + ": " + ex.getMessage());
        }
    }

    public void updateHash(byte[] data, boolean last) {
        digest.update(data);
        if (second != null) {
            second.update(data);
        }
        if (last) {
            result = (second == null) ? digest.digest() : CmsUtil.concat(digest.digest(), second.digest());
        }
    }

    public void updateHmac(byte[] data, boolean last) {
        mac.update(data);
        if (last) {
            result = mac.doFinal();
        }
    }

    public byte[] getHash() {
        return result;
    }

    public byte[] getHmac() {
        return result;
    }

    /** Whether the last initialization failed because the algorithm is unknown. */
    public boolean isUnsupported() {
        return unsupported;
    }

    static synchronized Provider provider() {
        if (bouncyCastle == null) {
            bouncyCastle = new org.bouncycastle.jce.provider.BouncyCastleProvider();
        }
        return bouncyCastle;
    }

    /** md5, sha1, sha512_224, sha3_256, keccak256 ... to the JCA names MD5, SHA-1, SHA-512/224, SHA3-256, KECCAK-256. */
    private static String digestName(String name) {
        String n = name.toUpperCase();
        if (n.startsWith("SHA3_")) {
            return "SHA3-" + n.substring(5);
        }
        if (n.startsWith("SHA512_")) {
            return "SHA-512/" + n.substring(7);
        }
        if (n.startsWith("SHA") || n.startsWith("KECCAK")) {
            return n.replaceFirst("(\\d+)$", "") + "-" + n.replaceFirst("^\\D+", "");
        }
        return n;
    }

    /** hmacsha256 ... to HmacSHA256. */
    private static String macName(String name) {
        return "Hmac" + name.substring(4).toUpperCase();
    }
}

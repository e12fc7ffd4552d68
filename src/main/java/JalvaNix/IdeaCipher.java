/*
 * Encrypts or decrypts one 8-byte block in place with the IDEA cipher, treating it as four 16-bit
 * big-endian words. expandKey builds the 52 encryption subkeys from the key bytes.
 * deriveDecryptionKey turns those into a decryption schedule, so the same cipherBlock routine does
 * both directions depending on which subkey array it is given. mulModIdea multiplies modulo 65537,
 * where the word 0 stands for 65536. mulInverse finds the inverses that the decryption schedule
 * needs.
 */
package JalvaNix;

/**
 * The International Data Encryption Algorithm (IDEA), working on 64-bit blocks.
 */
public class IdeaCipher extends CipherSpec {
    private static short readShort(byte[] bytes, int offset) {
        return (short) (((bytes[offset] << 8) & 0xFF00) |
                (bytes[offset + 1] & 0xFF));
    }

    private static void writeShort(short s, byte[] bytes, int offset) {
        bytes[offset] = (byte) (s >>> 8);
        bytes[offset + 1] = (byte) s;
    }

    static void expandKey(byte[] inKey, short[] outKey) {
        for (int i = 0; i < outKey.length; i++) {
            // The first inKey.length/2 words are copied straight from the key bytes. Each later
            // word joins the low 7 bits of one earlier word with the high 9 bits of another, so
            // every group of eight words is the key rotated further.
            if (i < inKey.length / 2) {
                outKey[i] = readShort(inKey, i * 2);
            } else {
                outKey[i] = (short) ((((outKey[((i + 1) % 8 != 0) ? i - 7 : i - 15] & 0xffff) << 9) |
                        ((outKey[((i + 2) % 8 < 2) ? (i - 14) : (i - 6)] & 0xffff) >>> 7)) & 0xffff);
            }
        }
    }

    /**
     * Reads the 52 encryption subkeys front to back and writes them from the back of outKey
     * forward. Additive subkeys are negated mod 65536 and multiplicative ones are inverted mod
     * 65537. outKey must hold at least 52 entries.
     */
    static void deriveDecryptionKey(byte[] inKey, short[] outKey) {
        short[] tempKey = new short[52];
        int i = 0;

        expandKey(inKey, tempKey);
        outKey[48] = mulInverse(tempKey[i++]);
        outKey[49] = (short) (-tempKey[i++] & 0xffff);
        outKey[50] = (short) (-tempKey[i++] & 0xffff);
        outKey[51] = mulInverse(tempKey[i++]);

        for (int ii = 42; ii >= 0; ii -= 6) {
            outKey[ii + 4] = tempKey[i++];
            outKey[ii + 5] = tempKey[i++];
            outKey[ii] = mulInverse(tempKey[i++]);
            // For the middle rounds the two additive subkeys are stored swapped, because
            // cipherBlock swaps x2 and x3 every round. The group at index 0 pairs with the output
            // step, which has no swap, so its order is kept.
            if (ii > 0) {
                outKey[ii + 2] = (short) (-tempKey[i++] & 0xffff);
                outKey[ii + 1] = (short) (-tempKey[i++] & 0xffff);
            } else {
                outKey[1] = (short) (-tempKey[i++] & 0xffff);
                outKey[2] = (short) (-tempKey[i++] & 0xffff);
            }
            outKey[ii + 3] = mulInverse(tempKey[i++]);
        }
    }

    static void cipherBlock(byte[] inBuf, short[] key) {
        int ii;
        int round;
        short x1;
        short x2;
        short x3;
        short x4;
        //
        // unpack bytes
        //
        x1 = readShort(inBuf, 0);
        x2 = readShort(inBuf, 2);
        x3 = readShort(inBuf, 4);
        x4 = readShort(inBuf, 6);

        short p;
        short q;

        // Each of the 8 rounds uses six subkeys, which is 48 in total. The output step uses the
        // last four, for 52.
        for (round = 8, ii = 0; round > 0; --round) {
            short t1;
            short t2;
            short t3;
            short t4;
            short t5;
            short t6;
            short t7;
            t1=mulModIdea(x1,key[ii++]);
            t2=(short)((x2+key[ii++])&0xffff);
            t3=(short)((x3+key[ii++])&0xffff);
            t4=mulModIdea(x4,key[ii++]);
            t5=mulModIdea((short)(t1^t3),key[ii++]);
            t6=mulModIdea((short)((t2^t4)+t5&0xffff),key[ii++]);
            t7=(short)((t5+t6)&0xffff);

            x1 = (short) (t1 ^ t6);
            x4 = (short) (t4 ^ t7);
            p = (short) (t7 ^ t2);
            q = (short) (t6 ^ t3);
            x2 = q;
            x3 = p;
        }
        //
        // Generate output by hooking up the key entries to the
        // final four remixed values:
        //
        short p1 = mulModIdea(x1, key[ii++]);
        // x3 is paired with the second key and x2 with the third, which undoes the swap made in
        // the final round.
        short p2 = (short) ((x3 + key[ii++]) & 0xffff);
        short p3 = (short) ((x2 + key[ii++]) & 0xffff);
        short p4 = mulModIdea(x4, key[ii]);
        //
        // write the result back into the block...
        //
        writeShort(p1, inBuf, 0);
        writeShort(p2, inBuf, 2);
        writeShort(p3, inBuf, 4);
        writeShort(p4, inBuf, 6);
    }

    /**
     * Taking 1 from each operand modulo 2^16 maps 0 to 65535, so 0 acts as 65536. The expression
     * (a-1)(b-1)+(a-1)+(b-1)+1 equals a*b. Low minus high then reduces the result mod 65537,
     * adding 1 when it would go negative. For example, with 2 and 3 the scratch value is 6, low is
     * 6 and high is 0, so the result is 6.
     */
    private static short mulModIdea(short a, short b) {
        int scratch = (a & 0xffff) - 1;
        a = (short) (scratch & 0xffff);
        scratch = (b & 0xffff) - 1;
        b = (short) (scratch & 0xffff);
        scratch =
                (a & 0xffff) * (b & 0xffff) + (a & 0xffff) + (b & 0xffff) + 1;
        a = (short) (scratch & 0xffff);
        b = (short) ((scratch >>> 16) & 0xffff);
        if ((a & 0xffff) > (b & 0xffff)) {
            return (short) ((((a & 0xffff) - (b & 0xffff))) & 0xffff);
        } else {
            return (short) ((((a & 0xffff) - (b & 0xffff)) + 1) & 0xffff);
        }
    }

    private static short mulInverse(short a) {
        int b = 0x10001;
        int n = a & 0xffff;
        int x;
        int y;
        int k;
        int q;

        // 0 (meaning 65536, which is -1) and 1 are their own inverses.
        if (n <= 1) {
            return a;
        }

        x = 1;
        y = 0;
        // Runs the extended Euclidean algorithm on 65537 and n, tracking the coefficient of n. For
        // n=2 it gives x=-32768, which becomes 32769, and 2*32769 mod 65537 is 1.
        while (true) {
            k = b % n;
            q = b / n;
            if (k == 0) {
                break;
            }
            b = n;
            n = k;
            k = x;
            x = y - q * x;
            y = k;
        }

        if (x < 0) {
            x = 0x10001 + x;
        }

        return (short) (x & 0xffff);
    }
}

/*
 * Describes the RC4 stream cipher: 128-bit keys, a 64-bit IV and MAC, one stream, and key/IV
 * generation; creating an encryptor or decryptor throws unless FeatureFlags.enableRc4 is set.
 */
package JalvaNix;

public class Rc4CipherSpec
extends CipherSpec {

 public Rc4CipherSpec () {
  // The first key bound depends on FeatureFlags.allowShortKeys.
  this.keySpecs = new KeySpec[] { new KeySpec(FeatureFlags.allowShortKeys ? 8 : 112, 2048, 8) };
  this.ivSpecs = new KeySpec[] { new KeySpec(8, 2048, 8) };
  this.ivBits = 64;
  this.macBits = 64;
  this.keyBits = 128;
  this.streamCount = 1;
 }

 @Override
 public void generateKey ()
  throws CryptoException {
  // keyBits / 8 gives 16 random bytes.
  this.setKey(RandomBytes.generate(this.keyBits / 8));
 }

 @Override
 public void generateIv ()
  throws CryptoException {
  // ivBits / 8 gives 8 random bytes.
  this.setIv(RandomBytes.generate(this.ivBits / 8));
 }

 @Override
 public CipherEngine createDecryptor (byte[] key, byte[] iv)
  throws CryptoException {
  if (! FeatureFlags.enableRc4)
   throw new CryptoException("RC4 is deprecated.");
  return new Rc4Decryptor(key, iv, this.discardCount, this.streamCount);
 }

 @Override
 public CipherEngine createEncryptor (byte[] key, byte[] iv)
  throws CryptoException {
  if (! FeatureFlags.enableRc4)
   throw new CryptoException("RC4 is deprecated.");
  return new Rc4Encryptor(key, iv, this.discardCount, this.streamCount);
 }

}

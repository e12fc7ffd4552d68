/*
 * Holds one session's key material. The send and receive chain keys are sized by params.keyLength,
 * and the shared secret, public key and private key are 32-byte arrays. The one-time prekeys, salt
 * and nonce stay null until assigned.
 */
package JalvaNix;

class SessionKeys {
  public final SessionParams params;
  public final ChainKey sendChain;
  public final ChainKey recvChain;
  public final byte[] sharedSecret;
  public final byte[] publicKey;
  public final byte[] privateKey;
  public PreKey[] oneTimePreKeys;
  public byte[] salt;
  public byte[] nonce;

  public SessionKeys(SessionParams params) {
    this.params = params;
    this.sendChain = new ChainKey(params.keyLength);
    this.recvChain = new ChainKey(params.keyLength);
    this.sharedSecret = new byte[32];
    this.publicKey = new byte[32];
    this.privateKey = new byte[32];
  }
}

/*
 * Builds a CMS enveloped message around a source stream and returns it through read calls without
 * holding the whole plaintext in memory. The constructor wraps one fresh random content key for
 * each recipient certificate, encodes the full envelope once, and splits that encoding into the
 * bytes before and after the encrypted content. fillBuffer then moves through states 0 to 3: it
 * emits the prefix, then encrypted chunks framed as octet strings, then the final padded block,
 * then the tail, patching in the GCM tag when one applies. The read methods copy from the current
 * chunk and refill it on demand.
 */
package JalvaNix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * An input stream that yields a CMS enveloped message holding the encrypted contents of a source stream.
 */
public class CmsEncryptingStream extends java.io.InputStream
{
  /**
   * Created at the end of the constructor; every chunk in state 1 passes through it, so it carries
   * cipher state across chunks until transformFinal.
   */
  private CipherEngine cipher  = null;
  private LogListener listener   = null;
  private InputStream source       = null;
  private byte[]   encrypted  = null;
  /**
   * Plaintext held back between chunks; it starts with the bytes of data, and after each chunk it
   * keeps 1 to blockSize bytes so transformFinal always has input.
   */
  private byte[]   pending    = new byte[0];
  /**
   * position is the next byte of encrypted to hand out and limit is the count of valid bytes in
   * it; limit 0 while state is 1 means a chunk too small to encrypt.
   */
  private int      position   = 0;
  private int      limit      = 0;
  private byte[]   prefix     = null;
  private byte[]   tail       = null;
  /**
   * 0 before the prefix is sent, 1 while encrypting source data, 2 once the final block is out, 3
   * after the tail has been sent.
   */
  private int      state      = 0;
  /**
   * Text encrypted ahead of the source bytes; it is copied into pending at the moment the prefix
   * goes out.
   */
  private String   data       = "";
  private boolean  useGcm     = false;


  /**
   * Initializes a new instance of the CmsEncryptingStream class.
   */
  CmsEncryptingStream(InputStream localSource, String data, Vector certificates, int certificateCount, String encryptionAlgorithmOid,
                      int contentKeyBits, boolean useOaep, String digest, String mgf1Digest, String oaepParameters,
                      int subjectKeyIdentifier, LogListener listener)
  {
    this.source = localSource;
    this.data = data;
    this.listener = listener;

    // Three OIDs select GCM, and that choice changes the IV length, the content type, the envelope
    // class and version, the content parameters and the cipher.
    useGcm = StringUtil.equalsIgnoreCase(encryptionAlgorithmOid, "2.16.840.1.101.3.4.1.6") ||
             StringUtil.equalsIgnoreCase(encryptionAlgorithmOid, "2.16.840.1.101.3.4.1.26") ||
             StringUtil.equalsIgnoreCase(encryptionAlgorithmOid, "2.16.840.1.101.3.4.1.46");

    // parse the certificates.
    CertificateStructure[] certificateStructures = new CertificateStructure[certificateCount];
    Asn1Element[] keys = new Asn1Element[certificateCount];

    // Any null among the first certificateCount entries stops construction; each certificate is
    // decoded and its public key is kept for key wrapping.
    for (int ii = 0; ii < certificateCount; ii++)
    {
      if (certificates.get(ii) == null)
      {
        throw new CmsException(10202, "Certificate " + (ii + 1) + " was null.");
      }

      certificateStructures[ii] = new CertificateStructure();
      certificateStructures[ii].decode(((CertificateHolder)certificates.get(ii)).getEncoded());
      // DSA keys cannot be used for encryption.
      if (certificateStructures[ii].tbsCertificate.subjectPublicKeyInfo.algorithm.algorithm.value.equalsIgnoreCase("1.2.840.10040.4.1"))
      {
        throw new CmsException(10199,
        "The encryption certificate is a DSA certificate and cannot be used for encryption. Please specify an RSA certificate.");
      }

      keys[ii] = certificateStructures[ii].tbsCertificate.subjectPublicKeyInfo.publicKey;
    }

    // Generate a random IV
    // DES CBC IV that should be 64 bits or 8 bytes long
    // AES CBC IV is 128 bits or 16 bytes long.
    // There is no IV for RC4.
    byte[] iv = new byte[encryptionAlgorithmOid.startsWith("2.16.840.1.101.3.4.1") ? 16 : 8];

    if (useGcm)
    {
      // GCM uses a 12 byte IV.
      iv = new byte[12];
    }

    // Generates the symmetric keys
    byte[][] wrappedKeys = new byte[certificateCount][];

    // Generate a new shared secret for the message.
    if (encryptionAlgorithmOid.equals("1.2.840.113549.3.7"))
    {
      // The OIDs mapped to 3des, des and rc4 further down force their own key size, so the
      // caller's contentKeyBits matters only for the other algorithms.
      contentKeyBits = 192;
    }
    else if (encryptionAlgorithmOid.equals("1.3.14.3.2.7"))
    {
      contentKeyBits = 64;
    }
    else if (encryptionAlgorithmOid.equals("1.2.840.113549.3.4"))
    {
      contentKeyBits = 128;
    }

    // The key must be a whole number of bytes: 100 bits is rejected, while 128 bits gives a 16
    // byte secret.
    if (contentKeyBits % 8 != 0)
    {
      throw new CmsException(10194, "Illegal encryption key size.");
    }

    byte[] sharedSecret = new byte[contentKeyBits / 8];

    // random IV and shared secret
    iv = RandomBytes.generate(iv.length);
    // The same random secret is wrapped for every recipient and also becomes the content cipher
    // key, so each certificate's holder can recover it.
    sharedSecret = RandomBytes.generate(sharedSecret.length);

    // Generate the label of OAEP
    byte[] label = CryptoSettings.defaultOaepLabel;

    for (int ii = 0; ii < certificateCount; ii++)
    {
      Object param;

      // ECC keys pass the curve OID from the algorithm parameters together with the raw public
      // point; all other keys are read as an RSA modulus and exponent.
      if (CertificateUtils.getKeyAlgorithm(certificateStructures[ii].tbsCertificate.subjectPublicKeyInfo).equals("ECC"))
      {
        EcKeyParameters eccParameters = new EcKeyParameters();
        eccParameters.setCurveOid(((ObjectIdentifier)certificateStructures[ii].tbsCertificate.subjectPublicKeyInfo.algorithm.parameters).value);
        eccParameters.setPublicPoint(keys[ii].bytes);
        param = eccParameters;
      }
      else
      {
        param = new RsaKeyParameters();
        ((RsaKeyParameters)param).modulus = ((RsaPublicKeyStructure)keys[ii]).modulus.bytes;
        ((RsaKeyParameters)param).exponent = ((RsaPublicKeyStructure)keys[ii]).publicExponent.bytes;
      }

      try
      {
        // A text OAEP label replaces the default label. digest falls back to sha1 and the mask
        // digest to digest, and these values stay set for later certificates and for the recipient
        // infos.
        if (useOaep && !StringUtil.isNullOrEmpty(oaepParameters))
        {
          // Read the label
          logEvent(listener, 2, "OAEPParams: " + oaepParameters, "ENCRYPT");
          label = CmsUtil.convert(8, CmsUtil.toBytes(oaepParameters));
        }

        if (StringUtil.isNullOrEmpty(digest))
        {
          digest = "sha1";
        }

        if (StringUtil.isNullOrEmpty(mgf1Digest))
        {
          mgf1Digest = digest;
        }

        wrappedKeys[ii] = CryptoFactory.wrapKey(param, sharedSecret, useOaep, label, digest, mgf1Digest);
      }
      catch (CryptoException ex)
      {
        throw new CmsException(ex, 10220, "Unable to encrypt data");
      }
    }

    // build the DER encoded object.
    CmsContentParser cmsContentInfo = new CmsContentParser();

    // Content type OID.
    cmsContentInfo.header.value = useGcm ? "1.2.840.113549.1.9.16.1.23" : "1.2.840.113549.1.7.3";

    EnvelopedData envelopedData;
    if (useGcm)
    {
      envelopedData = new AuthEnvelopedData();
    }
    else
    {
      envelopedData = new EnvelopedData();
    }

    // Default version is 0.
    envelopedData.version.value = (subjectKeyIdentifier != 0 && !useGcm) ? 2 : 0;

    // One recipient info per certificate.
    for (int ii = 0; ii < certificateCount; ii++)
    {
      final String info = "Encrypting with certificate: \"" +
                          CertificateUtils.formatName(((CertificateHolder)certificates.get(ii)).getSubjectName()) +
                          "\"";

      logEvent(listener, 1, info, "ENCRYPT");

      RecipientInfo recipientInfo = new RecipientInfo();

      recipientInfo.encryptedKey.bytes = wrappedKeys[ii];

      // A zero subjectKeyIdentifier identifies the recipient by issuer and serial number with
      // version 0; any other value uses the certificate's subject key identifier with version 2.
      boolean gotSubjectKeyIdentifier = (subjectKeyIdentifier != 0);

      if (!gotSubjectKeyIdentifier)
      {
        recipientInfo.version.value = 0;
        recipientInfo.issuerAndSerialNumber.issuer = certificateStructures[ii].tbsCertificate.issuer;
        recipientInfo.issuerAndSerialNumber.issuer.name = certificateStructures[ii].tbsCertificate.issuer.name;
        recipientInfo.issuerAndSerialNumber.serialNumber = certificateStructures[ii].tbsCertificate.serialNumber;
        recipientInfo.issuerAndSerialNumber.serialNumber.value = certificateStructures[ii].tbsCertificate.serialNumber.bytes;
      }
      else
      {
        recipientInfo.version.value = 2;
        recipientInfo.subjectKeyIdentifier.bytes = ((CertificateHolder)certificates.get(ii)).getSubjectKeyIdentifier();
      }

      // Without OAEP the key algorithm keeps NULL parameters; with OAEP they are replaced by the
      // hash, mask and label settings built below.
      recipientInfo.keyEncryptionAlgorithm.algorithm.value = useOaep ? "1.2.840.113549.1.1.7" : "1.2.840.113549.1.1.1";
      recipientInfo.keyEncryptionAlgorithm.parameters = new Asn1Null();

      if (useOaep)
      {
        // set the OAEP params
        RsaOaepParameters rsaOaepParams = new RsaOaepParameters();
        rsaOaepParams.hashAlgorithm = new AlgorithmIdentifier();
        rsaOaepParams.hashAlgorithm.algorithm.value = TextUtil.getOid(digest);

        rsaOaepParams.maskGenAlgorithm = new MaskGenAlgorithm();
        if (StringUtil.isNullOrEmpty(mgf1Digest))
        {
          mgf1Digest = digest;
        }

        rsaOaepParams.maskGenAlgorithm.hashAlgorithm.algorithm.value = TextUtil.getOid(mgf1Digest);

        rsaOaepParams.pSourceAlgorithm = new AlgorithmIdentifier();
        // The label travels in the P source parameters, so the recipient can unwrap the key with
        // the same label that wrapped it.
        rsaOaepParams.pSourceAlgorithm.algorithm.value = "1.2.840.113549.1.1.9";
        OctetString octets = new OctetString();
        octets.bytes = label;
        rsaOaepParams.pSourceAlgorithm.parameters = octets;

        recipientInfo.keyEncryptionAlgorithm.parameters = rsaOaepParams;
      }

      envelopedData.recipientInfos.add(recipientInfo);
    }

    // content encryption objects.
    envelopedData.encryptedContentInfo.contentType.value = "1.2.840.113549.1.7.1";
    envelopedData.encryptedContentInfo.contentEncryptionAlgorithm.algorithm.value = encryptionAlgorithmOid;

    Asn1Element param = null;

    // RC2 parameters hold the IV and key size, GCM parameters hold the nonce and a 16 byte tag
    // length, and every other algorithm carries the IV as a plain octet string.
    if (encryptionAlgorithmOid.equals("1.2.840.113549.3.2"))
    {
      param = new Rc2Parameters();
      ((Rc2Parameters)param).iv.bytes = iv;
      ((Rc2Parameters)param).setKeySize(contentKeyBits);
    }
    else if (useGcm)
    {
      param = new GcmParameters();
      ((GcmParameters)param).nonce.bytes = iv;
      ((GcmParameters)param).icvLength.value = 16; // 128 bits
    }
    else
    {
      param = new OctetString(iv);
    }

    // RC4 has no IV
    if (encryptionAlgorithmOid.equals("1.2.840.113549.3.4"))
    {
      envelopedData.encryptedContentInfo.contentEncryptionAlgorithm.parameters.setPresent(false);
    }
    else
    {
      envelopedData.encryptedContentInfo.contentEncryptionAlgorithm.parameters = param;
    }

    // The authenticated attributes record the content type and the current time; the MAC field is
    // later overwritten in state 2, once the real tag exists.
    if (useGcm)
    {
      AuthEnvelopedData authEnvelopedData = (AuthEnvelopedData)envelopedData;
      authEnvelopedData.authAttributes.setPresent(true);

      Attribute attrib = new Attribute();
      attrib.type.value = "1.2.840.113549.1.9.3";
      ObjectIdentifier dataContentType = new ObjectIdentifier();
      dataContentType.value = "1.2.840.113549.1.7.1";
      attrib.values.add(dataContentType);
      authEnvelopedData.authAttributes.add(attrib);

      Attribute attribSigningTime = new Attribute();
      attribSigningTime.type.value = "1.2.840.113549.1.9.5";
      UtcTime signingTime = new UtcTime();
      signingTime.setNow();
      attribSigningTime.values.add(signingTime);
      authEnvelopedData.authAttributes.add(attribSigningTime);

      authEnvelopedData.mac.bytes = new byte[16]; // Placeholder for the 16 byte MAC.
    }

    cmsContentInfo.taggedContent.content = envelopedData;

    CmsTrace.dump(listener, envelopedData, "ENCRYPT");

    // The whole envelope is encoded before any data is read, and encoded.offset marks where the
    // encrypted content bytes belong between prefix and tail.
    EncodedContent encoded = cmsContentInfo.encodeContent();

    // Grab everything but the encrypted data in our first call.
    prefix = CmsUtil.slice(encoded.bytes, 0, encoded.offset);
    tail = CmsUtil.slice(encoded.bytes, encoded.offset, encoded.bytes.length - encoded.offset);

    // now set up the cipher manager based on what was requested.

    if (CryptoSettings.fipsMode &&
        !(encryptionAlgorithmOid.equals("2.16.840.1.101.3.4.1.2") ||
          encryptionAlgorithmOid.equals("2.16.840.1.101.3.4.1.22") ||
          encryptionAlgorithmOid.equals("2.16.840.1.101.3.4.1.42") ||
          useGcm ||
          encryptionAlgorithmOid.equals("1.2.840.113549.3.7") && CryptoSettings.allowsTripleDes()))
    {
      // Only the three OIDs mapped to aes, GCM, or the 3des OID with allowsTripleDes get past the
      // FIPS check; because && binds tighter than ||, 3des needs both conditions.
      throw new CmsException(10194, "FIPS unsupported encryption algorithm \"" + encryptionAlgorithmOid + "\".");
    }

    try
    {
      CipherSpec cipherSpec = null;
      if (encryptionAlgorithmOid.equals("1.2.840.113549.3.7"))
      {
        cipherSpec = CryptoFactory.getCipher("3des");
      }
      else if (encryptionAlgorithmOid.equals("1.2.840.113549.3.2"))
      {
        cipherSpec = CryptoFactory.getCipher("rc2");
      }
      else if (encryptionAlgorithmOid.equals("1.3.14.3.2.7"))
      {
        cipherSpec = CryptoFactory.getCipher("des");
      }
      else if (encryptionAlgorithmOid.equals("1.2.840.113549.3.4"))
      {
        cipherSpec = CryptoFactory.getCipher("rc4");
      }
      else if (encryptionAlgorithmOid.equals("2.16.840.1.101.3.4.1.2") ||
               encryptionAlgorithmOid.equals("2.16.840.1.101.3.4.1.22") ||
               encryptionAlgorithmOid.equals("2.16.840.1.101.3.4.1.42"))
      {
        cipherSpec = CryptoFactory.getCipher("aes");
      }
      else if (useGcm)
      {
        cipherSpec = CryptoFactory.getCipher("aes-gcm");
      }
      else
      {
        throw new CmsException(10194, "Unsupported encryption algorithm \"" + encryptionAlgorithmOid + "\".");
      }

      logEvent(listener, 1, "Using encryption algorithm: \"" + TextUtil.getDisplayName(encryptionAlgorithmOid) + "\"", "ENCRYPT");

      if (useGcm)
      {
        // The encoded attributes, after re-tagging, are passed to createAeadEngine along with the
        // key and nonce.
        byte[] authAttributesEncoded = ((AuthEnvelopedData)envelopedData).authAttributes.encode();
        // The authenticated attributes are MACed with a SET tag instead of their implicit [1] tag.
        if (authAttributesEncoded[0] == (byte)0xA1)
        {
          authAttributesEncoded[0] = 0x31;
        }
        CryptoFactory.setMode(cipherSpec, 1);
        // 128 bit authentication tag.
        ((GcmCipherFactory)cipherSpec).setTagLength(128);
        cipher = ((GcmCipherFactory)cipherSpec).createAeadEngine(sharedSecret, iv, authAttributesEncoded);
      }
      else
      {
        CryptoFactory.setMode(cipherSpec, 2);
        cipher = cipherSpec.createEncryptor(sharedSecret, iv);
      }
    }
    catch (CryptoException ex)
    {
      throw new CmsException(10220, "Unable to encrypt data");
    }
  }

  @Override
  public int read() throws IOException
  {
    // Refills repeat past chunks whose input was all held back; after that, a limit of 0 or less
    // occurs only once the tail has been sent, so -1 is returned.
    if (position >= limit)
    {
      // an input chunk that fills no whole cipher block yields no output yet.
      do
      {
        fillBuffer();
      }
      while (limit == 0 && state == 1);

      if (limit <= 0)
      {
        return -1;
      }
    }

    // Masking with 255 returns the byte as 0 to 255, so a 0xFF byte is not confused with the -1
    // end of stream.
    return encrypted[position++] & 255;
  }

  @Override
  public int read(byte[] buffer) throws IOException
  {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    int total = 0;

    while (total < length)
    {
      // check if we need to fill the encrypted buffer.
      if (position >= limit)
      {
        // an input chunk that fills no whole cipher block yields no output yet.
        do
        {
          fillBuffer();
        }
        while (limit == 0 && state == 1);
      }

      if (limit <= 0)
      {
        break;
      }

      // copy some bytes from the encrypted array to the caller's array.
      int count = Math.min(length - total, limit - position);
      System.arraycopy(encrypted, position, buffer, offset + total, count);
      total += count;
      position += count;
    }

    // -1 comes back only when nothing was copied for a nonzero request; once the tail runs out,
    // any partial count is returned first.
    return (total == 0 && length > 0) ? -1 : total;
  }

  @Override
  public int available() throws IOException
  {
    // Only the ciphertext already buffered plus what the source reports is counted; framing,
    // padding, prefix and tail not yet produced are not included.
    int size = (limit - position) + source.available();
    return (size > 0) ? size : 0;
  }

  @Override
  public void close() throws IOException
  {
    source.close();
  }

  private void fillBuffer() throws IOException
  {
    // Each refill drops the previous chunk, which is why the callers refill only after position
    // reaches limit.
    position = 0;
    limit = 0;

    switch (state)
    {
      case 0:
        // copy the prefix to the encrypted stream.
        encrypted = CmsUtil.copyOf(prefix);
        limit = encrypted.length;
        state = 1;

        if (data.length() > 0)
        {
          // The data text becomes the first plaintext, ahead of any source bytes.
          pending = CmsUtil.toBytes(data);
        }
        break;

      case 1:
        // copy the stream to the buffer.
        byte[] buffer = new byte[Math.max(65536, pending.length + 1)];
        System.arraycopy(pending, 0, buffer, 0, pending.length);
        // The buffer is always at least one byte larger than pending, so this read asks for at
        // least one byte and a result of 0 or less signals end of stream.
        limit = source.read(buffer, pending.length, buffer.length - pending.length);

        // check for end of stream.
        if (limit > 0)
        {
          // encrypt the buffer.
          limit += pending.length;
          // Trailing bytes up to a full block are held back in pending so transformFinal always
          // has input to pad. With a 16 byte block, 40 bytes encrypt 32 and keep 8; 48 bytes also
          // encrypt 32 and keep 16.
          int remainder = (limit % cipher.getBlockSize());
          remainder = (remainder == 0) ? cipher.getBlockSize() : remainder;
          limit -= remainder;
          pending = CmsUtil.slice(buffer, limit, remainder);

          // If everything was held back, limit stays 0 and read calls fillBuffer again.
          if (limit == 0)
          {
            break;
          }

          byte[] temp = new byte[limit];

          try
          {
            limit = cipher.transformInto(buffer, 0, limit, temp, 0);
          }
          catch (Exception ex)
          {
            throw new CryptoIOException(10220, "Unknown crypto error: " + StringUtil.getMessage(ex));
          }

          // The six spare bytes fit the largest header writeTagAndLength writes: one tag byte, one
          // length-of-length byte and four length bytes.
          encrypted = new byte[limit + 6];
          int offset = writeTagAndLength(encrypted, limit);
          System.arraycopy(temp, 0, encrypted, offset, limit);
          limit += offset;
        }
        else
        {
          try
          {
            // At end of stream the held-back bytes go through transformFinal, and the result is
            // framed like the other chunks before the state moves to 2.
            byte[] finalBlock = cipher.transformFinal(pending, 0, pending.length);
            encrypted = new byte[finalBlock.length + 6];
            int offset = writeTagAndLength(encrypted, finalBlock.length);
            System.arraycopy(finalBlock, 0, encrypted, offset, finalBlock.length);
            limit = offset + finalBlock.length;
            state = 2;
          }
          catch (Exception ex)
          {
            throw new CryptoIOException(10192, "Could not decode message.");
          }
        }
        break;

      case 2:
        // The encryption is complete, lets copy the tail to the encrypted stream.

        if (cipher instanceof GcmCipherEngine)
        {
          // The tag exists only after transformFinal in state 1, so the tail is patched here
          // rather than in the constructor; the tag goes after the two header bytes of the first
          // matching run.
          byte[] tag = ((GcmCipherEngine) cipher).getTag();
          // The MAC placeholder is an octet string of 16 zero bytes.
          byte[] blob = { 4, 16, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00};
          // Find where to shove the byte blob.
          int macOffset = ByteSearch.indexOf(tail, blob);
          // Write the MAC tag into the tail.
          System.arraycopy(tag, 0, tail, macOffset + 2, tag.length);
        }
        encrypted = CmsUtil.copyOf(tail);
        limit = encrypted.length;
        // State 3 has no case, so later refills leave limit at 0 and reads report end of stream.
        state = 3;

        logEvent(listener, 1, "Encryption complete", "INFO");
        break;
    }
  }

  /**
   * Writes an octet string tag and length field to the specified buffer.
   *
   * @param buffer The buffer to receive the tag and length field.
   * @param length The length to send to the buffer.
   *
   * @return The new offset in the buffer.
   */
  private static int writeTagAndLength(byte[] buffer, int length)
  {
    int offset = 0;

    // write tag.
    buffer[offset++] = 4;

    // write length.
    if (length < 128)
    {
      buffer[offset++] = (byte)length;
    }
    else
    {
      // find the length of the non-zero leading bytes.
      int size = 0;

      // size ends as one more than the index of the highest nonzero byte. For 300, the shifts by 0
      // and 8 are nonzero and the shift by 16 is not, so size is 2 and the output after the tag is
      // 0x82 0x01 0x2C.
      for (int jj = 0; jj < 4; jj++)
      {
        if ((length >>> (8 * jj)) != 0)
        {
          size = jj + 1;
        }
      }

      buffer[offset++] = (byte)(0x80 | (byte)size);

      // write the remaining bytes of the length.
      for (int jj = size; jj > 0; jj--)
      {
        int shift = 8 * (jj - 1);
        buffer[offset++] = (byte)((length >>> shift) & 0xFF);
      }
    }

    return offset;
  }

  private static void logEvent(LogListener listener, int level, String msg, String category)
  {
    // A message is sent only when the listener exists, is enabled and has a log level at least the
    // message level.
    if ((listener != null) && (listener.getLogLevel() >= level) && listener.isEnabled())
    {
      listener.logWithLevel(level, msg, category);
    }
  }
}

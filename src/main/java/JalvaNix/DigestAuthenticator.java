package JalvaNix;

/**
 * DigestAuthenticator implements digest authentication.
 */
class DigestAuthenticator {

  // Challenge parameters.
  private String realm = "";
  private String qop = "";
  private String nonce = "";
  private String opaque = "";
  private String algorithm = "";

  // Client identifiers.
  private String cnonce = "";
  private int nonceCount = 0;

  // User identity and request parts.
  private String username = "";
  private String password = "";
  private String uri = "";
  private String method = "";
  private byte[] entityBody = new byte[0];

  /**
   * Constructs a new DigestAuthenticator object.
   */
  public DigestAuthenticator() {
    // clear runs reset, so algorithm starts as "MD5" rather than the empty field initializer.
    clear();
  }

  /**
   * Supplies the authentication credentials for this connection.
   * 
   * @param user name of the authenticated user.
   * @param pass password for the authenticated user.
   */
  public void setCredentials(String user, String pass) {
    username = user;
    password = pass;
  }

  /**
   * Sets the data for the current request.
   * 
   * @param method HTTP method.
   * @param uri operating URI.
   * @param body the request body.
   */
  public void setRequest(String method, String uri, byte[] body) {
    this.method = method;
    this.uri = uri;
    entityBody = body;
    // A null body is stored as an empty array, so auth-int always has bytes to hash.
    if (entityBody == null)
      entityBody = new byte[0];
  }

  /**
   * Resets the authentication data.
   */
  public void reset() {
    realm = "";
    qop = "";
    nonce = "";
    opaque = "";
    algorithm = "MD5";
    cnonce = "";
    nonceCount = 0;
  }

  /**
   * Clears the authentication data.
   */
  public void clear() {
    // reset keeps the credentials and request data; clear also wipes those.
    reset();
    username = "";
    password = "";
    uri = "";
    method = "";
    entityBody = new byte[0];
  }

  /**
   * Parses the authentication challenge.
   * 
   * @param header the authorization header.
   */
  public void parseChallenge(String header) {
    // Each challenge starts from empty values, so parameters missing from this header do not carry
    // over from an earlier one.
    reset();

    // Parse the parameters.
    qop = extractParam(header, "qop");
    algorithm = extractParam(header, "algorithm");
    // A challenge that names no algorithm is treated as MD5.
    if (algorithm.length() == 0)
      algorithm = "MD5";
    realm = extractParam(header, "realm");
    nonce = extractParam(header, "nonce");
    opaque = extractParam(header, "opaque");

    // Extract the quality of protection.
    if (qop.length() > 0) {
      // The first offered qop that is "auth" or "auth-int" is used. If none matches, qop stays
      // empty and the digest is computed without nc and cnonce.
      String[] vals = StringUtil.split(qop, ",", true);
      qop = "";
      for (int i = 0; i < vals.length; i++) {
        if (vals[i].equals("auth") || vals[i].equals("auth-int")) {
          qop = vals[i];
          break;
        }
      }
    }

    if (qop.length() > 0) {
      if (cnonce.startsWith("*")) {
        // Do not reset the session nonce.
      } else {
        // Derive a new session nonce from the challenge and the current time.
        cnonce = qop + algorithm + realm + nonce + opaque + System.currentTimeMillis();
        // The new cnonce is the hex MD5 of the challenge values and the current time, and the
        // nonce count restarts with it.
        cnonce = hashHex(HASH_MD5, cnonce);
        nonceCount = 0;
      }
    }
  }

  /**
   * Generates the digest authentication credential to use in an authentication challenge response.
   */
  public String buildHeader() {
    // Make sure we have the required values.
    if (username.length() == 0 || nonce.length() == 0)
      return "";

    // Generate the response.
    StringBuffer buf = new StringBuffer("Digest username=\"" + username + "\"");
    buf.append(", realm=\"" + realm + "\"");
    if (qop.length() > 0) {
      buf.append(", qop=\"" + qop + "\"");
    }
    buf.append(", algorithm=\"" + algorithm + "\"");
    buf.append(", uri=\"" + uri + "\"");
    buf.append(", nonce=\"" + nonce + "\"");

    // Generate the nonce count.
    byte[] nextCountBytes = CmsUtil.hashWith(HASH_NONE, CmsUtil.intToBytes(++nonceCount, 4));
    // nonceCount is incremented above before computeResponse runs below, so the nc sent and the nc
    // hashed match. Each header built uses up one count.
    buf.append(", nc=" + CmsUtil.toHex(nextCountBytes));

    // Generate the session nonce.
    String clientNonce = cnonce;
    if (clientNonce.startsWith("*"))
      clientNonce = clientNonce.substring(1);
    buf.append(", cnonce=\"" + clientNonce + "\"");
    buf.append(", response=\"" + computeResponse() + "\"");

    // Add opaque if specified.
    if (opaque.length() > 0) {
      buf.append(", opaque=\"" + opaque + "\"");
    }

    // Return the response.
    return buf.toString();
  }

  /**
   * Computes the authentication response.
   */
  public String computeResponse() {
    // Compute the response. Set the hash size based on algorithm.
    int hashId = -1;

    // Generate the hash for the current algorithm.
    String clientNonce = cnonce;
    if (clientNonce.startsWith("*")) {
      clientNonce = clientNonce.substring(1);
    }

    String ha1 = "";
    // For MD5-sess, HA1 becomes H(user:realm:password):nonce:cnonce; it is hashed once more at the
    // end.
    if (algorithm.startsWith("MD5")) {
      hashId = HASH_MD5;
      ha1 = username + ":" + realm + ":" + password;
      if (algorithm.equals("MD5-sess"))
        ha1 = hashHex(hashId, ha1) + ":" + nonce + ":" + clientNonce;
    }

    // Compute ha2.
    String ha2 = method + ":" + uri;
    // With auth-int, the hex hash of the body is appended to method:uri.
    if (qop.equalsIgnoreCase("auth-int")) {
      ha2 += ":" + CmsUtil.toHex(CmsUtil.hashWith(hashId, entityBody));
    }

    // Compute digestData.
    String digestData = nonce + ":";

    // With a qop the hashed data is nonce:nc:cnonce:qop:H(A2); without one it is nonce:H(A2). The
    // response is H(H(A1):data).
    if (qop.length() > 0) {
      byte[] countBytes = CmsUtil.hashWith(HASH_NONE, CmsUtil.intToBytes(nonceCount, 4));

      String cnonceCount = CmsUtil.toHex(countBytes);
      digestData += cnonceCount + ":" + clientNonce + ":" + qop + ":";
    }

    digestData += hashHex(hashId, ha2);

    // Compute the response.
    return hashJoined(hashId, hashHex(hashId, ha1), digestData);
  }

  private static String extractParam(String header, String name) {
    int start, end;

    int pos = header.indexOf(name + "=");
    if (pos == -1)
      return "";

    int quoteCount = 0;
    // start lands just past "name=", on the opening quote if the value is quoted.
    start = pos + name.length() + 1;
    end = -1;

    // Was the parameter quoted?
    if (header.charAt(start) == '\"') {
      start++;
      quoteCount++;
    }

    // Find the end of the parameter.
    for (int i = start; end == -1 && i < header.length(); i++) {
      // A comma ends the value only outside quotes. If the character before that comma is a quote,
      // it is dropped, so realm="x", yields x.
      switch (header.charAt(i)) {
      case '\"':
        quoteCount--;
        break;
      case ',':
        if (quoteCount == 0)
          end = i;
        // Check and see if the server is using a hasty CSV.
        if (end > 0)
          if (header.charAt(end - 1) == '\"')
            end--;
      }
    }

    // The parameter runs to the end of the header; drop a closing quote.
    if (end == -1) {
      end = header.length();
      if (end > start && header.charAt(end - 1) == '\"')
        end--;
    }

    // End the param at this string.
    return header.substring(start, end);
  }

  private static final int HASH_NONE = 8;
  private static final int HASH_MD5 = 6;

  private static String hashHex(int alg, String data) {
    byte[] dataBytes = CmsUtil.toBytes(data);
    byte[] hashed = CmsUtil.hashWith(alg, dataBytes);
    byte[] buf;

    buf = CmsUtil.hashWith(HASH_NONE, hashed);
    return CmsUtil.toHex(buf);
  }

  private static String hashJoined(int alg, String key, String data) {
    return hashHex(alg, key + ":" + data);
  }
}

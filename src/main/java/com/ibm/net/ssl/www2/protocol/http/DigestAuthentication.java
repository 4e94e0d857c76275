/*
 * Builds and checks HTTP digest authorization headers. setAuthorizationHeader copies the
 * challenge's server nonce, opaque value, qop list and algorithm into a NonceState.
 * buildDigestHeader then takes the next client nonce and count, computes the response through
 * computeDigest and computeHash, and the result is set as a request header. verifyAuthInfo later
 * recomputes the digest expected from the server and compares it, and both it and processAuthInfo
 * may store a new server nonce. NonceState is the synchronized shared state: it rotates the client
 * nonce after a property-controlled number of uses and caches the session HA1 until a nonce change
 * marks it stale.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * DigestAuthentication: Encapsulate an http server authentication
 * based on message digests.
 *
 */
class DigestAuthentication extends AuthenticationInfo
{
  /**
   * Scheme name as given by the caller; setAuthorizationHeader rewrites it in place, so later
   * headers from this object use the rewritten form.
   */
  private String authScheme;
  PasswordAuthentication credentials;
  /**
   * Nonces, count, opaque value, qop flag, algorithm and cached HA1, which buildDigestHeader and
   * verifyAuthInfo read and the challenge-handling methods update.
   */
  NonceState nonceState;

  static final char digestType = 'D';

  /**
   * Lower-case table used by computeHash, so every digest string it returns is lower-case hex.
   */
  private static final char[] hexDigits = {
    '0','1','2','3','4','5','6','7',
    '8','9','a','b','c','d','e','f'
  };

  // prefixes indexed by the length of the hex nonce count, padding it to eight characters
  private static final String[] zeroPadding = {
    decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""),
    decode(""), ""
  };

  public DigestAuthentication(boolean isProxy, URL url, String realm,
                              String authScheme,
                              PasswordAuthentication passwdAuth,
                              NonceState nonceState) {
    // 'p' marks a proxy and 's' a server; getHeaderName chooses its header by this type.
    super(isProxy?'p':'s', digestType, url, realm);
    this.authScheme = authScheme;
    this.credentials = passwdAuth;
    this.nonceState = nonceState;
  }

  public DigestAuthentication(boolean isProxy, String host, int port, 
                              String realm,
                              String authScheme,
                              PasswordAuthentication passwdAuth,
                              NonceState nonceState) {
    super(isProxy?'p':'s', digestType, host, port, realm);
    this.authScheme = authScheme;
    this.credentials = passwdAuth;
    this.nonceState = nonceState;
  }

  boolean isDigest() { return true; }

  String getHeaderName() {
    return type == 's' ? decode("")
                       : decode("");
  }

  /**
   * getFile gives the path and query only; going through buildDigestHeader draws a new client
   * nonce count like any other request.
   */
  String getResponseForUrl(URL url, String method) {
    return buildDigestHeader(url.getFile(), method);
  }

  /*
   * Invoked when the server failed to authorize the client.
   * If the checked parameter has the expected value and the
   * server sent a new nonce, the nonce is stored and true is
   * returned so the authorization can be retried with it.
   */
  boolean processAuthInfo(String authinfo) {
    HeaderParser headerParser = new HeaderParser(authinfo);
    String parmvalue = headerParser.findValue(decode(""));
    if (parmvalue == null || !parmvalue.equals(decode("")))
      return false;

    String nextNonce = headerParser.findValue(decode(""));
    if (nextNonce != null && !"".equals(nextNonce)) {
      nonceState.setServerNonce(nextNonce);
      return true;
    }
    return false;
  }

  boolean setAuthorizationHeader(HttpRequest request,
                                 HeaderParser headerParser,
                                 String authHeader) {
    // server specified new values and tells how they should be used
    nonceState.setServerNonce(headerParser.findValue(decode("")));
    nonceState.setOpaque(headerParser.findValue(decode("")));
    // qop is turned on only if a matching token is offered; a missing parameter turns it off.
    nonceState.parseQop(headerParser.findValue(decode("")));
    String uri = request.getURL().getFile();

    // Without a server nonce, scheme, credentials and realm no header can be built, and false
    // tells the caller authorization did not proceed.
    if (nonceState.serverNonce != null &&
        authScheme != null && 
        credentials != null && 
        realm != null) {
      // Example: "DIGEST" becomes "Digest"; an empty scheme is left unchanged.
      if (authScheme.length() >= 1) {
        // capitalize the first letter and lower-case the rest
        authScheme = Character.toUpperCase(authScheme.charAt(0)) + authScheme.substring(1).toLowerCase();
      }

      String algorithm = headerParser.findValue(decode("")); 
      // A missing or empty algorithm parameter falls back to a default name.
      if (algorithm == null || "".equals(algorithm))
        algorithm = decode("");

      nonceState.setAlgorithm(algorithm);
      // With qop the count must restart for this challenge, so a fresh client nonce is drawn; this
      // also marks any cached HA1 stale.
      if (nonceState.isQopEnabled()) {
        nonceState.regenerateNonce();
      }

      String digestHeader = buildDigestHeader(uri, request.getMethod());
      // null comes back only when the digest algorithm is unavailable, which is reported as false.
      if (digestHeader != null) {
        request.setHeader(getHeaderName(), digestHeader);
        return true;
      }
    }
    return false;
  }

  private String buildDigestHeader(String uri, String method) {
    char[] passwd = credentials.getPassword();
    boolean qopSet = nonceState.isQopEnabled();
    String opaque = nonceState.getOpaque();
    // Must run before getNonceCount: it increments the count, rotating the nonce once the limit is
    // reached, so the count read next is the one paired with this client nonce.
    String cnonce = nonceState.nextClientNonce();
    String snonce = nonceState.getServerNonce();
    String algorithm = nonceState.getAlgorithm();
    int nonceCount = nonceState.getNonceCount();

    String ncValue = null;
    if (nonceCount != -1) {
      ncValue = Integer.toHexString(nonceCount);
      ncValue = ncValue.toLowerCase();
      // Pads the hex count to eight characters; count 26 gives "1a", length 2, so zeroPadding[2]
      // is prepended. An eight-digit value is used as is.
      int lenToPad = ncValue.length();
      if (lenToPad < 8) {
        ncValue = zeroPadding[lenToPad] + ncValue;
      }
    }

    String digestValue;
    try {
      digestValue = computeDigest(true, credentials.getUserName(), passwd, realm, method, uri, snonce, cnonce, ncValue);
    } catch (NoSuchAlgorithmException ex) {
      return null;
    }

    // These parameters are always present; opaque, nonce count with client nonce, and qop are
    // appended below only when set.
    String response = authScheme + decode("") + 
                      credentials.getUserName() + 
                      decode("") + 
                      realm + 
                      decode("") + 
                      snonce + 
                      decode("") +
                      uri + 
                      decode("") + 
                      digestValue + 
                      decode("") + 
                      algorithm;

    if (opaque != null)
      response += decode("") + opaque;

    if (cnonce != null) {
      response += decode("") + ncValue;
      response += decode("") + cnonce;
    }

    // Added only when the challenge offered a matching qop value, matching the branch
    // computeDigest took.
    if (qopSet) {
      response += decode("");
    }

    response += "";

    return response;
  }


  /*
   * Further examine server response:
   * Computes the digest expected from the server and compares it
   * with the one the server sent back. If the server also sends
   * a new nonce, it is stored for the next request.
   */
  public void verifyAuthInfo(String authHeader, String method, URL requestUrl)
                              throws IOException {
    String uri = requestUrl.getFile();
    char[] passwd = credentials.getPassword();
    String user = credentials.getUserName();
    // Reads the field directly instead of calling nextClientNonce so the count is not advanced:
    // the server's digest must match the nonce and count of the request just sent.
    String cnonce = nonceState.clientNonce;
    String snonce = nonceState.getServerNonce();
    int nonceCount = nonceState.getNonceCount();

    if (authHeader == null)
      throw new ProtocolException(decode(""));

    String ncValue = null;
    if (nonceCount != -1) {
      ncValue = Integer.toHexString(nonceCount).toLowerCase();
      int lenToPad = ncValue.length();
      if (lenToPad < 8) {
        ncValue = zeroPadding[lenToPad] + ncValue;
      }
    }

    try {
      // isRequest is false, so the method is left out of the second hash when forming the value
      // the server should return.
      String expected = computeDigest(false, user, passwd,
                                      realm, method, uri, snonce,
                                      cnonce, ncValue);

      HeaderParser digestParser = new HeaderParser(authHeader);
      // A missing or differing value fails the check with a ProtocolException.
      String digest = digestParser.findValue(decode(""));
      if (digest == null)
        throw new ProtocolException(decode(""));
      if (!digest.equals(expected))
        throw new ProtocolException(decode(""));
      
      String nextNonce = digestParser.findValue(decode(""));
      // A new server nonce, when present, replaces the old one and marks the cached HA1 stale.
      if (nextNonce != null && !"".equals(nextNonce)) {
        nonceState.setServerNonce(nextNonce);
      }
    } catch (NoSuchAlgorithmException ex) {
      // An unavailable algorithm is a protocol error here, whereas buildDigestHeader returns null
      // for it.
      throw new ProtocolException(decode(""));
    }
  }

  private String computeDigest(boolean isRequest, String userName, char[] password,
                               String realm, String connMethod,
                               String requestURI, String nonceString,
                               String cnonceString, String ncValue)
                                      throws NoSuchAlgorithmException {
    String algorithm = nonceState.getAlgorithm();
    // For the session variant MessageDigest is asked for a fixed algorithm; otherwise the server's
    // name is used directly and may throw NoSuchAlgorithmException.
    boolean sessionAlgorithm = algorithm.equalsIgnoreCase(decode(""));
    
    MessageDigest md = MessageDigest.getInstance(sessionAlgorithm ? decode("") : algorithm);

    String ha1;
    if (sessionAlgorithm) {
      // The session HA1 also folds in the server and client nonces, so it is cached and reused
      // until setServerNonce or regenerateNonce marks it stale.
      ha1 = nonceState.getCachedHA1();
      if (ha1 == null) {
        ha1 = computeHash(userName + "" + realm + "", password, md);
        ha1 = computeHash(ha1 + "" + nonceString + "" + cnonceString, null, md);
        nonceState.setCachedHA1(ha1);
      }
    }
    else
      ha1 = computeHash(userName + "" + realm + "", password, md);

    String a2;
    // The request form includes the method; the verification form omits it.
    if (isRequest)
      a2 = connMethod + "" + requestURI;
    else
      a2 = "" + requestURI;
    // computeHash ends with digest(), which resets md, so the same instance serves each hashing
    // step in turn.
    String ha2 = computeHash(a2, null, md);

    String response;
    // With qop the nonce count and client nonce enter the final hash; without it only HA1, server
    // nonce and HA2 do.
    if (nonceState.isQopEnabled()) {
      response = ha1 + ""
                 + nonceString + ""
                 + ncValue + ""
                 + cnonceString + decode("") + ha2;
    }
    else
      response = ha1 + ""
                 + nonceString + "" + ha2;

    return computeHash(response, null, md);
  }

  private String computeHash(String text, char[] password, MessageDigest md) {
    try {
      // Encodes with a named charset; if that fails the platform default is used, which can change
      // the digest for non-ASCII text.
      md.update(text.getBytes(decode("")));
    } catch (Exception e) {
      md.update(text.getBytes());
    }

    if (password != null) {
      // Password characters follow the text, each narrowed to its low byte so values above 255
      // lose their high bits; the scratch array is zeroed afterwards.
      byte[] pwBytes = new byte[password.length];
      for (int i = 0; i < password.length; i++)
        pwBytes[i] = (byte)password[i];
      md.update(pwBytes);
      Arrays.fill(pwBytes, (byte)0x0);
    }

    byte[] digestBytes = md.digest();
    StringBuffer digestHexBuf = new StringBuffer(digestBytes.length * 2);

    for (int i = 0; i < digestBytes.length; i++) {
      // Byte 0xAB (-85) gives high nibble 0xa, since the mask drops the sign bits from the shift,
      // and low nibble 0xb, so "ab"; a 16-byte digest yields 32 characters.
      int highNibble = (digestBytes[i] >>> 4) & 0x0f;
      digestHexBuf.append(hexDigits[highNibble]);
      int lowNibble = digestBytes[i] & 0x0f;
      digestHexBuf.append(hexDigits[lowNibble]);
    }

    return digestHexBuf.toString();
  }

  // Reverses the XOR encoding of a string literal.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int length = chars.length;
    int i = 0;
    while (i < length) {
      int key;
      // The key repeats every five characters: index 7 uses 7 % 5 = 2, key 31.
      switch (i % 5) {
        case 0: key = 55; break;
        case 1: key = 24; break;
        case 2: key = 31; break;
        case 3: key = 78; break;
        default: key = 19; break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }

  /*
   * Object to hold the state of a nonce used for one
   * authentication.
   */
  static class NonceState {
    /**
     * Length of the client nonce in characters; regenerateNonce draws half as many random bytes.
     */
    final private static int nonceLength = 40;
    private static int defaultMaxUses = 5;
    /**
     * Read once at class load inside doPrivileged; Integer.getInteger gives null when the property
     * is unset or not a number, and defaultMaxUses then applies.
     */
    private static int maxNonceCount = 
      ((Integer)java.security.AccessController.doPrivileged(
        new PrivilegedAction() {
          public Object run() {
            Integer value = Integer.getInteger(decode(""));
            if(value == null){
              return new Integer(defaultMaxUses);
            }else{
              return value;
            }
          }

          // Reverses the XOR encoding of a string literal.
          private String decode(String s) {
            char[] chars = s.toCharArray();
            int length = chars.length;
            int i = 0;
            while (i < length) {
              int key;
              switch (i % 5) {
                case 0: key = 28; break;
                case 1: key = 71; break;
                case 2: key = 126; break;
                case 3: key = 54; break;
                default: key = 59; break;
              }
              chars[i] = (char)(chars[i] ^ key);
              i++;
            }
            return new String(chars);
          }
        }
      )).intValue();
    /**
     * One generator shared by all instances for client nonce bytes.
     */
    private static Random random = new SecureRandom();

    private String algorithm;
    private String cachedHA1;
    /**
     * true until setCachedHA1 stores a value; every nonce change sets it again so getCachedHA1
     * returns null.
     */
    private boolean cacheStale = true;
    private String clientNonce;
    /**
     * Uses of the current client nonce; 0 right after regenerateNonce.
     */
    private int    nonceCount;
    private String opaque;
    private boolean qopEnabled;
    private String serverNonce;

    NonceState() {
      qopEnabled = false;
      opaque = null;
      algorithm = null;
      cachedHA1 = null;
      serverNonce = null;

      // start with a fresh client nonce
      regenerateNonce();
    }

    boolean isQopEnabled() { return qopEnabled; }

    synchronized int getNonceCount() { return nonceCount; }
    synchronized String nextClientNonce() {
      // Rotation happens before the increment, so counts run 1 to maxNonceCount; with the default
      // 5, the sixth call gets a new nonce with count 1.
      if (nonceCount >= maxNonceCount) {
        regenerateNonce();
      }
      nonceCount++;
      
      return clientNonce;
    }

    /*
     * Get fresh nonce.
     * Sets a new clientNonce, resets nonceCount and marks
     * the cached response as stale.
     */
    synchronized void regenerateNonce() {
      byte[] nonceBytes = new byte[nonceLength / 2];
      char[] nonceChars = new char[nonceLength];
      random.nextBytes(nonceBytes);
      for (int i = 0; i < nonceBytes.length; i++) {
        // Shifts the signed byte into 0..255; 200 gives 'A'+12 = 'M' and 'A'+8 = 'I', and 20 bytes
        // make 40 characters.
        int cval = (int)nonceBytes[i] + 128;
        // each byte becomes two letters from 'A' to 'P'
        nonceChars[2 * i]     = (char)(0x41 + cval / 16);
        nonceChars[2 * i + 1] = (char)(0x41 + (cval % 16));
      }
      clientNonce = new String(nonceChars, 0, nonceLength);
      nonceCount = 0;
      cacheStale = true;
    }
    
    /*
     * Enables qop when one of the space separated tokens
     * of the header matches the expected value.
     */
    synchronized void parseQop(String header) {
      if (header != null) {
        StringTokenizer tokenizer = new StringTokenizer(header, " ");
        while (tokenizer.hasMoreTokens()) {
          // The first case-insensitive match turns qop on and returns; if none matches qop ends up
          // off.
          if (tokenizer.nextToken().equalsIgnoreCase(decode(""))) { 
            qopEnabled = true;
            return;
          }
        }
      }
      qopEnabled = false;
    }


    synchronized String getOpaque() { return opaque; }
    synchronized void setOpaque(String opaqueValue) {
      opaque = opaqueValue;
    }

    synchronized String getServerNonce() { return serverNonce; }
    synchronized void setServerNonce(String s) {
      serverNonce = s;
      cacheStale = true;
    }

    synchronized String getCachedHA1() {
      if (cacheStale)
        return null;
      return cachedHA1;
    }
    synchronized void setCachedHA1 (String cachedHA1) {
      this.cachedHA1 = cachedHA1;
      cacheStale = false;
    }

    synchronized String getAlgorithm() { return algorithm; }
    synchronized void setAlgorithm(String algValue) {
      algorithm = algValue;
    }

    // Reverses the XOR encoding of a string literal.
    private static String decode(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int i = 0;
      while (i < length) {
        int key;
        switch (i % 5) {
          case 0: key = 112; break;
          case 1: key = 66; break;
          case 2: key = 89; break;
          case 3: key = 127; break;
          default: key = 29; break;
        }
        chars[i] = (char)(chars[i] ^ key);
        i++;
      }
      return new String(chars);
    }
  }
}

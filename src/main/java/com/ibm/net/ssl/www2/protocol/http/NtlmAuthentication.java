/*
 * Supplies NTLM authorization headers for HTTP requests through a native library. The
 * defaultDomain initializer decides once, from system properties, whether the scheme is enabled
 * and whether the library may be loaded, loading it and choosing a default domain when both hold.
 * Each instance splits its credentials into domain, user and password and records the short local
 * host name. setAuthorizationHeader then drives an NTLMAuthSequence kept on the request across
 * challenge rounds, while the URL-response and auth-info methods throw or do nothing.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

/**
 * NtlmAuthentication: Encapsulate an http server authentication using
 * the "NTLM" scheme, using a native code implementation.
 *
 */
class NtlmAuthentication extends AuthenticationInfo
{
  /**
   * Set only inside the defaultDomain initializer; setAuthorizationHeader returns false while it
   * is false.
   */
  static boolean ntlmEnabled;
  static boolean libraryLoadable;

  static {
    // This block must stay above the defaultDomain initializer: static initializers run in text
    // order, so placed later it would reset the flags that run() sets.
    ntlmEnabled = false;
    libraryLoadable = true;
  }

  static private String defaultDomain = (String)java.security.AccessController.doPrivileged(
    new PrivilegedAction() {
      public Object run() {
        String firstValue = System.getProperties().getProperty(decode(""));
        String secondValue = System.getProperties().getProperty(decode(""));
        // Enabling needs the first property present with a given prefix and the second equal to
        // one of three values; each later check returns null on failure, leaving defaultDomain
        // null.
        if (firstValue != null && firstValue.toUpperCase().startsWith(decode("")) &&
          (secondValue.equals(decode("")) || secondValue.equals(decode("")) || secondValue.equals(decode("")))
        )
          ntlmEnabled = true;

        if (!ntlmEnabled) { return null; }

        String comparedValue = System.getProperties().getProperty(decode(""));
        // A plain lexicographic string comparison; a value ordered below the threshold disables
        // the scheme.
        if (comparedValue.compareTo(decode("")) < 0)
          ntlmEnabled = false;

        if (!ntlmEnabled) { return null; }

        // a set property prevents loading the native library
        String blockingValue = System.getProperties().getProperty(decode(""));
        if (blockingValue != null)
          libraryLoadable = false;

        if (!libraryLoadable) { return null; }

        // Reached only when enabled and not blocked; the domain property, or a default, becomes
        // defaultDomain.
        System.loadLibrary(decode(""));
        String domain = System.getProperties().getProperty(decode(""));
        return domain == null ? decode("") : domain;
      }

      // Reverses the XOR encoding of a string literal.
      private String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
          int key;
          switch (i % 5) {
            case 0: key = 60; break;
            case 1: key = 9; break;
            case 2: key = 100; break;
            case 3: key = 32; break;
            default: key = 81; break;
          }
          chars[i] = (char)(chars[i] ^ key);
          i++;
        }
        return new String(chars);
      }
    }
  );

  static char ntlmType = 'N';

  /**
   * Upper-case local host name cut at the first dot, set by initLocalHost on each setCredentials
   * call.
   */
  private String localHost;

  private void initLocalHost() {
    localHost = (String)java.security.AccessController.doPrivileged(
      new PrivilegedAction() {
        public Object run() {
          String host;
          try {
            host = InetAddress.getLocalHost().getHostName().toUpperCase();
          } catch(UnknownHostException e) {
            // A name that cannot be resolved is replaced by a fixed fallback.
            host = decode("");
          }
          return host;
        }

        // Reverses the XOR encoding of a string literal.
        private String decode(String s) {
          char[] chars = s.toCharArray();
          int length = chars.length;
          int i = 0;
          while (i < length) {
            int key;
            switch (i % 5) {
              case 0: key = 102; break;
              case 1: key = 1; break;
              case 2: key = 102; break;
              case 3: key = 112; break;
              default: key = 85; break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
          }
          return new String(chars);
        }
      }
    );
    // Keeps only the part before the first dot; a name without a dot stays whole.
    int i = localHost.indexOf('.');
    if (i != -1)
      localHost = localHost.substring(0, i);
  }


  PasswordAuthentication credentials;
  String user;
  String domain;
  String password;

  public NtlmAuthentication(boolean isProxy, URL url, 
                            PasswordAuthentication passwdAuth) {
    super(isProxy?'p':'s', ntlmType, url, "");
    setCredentials(passwdAuth);
  }

  private void setCredentials(PasswordAuthentication passwdAuth) {
    this.credentials = passwdAuth;
    if (credentials != null) {
      String username = credentials.getUserName();
      int i = username.indexOf('\\');
      if (i == -1) {
        this.user = username;
        this.domain = defaultDomain;
      } else {
        this.domain = username.substring(0, i).toUpperCase();
        this.user = username.substring(i+1);
      }
      this.password = new String(credentials.getPassword());
    } else {
      // null credentials leave user, domain and password null; the local host is still looked up.
      this.user = this.domain = this.password = null;
    }
    initLocalHost();
  }

  public NtlmAuthentication(boolean isProxy, String host, int port,
                            PasswordAuthentication passwdAuth) {
    super(isProxy?'p':'s', ntlmType, host, port, "");
    setCredentials(passwdAuth);
  }

  boolean isDigest() { return false; }
  static boolean isNtlmEnabled() { return ntlmEnabled; }
  static boolean isLibraryLoadable() { return libraryLoadable; }
  String getHeaderName() {
    return type == 's' ? decode("")
                       : decode("");
  }

  String getResponseForUrl(URL url, String method) {
    // Always throws; headers for this scheme come only from setAuthorizationHeader.
    throw new RuntimeException(decode(""));
  }

  /**
   * Always false, and verifyAuthInfo below does nothing: no auth-info is processed for this
   * scheme.
   */
  boolean processAuthInfo(String authInfo) {
    return false;
  }

  public void verifyAuthInfo(String authInfo, String method, URL url)
                              throws IOException {
  }


  synchronized boolean setAuthorizationHeader(HttpRequest request,
                                              HeaderParser hdrParser,
                                              String authHdr) {
    try {
      if (!ntlmEnabled)
        return false;
      NTLMAuthSequence ntlm = request.ntlmSequence;
      // The sequence lives on the request so later challenge rounds continue the same exchange; it
      // is created on the first round.
      if (ntlm == null) {
        // first time?
        ntlm = new NTLMAuthSequence(user, password, domain);
        request.ntlmSequence = ntlm;
      }
      // A challenge longer than six characters has its first five dropped and the rest passed on;
      // a shorter one passes null, which starts the exchange.
      String hdrval = decode("")
                      + ntlm.getAuthHeader(  authHdr.length() > 6
                                           ? authHdr.substring(5) : null);
      request.setHeader(getHeaderName(), hdrval);
    } catch(IOException e) {
      // An IOException from the sequence leaves the header unset and is reported as false.
      return false;
    }
    return true;
  }

  // Reverses the XOR encoding of a string literal.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int length = chars.length;
    int i = 0;
    while (i < length) {
      int key;
      switch (i % 5) {
        case 0: key = 97; break;
        case 1: key = 88; break;
        case 2: key = 107; break;
        case 3: key = 84; break;
        default: key = 31; break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }
}

/*
 * Abstract base for one authentication scheme's state with a server or proxy. It holds the host,
 * port and realm the credentials belong to, and subclasses build request headers, answer
 * challenges and check Authentication-Info replies.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;

/**
 * AuthenticationInfo: the credentials and scheme used to authenticate
 * against one server or proxy (host, port) in one realm.
 *
 */
abstract class AuthenticationInfo
{
  // 's' for a server, 'p' for a proxy
  char type;
  // the scheme: 'D' digest, 'N' NTLM
  char authType;
  String host;
  int port;
  String realm;

  /**
   * url must not be null; its host and port are read at once and the URL itself is not kept.
   */
  AuthenticationInfo(char type, char authType, URL url, String realm) {
    this(type, authType, url.getHost(),
         url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), realm);
  }

  AuthenticationInfo(char type, char authType, String host, int port, String realm) {
    this.type = type;
    this.authType = authType;
    this.host = host;
    this.port = port;
    this.realm = realm;
  }

  abstract boolean isDigest();

  // name of the request header carrying the credentials
  abstract String getHeaderName();

  // value of that header for a request of method to url
  abstract String getResponseForUrl(URL url, String method);

  // handles the server's answer after a failed authorization;
  // true if the request should be retried
  abstract boolean processAuthInfo(String authInfo);

  // checks the server's Authentication-Info answer to a request
  public abstract void verifyAuthInfo(String authInfo, String method, URL url)
                                       throws IOException;

  // sets the credentials header on request in answer to the challenge
  // authHeader (parsed in headerParser); false if it cannot
  abstract boolean setAuthorizationHeader(HttpRequest request,
                                          HeaderParser headerParser,
                                          String authHeader);
}

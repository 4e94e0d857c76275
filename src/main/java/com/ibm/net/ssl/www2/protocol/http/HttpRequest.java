/*
 * Holds one request's URL, method and headers, plus the NTLM sequence that other code attaches to
 * it.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * HttpRequest: the URL, method and headers of one request, and the
 * NTLM exchange in progress for it.
 *
 */
class HttpRequest
{
  private URL url;
  private String method;
  // header names compare without case
  private Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  NTLMAuthSequence ntlmSequence;

  HttpRequest(URL url, String method) {
    this.url = url;
    this.method = method;
  }

  URL getURL() { return url; }
  String getMethod() { return method; }

  void setHeader(String name, String value) {
    // Names that differ only in case share one entry: the first spelling stays and the value is
    // replaced.
    headers.put(name, value);
  }
}

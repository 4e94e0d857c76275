// Stand-in for the native NTLM authentication sequence (Windows SSPI), which is not available here.
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;

class NTLMAuthSequence
{
  /**
   * This stub throws on every call, so no sequence is ever made, unlike the Windows platform
   * class, which gets its credentials through SSPI.
   */
  NTLMAuthSequence(String user, String password, String domain) throws IOException {
    throw new IOException("NTLM: no SSPI here");
  }

  // the next NTLM token (base64) answering the server's token, or the first if null
  String getAuthHeader(String token) throws IOException {
    throw new IOException("NTLM: no SSPI here");
  }
}

/*
 * Splits a header value into ordered lists of keys and values in one pass over the string, then
 * answers lookups by key from those lists.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.util.ArrayList;

/**
 * HeaderParser: splits a WWW-Authenticate, Proxy-Authenticate or
 * Authentication-Info value into its items: an optional scheme token
 * first, then key=value pairs separated by commas, where a value is
 * a token or a quoted string (which may hold commas and \-escapes).
 *
 */
class HeaderParser
{
  private ArrayList<String> keys = new ArrayList<>();
  private ArrayList<String> values = new ArrayList<>();

  HeaderParser(String raw) {
    if (raw == null)
      return;
    int len = raw.length();
    int i = 0;
    while (i < len) {
      char c = raw.charAt(i);
      // Commas and white space between items are skipped, so empty items such as ",," add nothing.
      if (c == ',' || Character.isWhitespace(c)) {
        i++;
        continue;
      }
      // key: a token up to '=', ',' or white space
      int start = i;
      while (i < len && raw.charAt(i) != '=' && raw.charAt(i) != ','
             && !Character.isWhitespace(raw.charAt(i)))
        i++;
      String key = raw.substring(start, i);
      int j = i;
      while (j < len && Character.isWhitespace(raw.charAt(j)))
        j++;
      String value = null;
      // White space may sit before and after '='. Example: Digest realm="a, b", nonce=x gives
      // Digest with no value, realm with a, b and nonce with x.
      if (j < len && raw.charAt(j) == '=') {
        j++;
        while (j < len && Character.isWhitespace(raw.charAt(j)))
          j++;
        StringBuilder sb = new StringBuilder();
        if (j < len && raw.charAt(j) == '"') {
          j++;
          while (j < len && raw.charAt(j) != '"') {
            // A backslash takes the next character literally; an unclosed quote runs to the end of
            // the string.
            if (raw.charAt(j) == '\\' && j + 1 < len)
              j++;
            sb.append(raw.charAt(j++));
          }
          j++;                        // closing quote
        } else {
          while (j < len && raw.charAt(j) != ','
                 && !Character.isWhitespace(raw.charAt(j)))
            sb.append(raw.charAt(j++));
        }
        value = sb.toString();
        i = j;
      }
      // a bare token (the scheme) is kept as a key without a value
      if (key.length() > 0) {
        keys.add(key);
        values.add(value);
      }
    }
  }

  /*
   * Returns the value of the first item named k (compared without
   * case), or null if there is none or it has no value.
   */
  String findValue(String k) {
    if (k == null)
      return null;
    for (int i = 0; i < keys.size(); i++) {
      if (k.equalsIgnoreCase(keys.get(i)))
        return values.get(i);
    }
    return null;
  }
}

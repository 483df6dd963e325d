/*
 * Reads parameters from a request's query string.
 */
package com.bridalix.probe.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class Params {

  private Params() {
  }

  /**
   * Returns the URL-decoded UTF-8 value of the named parameter in a query string of name=value
   * pairs joined by '&', or null when the parameter is not there.
   */
  public static String get(String request, String name) {
    if (request == null || name == null) return null;
    for (String pair : request.split("&")) {
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      if (key.equals(name)) {
        return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }
}

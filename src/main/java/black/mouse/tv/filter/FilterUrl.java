/*
 * Reduces an HTTP or HTTPS URL to the canonical form used for filter matching, and returns null
 * instead of throwing on any failure. User info and percent signs are refused in the authority.
 * Host names become validated lowercase ASCII, default ports are dropped, dot segments are
 * removed, and non-ASCII characters in the path and query are percent-encoded. href is the scheme
 * plus tail, where tail is host[:port]/path[?query] with no fragment; lowercase copies of both are
 * computed once per instance.
 */
package black.mouse.tv.filter;

import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;

/** Parses only bounded HTTP(S) URLs into a canonical host, port, path, and query. */
final class FilterUrl {
  static final int MAX_URL = 8192;

  final String host;
  final String href;
  /**
   * The tail has no scheme and no fragment, so an http URL and an https URL with the same host,
   * port, path and query have equal tails.
   */
  final String tail;
  final String lowerHref;
  final String lowerTail;

  private FilterUrl(String host, String href, String tail) {
    this.host = host;
    this.href = href;
    this.tail = tail;
    this.lowerHref = href.toLowerCase(Locale.ROOT);
    this.lowerTail = tail.toLowerCase(Locale.ROOT);
  }

  /** Returns null for unsupported schemes, host forms, malformed escapes, or oversize input. */
  static FilterUrl parse(String url) {
    if (url == null || url.isEmpty() || url.length() > MAX_URL) return null;
    for (int i = 0; i < url.length(); i++) {
      char ch = url.charAt(i);
      // Reject whitespace, control characters and backslashes.
      if (ch <= 0x20 || ch == 0x7f || ch == '\\') return null;
    }
    try {
      // normalize removes dot segments; for example, "/a/../b" becomes "/b".
      URI parsed = new URI(url).normalize();
      String scheme = parsed.getScheme();
      if (scheme == null) return null;
      scheme = scheme.toLowerCase(Locale.ROOT);
      if (!scheme.equals("https") && !scheme.equals("http")) return null;
      String authority = parsed.getRawAuthority();
      // '@' would carry user info, and '%' would be an escaped host; both are refused outright.
      if (authority == null || authority.isEmpty() || authority.indexOf('@') >= 0
          || authority.indexOf('%') >= 0) {
        return null;
      }
      String host;
      int port = -1;
      String portText = "";
      boolean bracketed = authority.startsWith("[");
      if (bracketed) {
        int end = authority.indexOf(']');
        // A null getHost means URI did not accept the bracketed literal as a host.
        if (end < 0 || parsed.getHost() == null) return null;
        // URI has already validated the bracketed literal.
        host = authority.substring(1, end).toLowerCase(Locale.ROOT);
        if (end + 1 < authority.length()) {
          // A port must follow ']' directly, with a ':' in between.
          if (authority.charAt(end + 1) != ':') return null;
          portText = authority.substring(end + 2);
          if (portText.isEmpty()) return null;
        }
      } else {
        // The split uses the last colon; "example.com:8080" gives host text "example.com" and port
        // text "8080".
        int colon = authority.lastIndexOf(':');
        if (colon >= 0) {
          portText = authority.substring(colon + 1);
          if (portText.isEmpty()) return null;
          authority = authority.substring(0, colon);
        }
        host = hostname(authority);
        if (host.isEmpty()) return null;
      }
      if (!portText.isEmpty()) {
        // Only digits are allowed, so "+80" is refused. A digit string too long for int makes
        // parseInt throw NumberFormatException, which the catch below turns into null.
        for (int i = 0; i < portText.length(); i++) {
          if (portText.charAt(i) < '0' || portText.charAt(i) > '9') return null;
        }
        port = Integer.parseInt(portText);
        if (port < 0 || port > 65535) return null;
        if ((scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443)) {
          port = -1;
        }
      }
      String path = parsed.getRawPath();
      if (path == null || path.isEmpty()) path = "/";
      if (!path.startsWith("/")) return null;
      String query = parsed.getRawQuery();
      String hostPort = (bracketed ? "[" + host + "]" : host)
          + (port < 0 ? "" : ":" + port);
      // The fragment is not included in the canonical form.
      String tail = hostPort + ascii(path) + (query == null ? "" : "?" + ascii(query));
      return new FilterUrl(host, scheme + "://" + tail, tail);
    } catch (IllegalArgumentException | URISyntaxException ignored) {
      return null;
    }
  }

  /**
   * Lowercases the name, strips one trailing dot, applies NFC and converts to ASCII. For non-ASCII
   * input, converting back must give the same text. Each label must then have 1 to 63 characters,
   * use only a-z, 0-9 and '-', and not start or end with '-'. For example, "Example.COM." becomes
   * "example.com", and any failure returns "".
   */
  static String hostname(String raw) {
    if (raw == null || raw.isEmpty() || raw.length() > 253) return "";
    try {
      String host = raw.toLowerCase(Locale.ROOT);
      // Only one trailing dot is removed, so "a.com.." keeps an empty label and is rejected.
      if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
      String unicode = Normalizer.normalize(host, Normalizer.Form.NFC);
      String ascii = IDN.toASCII(unicode, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
      boolean nonAscii = false;
      for (int i = 0; i < unicode.length(); i++) {
        if (unicode.charAt(i) > 0x7f) {
          nonAscii = true;
          break;
        }
      }
      if (nonAscii && !unicode.equals(Normalizer.normalize(IDN.toUnicode(ascii).toLowerCase(Locale.ROOT), Normalizer.Form.NFC))) {
        return "";
      }
      if (ascii.isEmpty() || ascii.length() > 253) return "";
      String[] labels = ascii.split("\\.", -1);
      for (String label : labels) {
        if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-")) {
          return "";
        }
        for (int i = 0; i < label.length(); i++) {
          char ch = label.charAt(i);
          if ((ch < 'a' || ch > 'z') && (ch < '0' || ch > '9') && ch != '-') return "";
        }
      }
      return ascii;
    } catch (IllegalArgumentException ignored) {
      return "";
    }
  }

  static boolean sameOrSubdomain(String host, String domain) {
    // The dot check enforces a label boundary: "ads.example.com" matches "example.com", but
    // "badexample.com" does not.
    return host.equals(domain) || host.endsWith("." + domain);
  }

  /**
   * Each non-ASCII code point is replaced by its UTF-8 bytes in uppercase percent form, so "é"
   * becomes "%C3%A9". ASCII characters, including any existing escapes, are kept unchanged.
   */
  private static String ascii(String value) {
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); ) {
      int cp = value.codePointAt(i);
      i += Character.charCount(cp);
      if (cp < 0x80) {
        out.append((char) cp);
      } else {
        for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
          out.append('%').append("0123456789ABCDEF".charAt((b & 0xff) >>> 4))
              .append("0123456789ABCDEF".charAt(b & 0x0f));
        }
      }
    }
    return out.toString();
  }
}

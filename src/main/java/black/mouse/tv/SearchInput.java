package black.mouse.tv;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.Locale;

/** Normalizes user-typed destinations into bounded web URLs. */
public final class SearchInput {
  private SearchInput() {}

  public static String resolve(String raw) {
    // Null input is treated like blank input, and both return "" instead of throwing, so callers
    // must handle an empty result.
    String value = raw == null ? "" : raw.trim();
    if (value.isEmpty()) return "";
    if (value.length() > 4096) throw new IllegalArgumentException("Input is too long");
    for (int i = 0; i < value.length(); i++) {
      if (Character.isISOControl(value.charAt(i))) {
        throw new IllegalArgumentException("Invalid control character");
      }
    }
    if (value.matches("(?i)^https?://.*")) return requireWebUrl(value);
    if (value.matches("(?i)^[a-z][a-z0-9+.-]*:.*")
        && !value.matches("^[^:/]+:[0-9]{1,5}(/.*)?$")) {
      throw new IllegalArgumentException("Only HTTP and HTTPS addresses are supported");
    }
    // Text containing any whitespace is always treated as a search.
    if (!value.matches(".*\\s.*")) {
      String authority = value.split("[/?#]", 2)[0];
      if (authority.contains(".")
          || authority.equalsIgnoreCase("localhost")
          || authority.startsWith("localhost:")
          || authority.startsWith("[")) {
        return requireWebUrl("https://" + value);
      }
    }
    try {
      // Everything that is not a web address is URL-encoded as the query of a search URL; for
      // example, "a b" becomes "q=a+b".
      return "https://duckduckgo.com/?q=" + URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // UTF-8 support is required of every Java runtime, so this branch cannot be reached in
      // practice.
      throw new AssertionError(e);
    }
  }

  public static String requireWebUrl(String url) {
    if (url == null || url.length() > 8192) throw new IllegalArgumentException("Invalid address");
    try {
      URI uri = new URI(url);
      String scheme = uri.getScheme();
      if ((!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
          || uri.getRawUserInfo() != null || uri.getRawAuthority() == null) {
        throw new IllegalArgumentException("Only HTTP and HTTPS addresses are supported");
      }
      String host = uri.getHost();
      // URI leaves the host null when it cannot parse the authority as a server name, for example
      // a host with non-ASCII letters.
      if (host == null) {
        String authority = uri.getRawAuthority();
        // Only a bare internationalized host name is converted; anything else is rejected.
        if (authority.contains("@") || authority.contains("%") || authority.contains(":")) {
          throw new IllegalArgumentException("Invalid host");
        }
        // The name is converted to ASCII and back, and both NFC forms are compared without regard
        // to case; a mismatch means the conversion would change which host is meant.
        String ascii = IDN.toASCII(authority, IDN.USE_STD3_ASCII_RULES);
        String unicode = IDN.toUnicode(ascii);
        String normalizedInput = Normalizer.normalize(authority, Normalizer.Form.NFC);
        String normalizedUnicode = Normalizer.normalize(unicode, Normalizer.Form.NFC);
        if (!normalizedInput.equalsIgnoreCase(normalizedUnicode)) {
          throw new IllegalArgumentException("Host cannot be normalized without changing its identity");
        }
        // The URI is rebuilt with a lowercase scheme and the ASCII host, keeping the raw path,
        // query and fragment unchanged.
        uri = new URI(scheme.toLowerCase(Locale.ROOT) + "://" + ascii
            + (uri.getRawPath() == null ? "" : uri.getRawPath())
            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
            + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment()));
        host = uri.getHost();
      }
      // getPort returns -1 when no port is given, so only port 0 and ports above 65535 are
      // rejected here.
      if (host == null || host.isEmpty() || uri.getPort() > 65535 || uri.getPort() == 0) {
        throw new IllegalArgumentException("Invalid host or port");
      }
      return uri.toASCIIString();
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid address", e);
    }
  }
}

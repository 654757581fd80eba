/*
 * Maps a sub-request's headers to a resource type name. Header names are matched
 * case-insensitively and values are trimmed and lowercased. Sec-Fetch-Dest decides first, and
 * X-Requested-With and then Accept are tried only when it gives no known destination.
 */
package black.mouse.tv.filter;

import java.util.Locale;
import java.util.Map;

/** Names a WebView sub-request's resource type from its request headers alone. */
final class RequestTypes {
  private RequestTypes() {}

  /** Returns a type name that RuleMatcher knows, or "" when the headers don't tell. */
  static String infer(Map<String, String> headers) {
    String destination = "";
    String requestedWith = "";
    String accept = "";
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        // Entries with a null name or value are skipped. When two names differ only in case, the
        // one read later overwrites the earlier value.
        if (header.getKey() == null || header.getValue() == null) continue;
        String name = header.getKey().toLowerCase(Locale.ROOT);
        String value = header.getValue().trim().toLowerCase(Locale.ROOT);
        if (name.equals("sec-fetch-dest")) destination = value;
        else if (name.equals("x-requested-with")) requestedWith = value;
        else if (name.equals("accept")) accept = value;
      }
    }
    // A destination such as "empty", or a missing header (""), falls to the default and on to the
    // header checks below.
    switch (destination) {
      case "script": case "worker": case "sharedworker": case "serviceworker":
        return "script";
      case "image":
        return "image";
      case "style":
        return "stylesheet";
      case "object": case "embed":
        return "object";
      case "iframe": case "frame":
        return "subdocument";
      case "audio": case "video": case "track":
        return "media";
      case "font":
        return "font";
      case "report":
        return "ping";
      default:
        break;
    }
    if (requestedWith.equals("xmlhttprequest")) return "xmlhttprequest";
    if (accept.startsWith("text/css")) return "stylesheet";
    if (accept.startsWith("image/")) return "image";
    if (accept.startsWith("text/html")) return "subdocument";
    if (accept.startsWith("audio/") || accept.startsWith("video/")) return "media";
    return "";
  }
}

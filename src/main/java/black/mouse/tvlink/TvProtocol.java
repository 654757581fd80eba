/*
 * Validates the JSON-like maps that are exchanged as control messages between controller and
 * receiver. validateCommand checks the shared fields of a command, then selects the allowed keys
 * and value checks by its action. validateState checks the shape of a receiver state snapshot.
 * webUrl is the shared URL check that both of them call. It accepts absolute http(s) URLs only and
 * converts internationalized hosts to ASCII. Every check signals failure by throwing, so callers
 * treat a normal return as acceptance.
 */
package black.mouse.tvlink;

import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Canonical control messages exchanged after encrypted channel authentication. */
public final class TvProtocol {

    /**
     * The receiver advertises this fixed, unmodifiable list in its ready message.
     */
    public static final List<String> CAPABILITIES = Collections.unmodifiableList(Arrays.asList("openUrl", "loadMedia",
            "key", "pointer", "media", "state", "revoke"));

    private TvProtocol() {}

    /**
     * The empty url and title still pass validateState, because an empty url skips the webUrl
     * check and title only has a length limit.
     */
    public static Map<String, Object> idleState() {
        return Wire.obj("view", "home", "status", "idle", "url", "", "title", "", "fullscreen", false,
                "positionMs", 0, "durationMs", 0);
    }

    /**
     * Returns nothing and throws on the first failed check. Shared fields are checked first, then
     * the action, which may be at most 24 characters long, chooses the key set for the rest.
     */
    public static void validateCommand(Map<String, Object> m) {
        Wire.need("command".equals(m.get("type")), "Expected command");
        Wire.id(m.get("id"));
        switch (Wire.string(m.get("action"), 24)) {
            case "openUrl":
                Wire.keys(m, "type", "id", "action", "url", "fullscreen");
                webUrl(Wire.string(m.get("url"), 8192));
                Wire.bool(m.get("fullscreen"));
                break;
            case "loadMedia":
                Wire.allowed(m, "type", "id", "action", "url", "mime", "title");
                webUrl(Wire.string(m.get("url"), 8192));
                if (m.containsKey("mime")) {
                    String mime = Wire.string(m.get("mime"), 128);
                    // An empty MIME value is allowed; otherwise it needs a single type/subtype
                    // pair such as video/mp4.
                    Wire.need(mime.isEmpty() || mime.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+"),
                            "Invalid media MIME");
                }
                if (m.containsKey("title")) {
                    String title = Wire.string(m.get("title"), 256);
                    // An empty title skips the label check, and a non-empty one must also pass
                    // Wire.label.
                    if (!title.isEmpty()) Wire.label(title, 256);
                }
                break;
            case "key":
                Wire.keys(m, "type", "id", "action", "key");
                Wire.need(Arrays.asList("up", "down", "left", "right", "ok", "back", "home")
                        .contains(m.get("key")), "Unsupported key");
                break;
            case "pointer":
                // The operation is read before the keys are checked, so the set of allowed keys
                // depends on it.
                String mode = Wire.string(m.get("operation"), 16);
                if (mode.equals("move") || mode.equals("scroll")) {
                    Wire.keys(m, "type", "id", "action", "operation", "dx", "dy");
                    // Scrolling is bounded much more tightly than moving; for example, a scroll
                    // with dx = -30 fails because 30 > 20, while the same move passes.
                    long bound = mode.equals("move") ? 1024 : 20;
                    long dx = Wire.signedInteger(m.get("dx")), dy = Wire.signedInteger(m.get("dy"));
                    Wire.need(Math.abs(dx) <= bound && Math.abs(dy) <= bound, "Pointer delta outside range");
                } else {
                    Wire.keys(m, "type", "id", "action", "operation");
                    Wire.need(mode.equals("click") || mode.equals("show"), "Unsupported pointer action");
                }
                break;
            case "media":
                Wire.keys(m, "type", "id", "action", "operation");
                Wire.need(Arrays.asList("play", "pause", "toggle").contains(m.get("operation")),
                        "Unsupported media action");
                break;
            case "state":
                Wire.keys(m, "type", "id", "action");
                break;
            default:
                throw new IllegalArgumentException("Unsupported command");
        }
    }

    /**
     * The url may be empty, which is how the idle state looks; a non-empty url must pass webUrl.
     */
    public static void validateState(Map<String, Object> s) {
        Wire.keys(s, "view", "status", "url", "title", "fullscreen", "positionMs", "durationMs");
        Wire.need(Arrays.asList("home", "page", "media").contains(s.get("view")), "Invalid view");
        Wire.need(Arrays.asList("idle", "loading", "opened", "playing", "paused", "ended", "error")
                .contains(s.get("status")), "Invalid state");
        String url = Wire.string(s.get("url"), 8192);
        if (!url.isEmpty()) webUrl(url);
        Wire.string(s.get("title"), 1024);
        Wire.bool(s.get("fullscreen"));
        Wire.integer(s.get("positionMs"));
        Wire.integer(s.get("durationMs"));
    }

    /**
     * Returns the URL in ASCII form, but validateCommand and validateState ignore the result and
     * use the call only as a check.
     */
    public static String webUrl(String raw) {
        // The 8192 limit applies to Wire.bytes(raw), not to raw.length().
        Wire.need(raw != null && Wire.bytes(raw).length <= 8192, "Invalid URL");
        // Control characters are rejected before parsing, so URI never sees them.
        for (int i = 0; i < raw.length(); i++)
            Wire.need(!Character.isISOControl(raw.charAt(i)), "Invalid URL control character");
        try {
            URI uri = new URI(raw);
            String scheme = uri.getScheme();
            // The scheme is matched case-insensitively; user info is refused, and an authority is
            // required, so URLs with no host part fail.
            Wire.need(("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getRawUserInfo() == null && uri.getRawAuthority() != null, "HTTP(S) required");
            String host = uri.getHost();
            // java.net.URI leaves the host null when the authority is not a valid server-based
            // name, for example a non-ASCII hostname. That case is converted here through IDNA.
            if (host == null) {
                String authority = uri.getRawAuthority();
                // Without '@', '%' or ':' the authority can only be a bare hostname, with no user
                // info, escapes or port.
                Wire.need(!authority.contains("@") && !authority.contains("%") && !authority.contains(":"),
                        "Invalid URL host");
                // An invalid label makes IDN.toASCII throw IllegalArgumentException, which
                // propagates directly rather than through the URISyntaxException handler.
                String ascii = IDN.toASCII(authority, IDN.USE_STD3_ASCII_RULES);
                // The host must survive an ASCII round trip unchanged, ignoring case after NFC
                // normalization; otherwise the ASCII form would name a different host than the one
                // shown.
                Wire.need(Normalizer.normalize(authority, Normalizer.Form.NFC).equalsIgnoreCase(
                        Normalizer.normalize(IDN.toUnicode(ascii), Normalizer.Form.NFC)), "Lossy host normalization");
                // The URI is rebuilt with a lowercase scheme and the ASCII host, keeping the raw
                // path, query and fragment as they were.
                uri = new URI(scheme.toLowerCase(Locale.ROOT) + "://" + ascii
                        + (uri.getRawPath() == null ? "" : uri.getRawPath())
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                        + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment()));
                // The host may still be null here, and the check below then rejects it.
                host = uri.getHost();
            }
            // getPort returns -1 when no port is given, which passes; an explicit port 0 fails.
            Wire.need(host != null && !host.isEmpty() && uri.getPort() != 0 && uri.getPort() <= 65535,
                    "Invalid URL host or port");
            return uri.toASCIIString();
        } catch (URISyntaxException e) {
            // Every parse failure is reported as the same generic error.
            throw new IllegalArgumentException("Invalid URL");
        }
    }
}

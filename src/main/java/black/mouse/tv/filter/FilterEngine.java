/*
 * Loads the bundled filter lists once per process, checks each one against the byte count and
 * SHA-256 digest recorded in provenance.json, and compiles them into a RuleMatcher cached in a
 * static field. Each instance wraps that shared matcher in a FilterPolicy seeded from
 * SharedPreferences. Queries delegate to the policy. The setters change the policy first and then
 * write a snapshot of it back to preferences. Any problem with an asset reaches the caller as an
 * IOException from the constructor.
 */
package black.mouse.tv.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Verifies bundled filter assets and exposes a thread-safe Android adapter. */
public final class FilterEngine {
  /**
   * This is the per-file read cap, 8 MiB (8,388,608 bytes).
   */
  private static final int MAX_ASSET_BYTES = 8 * 1024 * 1024;
  /**
   * The field is guarded by the class lock in bundledMatcher and is assigned only after every
   * check passes, so a failed load leaves it null and the next construction tries again.
   */
  private static RuleMatcher processMatcher;

  private final RuleMatcher matcher;
  private final FilterPolicy policy;
  private final SharedPreferences preferences;

  public FilterEngine(Context context) throws IOException {
    Context applicationContext = context.getApplicationContext();
    // The application context is used when one is available; otherwise the given context is used.
    if (applicationContext != null) context = applicationContext;
    matcher = bundledMatcher(context.getAssets());
    preferences = context.getSharedPreferences("mouse_tv_filter", Context.MODE_PRIVATE);
    // With nothing stored, filtering starts enabled with no exemptions; FilterPolicy discards
    // stored hosts that are not already normalized.
    policy = new FilterPolicy(
        matcher,
        preferences.getBoolean("enabled", true),
        preferences.getStringSet("exempt_hosts", Collections.emptySet()));
  }

  /**
   * Static synchronization means that concurrent constructors verify and compile the assets at
   * most once per process.
   */
  private static synchronized RuleMatcher bundledMatcher(AssetManager assets) throws IOException {
    if (processMatcher != null) return processMatcher;
    try {
      // The manifest itself is capped at 64 KiB and must decode as strict UTF-8.
      JSONObject provenance = new JSONObject(decode(readAsset(assets, "provenance.json", 64 * 1024)));
      if (provenance.getInt("schema") != 1) throw new IOException("Unknown filter asset schema");
      JSONObject files = provenance.getJSONObject("files");
      String easy = verifiedAsset(assets, files, "easylist.txt");
      String rua = verifiedAsset(assets, files, "ruadlist.txt");
      // Only the two subscription lists get the header and line checks; the public suffix data is
      // checked by PublicSuffixes.read instead.
      validateList(easy);
      validateList(rua);
      RuleMatcher compiled = RuleMatcher.compile(
          PublicSuffixes.read(new StringReader(verifiedAsset(assets, files, "public-suffixes.txt"))),
          Arrays.asList(easy, rua));
      // A compiled set with fewer than 10 blocking rules is treated as a failed load.
      if (compiled.blockingRuleCount < 10) {
        throw new IOException("No usable bundled blocking rules");
      }
      processMatcher = compiled;
      return compiled;
    } catch (JSONException | IllegalArgumentException e) {
      // JSON and argument errors are wrapped so that callers only need to handle IOException.
      throw new IOException("Invalid bundled filter assets", e);
    }
  }

  /** Checks a request against the filter rules. */
  public boolean shouldBlock(String requestUrl, String documentUrl, String resourceType) {
    return shouldBlock(requestUrl, documentUrl, resourceType, false);
  }

  /** Checks a request; no request is blocked while private mode is set. */
  public boolean shouldBlock(
      String requestUrl, String documentUrl, String resourceType, boolean privateMode) {
    return policy.shouldBlock(requestUrl, documentUrl, resourceType, privateMode);
  }

  /** Cosmetic CSS is emitted only for enabled, non-exempt document URLs. */
  public String cosmeticCss(String documentUrl) {
    return policy.cosmeticCss(documentUrl);
  }

  public boolean isEnabled() {
    return policy.isEnabled();
  }

  public boolean isSiteExempt(String host) {
    return policy.isSiteExempt(host);
  }

  public int getRuleCount() {
    return matcher.networkRuleCount;
  }

  public int getBlockingRuleCount() {
    return matcher.blockingRuleCount;
  }

  /**
   * Synchronization makes concurrent updates write their snapshots in the same order in which they
   * changed the policy.
   */
  public synchronized void setEnabled(boolean enabled) {
    policy.setEnabled(enabled);
    persist();
  }

  public synchronized void setSiteExempt(String host, boolean exempt) {
    policy.setSiteExempt(host, exempt);
    persist();
  }

  private void persist() {
    // The snapshot holds an unmodifiable copy of the host set, so later policy changes cannot
    // alter what is being written; apply() saves asynchronously.
    FilterPolicy.Settings settings = policy.snapshot();
    preferences.edit()
        .putBoolean("enabled", settings.enabled)
        .putStringSet("exempt_hosts", settings.exemptHosts)
        .apply();
  }

  /** Infers the resource type from the request headers; the URL is not used. */
  public static String inferResourceType(String url, Map<String, String> headers) {
    return RequestTypes.infer(headers);
  }

  /**
   * The metadata is checked first (a size from 1 byte to MAX_ASSET_BYTES and a 64-character
   * lowercase hex digest); then the real length and hash must both match before the bytes are
   * decoded.
   */
  private static String verifiedAsset(AssetManager assets, JSONObject files, String name)
      throws IOException, JSONException {
    JSONObject metadata = files.getJSONObject(name);
    int bytes = metadata.getInt("bytes");
    String digest = metadata.getString("sha256");
    if (bytes < 1 || bytes > MAX_ASSET_BYTES || !digest.matches("[a-f0-9]{64}")) {
      throw new IOException("Invalid filter asset metadata: " + name);
    }
    byte[] data = readAsset(assets, name, MAX_ASSET_BYTES);
    if (data.length != bytes || !sha256(data).equals(digest)) {
      throw new IOException("Filter checksum mismatch: " + name);
    }
    return decode(data);
  }

  /**
   * Assets are read from the "filter/" folder. The read stops as soon as the total would pass the
   * maximum; for example, with a 64 KiB cap, 60,000 bytes already read plus 16,384 more throws.
   */
  private static byte[] readAsset(AssetManager assets, String name, int maximum) throws IOException {
    try (InputStream input = assets.open("filter/" + name);
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (output.size() + read > maximum) throw new IOException("Oversized filter asset: " + name);
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * REPORT makes malformed or unmappable bytes throw CharacterCodingException, an IOException,
   * instead of inserting replacement characters.
   */
  private static String decode(byte[] data) throws CharacterCodingException {
    return StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(data))
        .toString();
  }

  private static String sha256(byte[] data) throws IOException {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(data);
      StringBuilder out = new StringBuilder(64);
      for (byte b : hash) {
        // Character.forDigit produces lowercase hex, which matches the lowercase digest pattern;
        // byte 0xAB becomes "ab".
        out.append(Character.forDigit((b & 0xff) >>> 4, 16));
        out.append(Character.forDigit(b & 0x0f, 16));
      }
      return out.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("SHA-256 unavailable", e);
    }
  }

  private static void validateList(String text) throws IOException {
    // The header may be preceded by a UTF-8 byte order mark.
    if (!text.startsWith("[Adblock") && !text.startsWith("\ufeff[Adblock")) {
      throw new IOException("Invalid subscription header");
    }
    int lines = 1;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == '\n') lines++;
      // Control characters other than LF, CR and TAB are rejected, as is DEL.
      if ((ch < 0x20 && ch != '\n' && ch != '\r' && ch != '\t') || ch == 0x7f) {
        throw new IOException("Invalid subscription text");
      }
    }
    // The line count is the number of newlines plus one, so a list must have between 50 and
    // 250,000 lines.
    if (lines < 50 || lines > 250_000) {
      throw new IOException("Incomplete subscription");
    }
  }
}

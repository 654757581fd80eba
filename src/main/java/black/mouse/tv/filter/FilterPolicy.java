package black.mouse.tv.filter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Atomically enforces master-switch and document-host exemptions from matcher decisions. */
public final class FilterPolicy {
  /** Immutable settings snapshot. */
  static final class Settings {
    /**
     * The host set is copied into an unmodifiable set, so a snapshot can be shared across threads
     * without locking.
     */
    final boolean enabled;
    final Set<String> exemptHosts;

    Settings(boolean enabled, Set<String> exemptHosts) {
      this.enabled = enabled;
      this.exemptHosts = Collections.unmodifiableSet(new HashSet<>(exemptHosts));
    }
  }

  private final RuleMatcher matcher;
  /**
   * Readers take one snapshot without locking. Writers are synchronized and replace the whole
   * object.
   */
  private volatile Settings settings;

  /** Creates a policy from verified rules and previously stored user choices. */
  public FilterPolicy(RuleMatcher matcher, boolean enabled, Set<String> exemptHosts) {
    this.matcher = matcher;
    Set<String> hosts = new HashSet<>();
    if (exemptHosts != null) {
      for (String host : exemptHosts) {
        // At most 500 stored hosts are kept and nulls are skipped. A host containing a colon is
        // bracketed so it parses as an IPv6 literal.
        if (host == null || hosts.size() >= 500) continue;
        // Keep only hosts that are already in normalized form.
        String normalized = RuleMatcher.normalizedHost(
            "https://" + (host.indexOf(':') >= 0 ? '[' + host + ']' : host) + '/');
        if (!normalized.isEmpty() && normalized.equals(host)) hosts.add(host);
      }
    }
    settings = new Settings(enabled, hosts);
  }

  public boolean isEnabled() {
    return settings.enabled;
  }

  public synchronized void setEnabled(boolean enabled) {
    Settings current = settings;
    settings = new Settings(enabled, current.exemptHosts);
  }

  public boolean isSiteExempt(String document) {
    String host = RuleMatcher.normalizedHost(document);
    // An unparseable document yields an empty host, which never matches.
    return !host.isEmpty() && settings.exemptHosts.contains(host);
  }

  /** Adds or removes a document hostname from the exemption list. */
  public synchronized void setSiteExempt(String document, boolean exempt) {
    String host = RuleMatcher.normalizedHost(document);
    if (host.isEmpty()) return;
    Settings current = settings;
    Set<String> next = new HashSet<>(current.exemptHosts);
    if (exempt) {
      // At the 500-host cap, re-adding an existing host is still a no-op success. Removal is
      // always allowed.
      if (next.size() >= 500 && !next.contains(host)) return;
      next.add(host);
    } else {
      next.remove(host);
    }
    settings = new Settings(current.enabled, next);
  }

  /** Applies the global switch and per-document allowlist before network rule evaluation. */
  public boolean shouldBlock(
      String request, String document, String type, boolean privateMode) {
    // Read once so the enabled flag and the exemptions come from the same snapshot.
    Settings current = settings;
    if (!current.enabled || privateMode
        || current.exemptHosts.contains(RuleMatcher.normalizedHost(document))) {
      return false;
    }
    // Private mode has already returned false above, so the matcher is always called with false.
    return matcher.shouldBlock(request, document, type, false);
  }

  /** Emits CSS for pages when protection and site exemption allow it. */
  public String cosmeticCss(String document) {
    Settings current = settings;
    if (!current.enabled || current.exemptHosts.contains(RuleMatcher.normalizedHost(document))) {
      return "";
    }
    return matcher.cosmeticCss(document);
  }

  Settings snapshot() {
    return settings;
  }
}

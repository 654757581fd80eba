/*
 * Parses Public Suffix List text into three sets of rules (exact, wildcard with "*." removed, and
 * exception with "!" removed) and uses them to compute registrable domains. read refuses text that
 * lacks a few known entries. registrableDomain finds the longest matching suffix and returns it
 * with one more label in front, or returns the exception name itself when an exception rule
 * matches.
 */
package black.mouse.tv.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Stores only Public Suffix List domain patterns, not ICANN comments or metadata. */
public final class PublicSuffixes {
  private final Set<String> exact;
  private final Set<String> wildcard;
  private final Set<String> exceptions;

  private PublicSuffixes(Set<String> exact, Set<String> wildcard, Set<String> exceptions) {
    this.exact = Collections.unmodifiableSet(exact);
    this.wildcard = Collections.unmodifiableSet(wildcard);
    this.exceptions = Collections.unmodifiableSet(exceptions);
  }

  public static PublicSuffixes read(Reader reader) throws IOException {
    Set<String> exact = new HashSet<>();
    Set<String> wildcard = new HashSet<>();
    Set<String> exceptions = new HashSet<>();
    BufferedReader input = new BufferedReader(reader);
    String line;
    while ((line = input.readLine()) != null) {
      String value = line.trim();
      // Lines are trimmed, and blank lines and "//" comment lines are skipped.
      if (value.isEmpty() || value.startsWith("//")) continue;
      if (value.startsWith("!")) exceptions.add(value.substring(1));
      else if (value.startsWith("*.")) wildcard.add(value.substring(2));
      else exact.add(value);
    }
    // These known entries serve as a completeness check on the parsed data.
    if (!exact.contains("com") || !exact.contains("co.uk") || !exact.contains("github.io")
        || !wildcard.contains("ck") || !exceptions.contains("www.ck")) {
      throw new IOException("Incomplete public suffix snapshot");
    }
    return new PublicSuffixes(exact, wildcard, exceptions);
  }

  /** Returns the registrable domain of a host, or the host itself for IP addresses. */
  public String registrableDomain(String host) {
    // Empty hosts, hosts containing a colon (IPv6) and dotted-digit hosts are returned unchanged.
    if (host.isEmpty() || host.indexOf(':') >= 0 || isIpv4(host)) return host;
    String[] labels = host.split("\\.");
    // The default suffix length of one label acts as an implicit catch-all rule, so "a.b.zz" with
    // no matching rule yields "b.zz".
    int suffixLabels = 1;
    for (int i = 0; i < labels.length; i++) {
      String candidate = join(labels, i);
      int candidateLabels = labels.length - i;
      if (exceptions.contains(candidate)) return join(labels, i);
      if (exact.contains(candidate)) suffixLabels = Math.max(suffixLabels, candidateLabels);
      // A wildcard rule adds one label to the suffix: for "x.y.ck", the candidate "ck" at i=2
      // gives a suffix of 2 labels, and the result starts at index 0, so it is "x.y.ck".
      if (i > 0 && wildcard.contains(candidate)) {
        suffixLabels = Math.max(suffixLabels, candidateLabels + 1);
      }
    }
    // For "a.b.co.uk" with "co.uk" as an exact rule, the suffix is 2 labels and the result starts
    // at index 1, giving "b.co.uk". A host that is itself a suffix, such as "co.uk", is returned
    // whole because of the clamp to 0.
    return join(labels, Math.max(0, labels.length - suffixLabels - 1));
  }

  private static String join(String[] labels, int first) {
    StringBuilder out = new StringBuilder();
    for (int i = first; i < labels.length; i++) {
      if (i > first) out.append('.');
      out.append(labels[i]);
    }
    return out.toString();
  }

  private static boolean isIpv4(String host) {
    boolean sawDot = false;
    for (int i = 0; i < host.length(); i++) {
      char ch = host.charAt(i);
      if (ch == '.') sawDot = true;
      else if (ch < '0' || ch > '9') return false;
    }
    return sawDot;
  }
}

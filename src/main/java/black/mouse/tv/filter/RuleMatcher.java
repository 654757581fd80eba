/*
 * Compiles adblock-style filter list text into indexed, read-only rule sets and answers two
 * queries: whether a request should be blocked, and which CSS hides elements on a page. compile
 * runs each line through three parsers (network rule, element-hiding rule, and element-hiding
 * exception rewritten as a $document rule), collects badfilter targets, and hands everything to
 * the private constructor. The constructor drops those targets and files network rules into block,
 * allow and document indexes, each keyed by host or by a five-character token. shouldBlock and
 * cosmeticCss build a Context from parsed URLs and probe the indexes. Each probe walks the host
 * and its parent domains, then every five-character window of the lowercased URL, and runs the
 * full glob only on the rules found there. Nothing changes after construction.
 */
package black.mouse.tv.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Immutable matcher for network and cosmetic adblock filter rules.
// Network rules are indexed by host and token so matching does not scan every rule.

public final class RuleMatcher {
    // Resource-type bit for page documents.
    private static final int DOCUMENT = 1 << 11;

    // Length of the substring keys used to index token rules.
    private static final int TOKEN_SIZE = 5;

    // Bounds on untrusted list text and on the generated stylesheet.
    private static final int MAX_RULE = 1024;
    private static final int MAX_CSS_CHARS = 48 * 1024;

    private final PublicSuffixes suffixes;
    /**
     * blocks holds non-exception rules, allows holds exceptions without $document, and documents
     * holds $document exceptions, which only a Context typed DOCUMENT can match.
     */
    private final RuleIndex blocks;
    private final RuleIndex allows;
    private final RuleIndex documents;
    /**
     * Element-hiding exceptions rewritten as $document rules by parseCosmeticAllow.
     */
    private final RuleIndex cosmeticAllows;
    /**
     * Keyed by every included domain of a rule, so one rule may sit in several lists.
     */
    private final Map<String, List<CosmeticRule>> cosmeticRules;
    /**
     * #@# rules with no included domain; they are checked against every page.
     */
    private final List<CosmeticRule> globalCosmeticExceptions;

    // Construction statistics describe the deduplicated immutable matcher.
    public final int networkRuleCount;
    public final int blockingRuleCount;
    public final int cosmeticRuleCount;

    /**
     * rules is keyed by canonical form, so badfilters is a plain membership test. Filtering
     * happens here, after every list has been read, so a badfilter line removes its target
     * whatever list or order either came from.
     */
    private RuleMatcher(
            PublicSuffixes suffixes,
            Map<String, Rule> rules,
            Set<String> badfilters,
            List<Rule> cosmeticAllows,
            List<CosmeticRule> parsedCosmeticRules
    ) {
        this.suffixes = suffixes;
        RuleIndex ruleBlocks = new RuleIndex();
        RuleIndex ruleAllows = new RuleIndex();
        RuleIndex ruleDocuments = new RuleIndex();
        int networkCount = 0;
        int blockingCount = 0;
        for (Map.Entry<String, Rule> entry : rules.entrySet()) {
            if (badfilters.contains(entry.getKey())) {
                continue;
            }
            Rule rule = entry.getValue();
            (rule.document ? ruleDocuments : rule.exception ? ruleAllows : ruleBlocks).add(rule);
            networkCount++;
            if (!rule.exception) {
                blockingCount++;
            }
        }
        // Each index is frozen after its last add; a later add would throw
        // UnsupportedOperationException from the unmodifiable maps.
        this.blocks = ruleBlocks.freeze();
        this.allows = ruleAllows.freeze();
        this.documents = ruleDocuments.freeze();
        RuleIndex cosmeticAllowIndex = new RuleIndex();
        for (Rule rule : cosmeticAllows) {
            cosmeticAllowIndex.add(rule);
        }
        this.cosmeticAllows = cosmeticAllowIndex.freeze();
        Map<String, List<CosmeticRule>> buckets = new HashMap<>();
        List<CosmeticRule> globalExceptions = new ArrayList<>();
        int cosmeticCount = 0;
        for (CosmeticRule rule : parsedCosmeticRules) {
            // CosmeticRule.parse rejects hiding rules without an included domain, so a rule
            // reaching this branch is always an exception.
            if (rule.includeDomains.length == 0) {
                if (rule.exception) {
                    globalExceptions.add(rule);
                }
                continue;
            }
            for (String domain : rule.includeDomains) {
                // A rule for a.com,b.com is stored under both keys, so cosmeticCss finds it from
                // either host.
                buckets.computeIfAbsent(domain, ignored -> new ArrayList<>()).add(rule);
            }
            cosmeticCount++;
        }
        // Parsing creates mutable buckets; freeze each one exactly once.
        buckets.replaceAll((ignored, item) -> Collections.unmodifiableList(item));
        this.cosmeticRules = Collections.unmodifiableMap(buckets);
        this.globalCosmeticExceptions = Collections.unmodifiableList(globalExceptions);
        this.networkRuleCount = networkCount;
        this.blockingRuleCount = blockingCount;
        this.cosmeticRuleCount = cosmeticCount;
    }

    // Compiles supported filter lines into an immutable matcher.
    public static RuleMatcher compile(PublicSuffixes suffixes, List<String> sources) throws IOException {
        if (suffixes == null || sources == null) {
            throw new IllegalArgumentException("Missing filter inputs");
        }
        // LinkedHashMap keeps first-seen order; a later identical canonical replaces the value but
        // keeps the position.
        Map<String, Rule> rules = new LinkedHashMap<>();
        Set<String> badfilters = new HashSet<>();
        Set<String> cosmeticBadfilters = new HashSet<>();
        List<Rule> cosmeticAllows = new ArrayList<>();
        List<CosmeticRule> parsedCosmeticRules = new ArrayList<>();
        for (String source : sources) {
            try (BufferedReader reader = new BufferedReader(new StringReader(source))) {
                // Every line goes through all three parsers, so a single line such as
                // @@||x^$elemhide,document yields both a network document rule and a cosmetic
                // allow. parseRule rejects any '#', which keeps network rules apart from ## and
                // #@# rules.
                for (String line; (line = reader.readLine()) != null; ) {
                    Rule rule = parseRule(line);
                    if (rule != null) {
                        if (rule.badfilter) {
                            // badfilter neutralizes an identical network filter anywhere in the lists.
                            badfilters.add(rule.canonical);
                        } else {
                            // Identical compiled entries across lists are counted once.
                            rules.put(rule.canonical, rule);
                        }
                    }
                    CosmeticRule cosmetic = CosmeticRule.parse(line);
                    if (cosmetic != null) {
                        parsedCosmeticRules.add(cosmetic);
                    }
                    Rule cosmeticAllow = parseCosmeticAllow(line);
                    // For example @@||x^$elemhide,badfilter is rewritten to
                    // @@||x^$badfilter,document. Its canonical form @@||x^$document equals that of
                    // a rewritten @@||x^$elemhide, so the removeIf below drops that exception.
                    if (cosmeticAllow != null && cosmeticAllow.badfilter) {
                        cosmeticBadfilters.add(cosmeticAllow.canonical);
                    } else if (cosmeticAllow != null) {
                        cosmeticAllows.add(cosmeticAllow);
                    }
                }
            }
        }
        // badfilter neutralizes an identical element-hiding exception too.
        cosmeticAllows.removeIf(rule -> cosmeticBadfilters.contains(rule.canonical));
        return new RuleMatcher(suffixes, rules, badfilters, cosmeticAllows, parsedCosmeticRules);
    }

    /**
     * Blocking needs a matching blocking rule, no matching exception and no $document exception
     * for the source page. An unparsable request URL is never blocked. An unparsable source leaves
     * thirdParty null and sourceHost empty, so rules with third-party options or domain= cannot
     * match.
     */
    public boolean shouldBlock(String request, String source, String type, boolean frame) {
        int typeBits = typeMask(type);
        // Frame requests and document loads are never blocked.
        if (frame || typeBits == DOCUMENT) {
            return false;
        }
        FilterUrl requestUrl = FilterUrl.parse(request);
        if (requestUrl == null) {
            return false;
        }
        FilterUrl sourceUrl = FilterUrl.parse(source);
        Boolean thirdParty = sourceUrl == null
                ? null : !suffixes.registrableDomain(requestUrl.host)
                .equals(suffixes.registrableDomain(sourceUrl.host));
        Context context = new Context(
                requestUrl, sourceUrl == null ? "" : sourceUrl.host, typeBits, thirdParty
        );
        // Exceptions are probed only after a blocking match, so a request no rule blocks costs a
        // single index probe.
        return blocks.matches(context) && !allows.matches(context) && !documentAllows(sourceUrl);
    }

    // Same as the four-argument form with frame set to false.
    public boolean shouldBlock(String request, String source, String type) {
        return shouldBlock(request, source, type, false);
    }

    /**
     * Returns "" when the page URL does not parse, a $document exception matches it, or a
     * converted element-hiding exception matches it. Otherwise it collects hiding selectors and
     * exception selectors, and exceptions remove selectors by exact string equality.
     */
    public String cosmeticCss(String source) {
        FilterUrl page = FilterUrl.parse(source);
        if (page == null || documentAllows(page)
                || cosmeticAllows.matches(new Context(page, page.host, DOCUMENT, false))) {
            return "";
        }
        Set<String> selectors = new LinkedHashSet<>();
        Set<String> exceptions = new HashSet<>();
        for (CosmeticRule rule : globalCosmeticExceptions) {
            if (rule.applies(page.host)) {
                exceptions.add(rule.selector);
            }
        }
        // Evaluate the host bucket and then each parent domain bucket.
        for (String host = page.host; !host.isEmpty(); ) {
            List<CosmeticRule> bucket = cosmeticRules.get(host);
            if (bucket != null) {
                for (CosmeticRule rule : bucket) {
                    if (rule.applies(page.host)) {
                        (rule.exception ? exceptions : selectors).add(rule.selector);
                    }
                }
            }
            int next = host.indexOf('.');
            if (next < 0) {
                break;
            }
            host = host.substring(next + 1);
        }
        // Exceptions win regardless of which bucket or order they came from.
        selectors.removeAll(exceptions);
        StringBuilder css = new StringBuilder();
        for (String selector : selectors) {
            // The stylesheet stops before it would exceed the size cap.
            String rule = selector + "{display:none!important;}\n";
            // A selector that would push the sheet past the cap ends the loop, so later selectors
            // are dropped even if they are shorter; LinkedHashSet insertion order decides which
            // ones survive.
            if (css.length() + rule.length() > MAX_CSS_CHARS) {
                break;
            }
            css.append(rule);
        }
        return css.toString();
    }

    /**
     * Returns the host FilterUrl.parse extracts, or "" when the URL does not parse.
     */
    public static String normalizedHost(String source) {
        FilterUrl url = FilterUrl.parse(source);
        return url == null ? "" : url.host;
    }

    // Document exceptions disable blocking for the whole page.
    private boolean documentAllows(FilterUrl source) {
        // A null source never counts as allowed. Document rules carry only the DOCUMENT bit, so
        // they match only Contexts built with that type, as here.
        return source != null && documents.matches(new Context(source, source.host, DOCUMENT, false));
    }

    /**
     * Maps a type name, case-insensitively, to one bit; null and unknown names give 0, which
     * Rule.matches treats as untyped. Aliases share bits: xhr with xmlhttprequest, subframe with
     * subdocument, mainframe with document.
     */
    private static int typeMask(String type) {
        if (type == null) {
            return 0;
        }
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "script" -> 1 << 0;
            case "image" -> 1 << 1;
            case "stylesheet" -> 1 << 2;
            case "object" -> 1 << 3;
            case "xmlhttprequest", "xhr" -> 1 << 4;
            case "subdocument", "subframe" -> 1 << 5;
            case "document", "mainframe" -> DOCUMENT;
            case "media" -> 1 << 6;
            case "font" -> 1 << 7;
            case "websocket" -> 1 << 8;
            case "ping" -> 1 << 9;
            case "other" -> 1 << 10;
            default -> 0;
        };
    }

    /**
     * Expects an already lowercased name and covers both the long and the short option spellings.
     */
    private static boolean isCosmeticOption(String option) {
        return option.equals("elemhide")
                || option.equals("generichide")
                || option.equals("specifichide")
                || option.equals("ehide")
                || option.equals("ghide")
                || option.equals("shide");
    }

    // Converts an element-hiding exception into a document exception rule that is used
    // to suppress cosmetic filtering on matching pages.
    private static Rule parseCosmeticAllow(String source) {
        String line = source.trim();
        if (!line.startsWith("@@")) {
            return null;
        }
        int dollar = line.indexOf('$');
        if (dollar < 0) {
            return null;
        }
        List<String> options = new ArrayList<>();
        boolean cosmetic = false;
        // elemhide, specifichide and their short forms mark the line as cosmetic; generichide and
        // ghide are dropped without marking, so a line with only $generichide yields null.
        // Example: @@||ex.com^$elemhide,domain=a.com becomes @@||ex.com^$domain=a.com,document.
        for (String option : line.substring(dollar + 1).split(",", -1)) {
            String normalized = option.toLowerCase(Locale.ROOT);
            if (normalized.equals("elemhide") || normalized.equals("ehide")
                    || normalized.equals("specifichide") || normalized.equals("shide")) {
                cosmetic = true;
                continue;
            }
            // Other cosmetic options and an explicit $document are dropped.
            if (!isCosmeticOption(normalized) && !normalized.equals("document")) {
                options.add(option);
            }
        }
        if (!cosmetic) {
            return null;
        }
        options.add("document");
        // The text before '$', including its @@ prefix, is kept as written, so parseRule sees an
        // exception.
        return parseRule(line.substring(0, dollar) + "$" + String.join(",", options));
    }

    // Parses a network filter line; returns null for unsupported syntax.
    private static Rule parseRule(String source) {
        // The line is trimmed first. Lines starting with '!' or '[' and any line containing '#'
        // are not treated as network rules.
        String line = source.trim();
        if (line.isEmpty() || line.length() > MAX_RULE || line.charAt(0) == '!' || line.charAt(0) == '['
                || line.indexOf('#') >= 0) {
            return null;
        }
        // Rules containing whitespace are rejected.
        for (int i = 0; i < line.length(); i++) {
            if (Character.isWhitespace(line.charAt(i))) {
                return null;
            }
        }
        boolean exception = line.startsWith("@@");
        if (exception) {
            line = line.substring(2);
        }
        int dollar = line.indexOf('$');
        String pattern = dollar < 0 ? line : line.substring(0, dollar);
        String optionText = dollar < 0 ? "" : line.substring(dollar + 1);
        // Rejected here: an empty pattern, a second '$', backslashes and /regex/ patterns.
        if (pattern.isEmpty() || optionText.indexOf('$') >= 0 || pattern.indexOf('\\') >= 0
                || pattern.startsWith("/") && pattern.endsWith("/")) {
            return null;
        }
        // The limit -1 keeps empty options, so "script," yields an empty option that typeMask maps
        // to 0; a blocking rule is then rejected, while an exception skips it.
        String[] optionTokens = optionText.isEmpty() ? new String[0] : optionText.split(",", -1);
        List<String> canonicalOptions = new ArrayList<>();
        boolean cosmeticOption = false;
        boolean documentOption = false;
        // This first pass only sets flags and builds the canonical option list; the second pass
        // below interprets the options.
        for (String option : optionTokens) {
            String name = option.toLowerCase(Locale.ROOT);
            if (isCosmeticOption(name)) {
                cosmeticOption = true;
            }
            if (name.equals("document")) {
                documentOption = true;
            }
            // badfilter is left out so the canonical form equals the rule it disables.
            if (!name.equals("badfilter")) {
                canonicalOptions.add(option);
            }
        }
        // Cosmetic exceptions without $document are handled by parseCosmeticAllow.
        if (exception && cosmeticOption && !documentOption) {
            return null;
        }
        // Sorting makes $script,third-party and $third-party,script share one canonical key, which
        // drives both deduplication and badfilter matching.
        Collections.sort(canonicalOptions);
        String canonical = (exception ? "@@" : "") + pattern
                + (canonicalOptions.isEmpty() ? "" : "$" + String.join(",", canonicalOptions));

        List<String> include = new ArrayList<>();
        List<String> exclude = new ArrayList<>();
        int includeTypes = 0;
        int excludeTypes = 0;
        boolean domainSeen = false;
        Boolean third = null;
        boolean matchCase = false;
        boolean badfilter = false;
        for (String option : optionTokens) {
            String name = option.toLowerCase(Locale.ROOT);
            // Cosmetic options on exceptions carry no network meaning.
            if (exception && isCosmeticOption(name)) {
                continue;
            }
            if (name.equals("badfilter")) {
                badfilter = true;
            } else if (name.equals("match-case")) {
                matchCase = true;
            } else if (name.equals("third-party") || name.equals("~third-party")) {
                // A repeated third-party option is ambiguous and therefore unsupported.
                if (third != null) {
                    return null;
                }
                third = name.equals("third-party");
            } else if (name.startsWith("domain=")) {
                // Only one domain= option is supported.
                if (domainSeen) {
                    return null;
                }
                List<String> includeDomains = new ArrayList<>();
                List<String> excludeDomains = new ArrayList<>();
                boolean validDomains = true;
                // Entries are split on '|'; for example domain=a.com|~b.a.com includes a.com and
                // excludes b.a.com. For a blocking rule, one entry that hostname reduces to ""
                // drops the whole rule.
                for (String entry : option.substring(7).split("\\|", -1)) {
                    boolean negation = entry.startsWith("~");
                    if (negation) {
                        entry = entry.substring(1);
                    }
                    String host = FilterUrl.hostname(entry);
                    if (host.isEmpty()) {
                        if (exception) {
                            // Exceptions with an invalid domain entry keep no domain restriction.
                            validDomains = false;
                            break;
                        }
                        return null;
                    }
                    (negation ? excludeDomains : includeDomains).add(host);
                }
                if (validDomains) {
                    include.addAll(includeDomains);
                    exclude.addAll(excludeDomains);
                }
                domainSeen = true;
            } else {
                boolean negation = name.startsWith("~");
                if (negation) {
                    name = name.substring(1);
                }
                // Alias type names are not accepted as options.
                int bit = typeMask(name);
                if (bit == 0 || name.equals("xhr") || name.equals("subframe")
                        || name.equals("mainframe")) {
                    // An unknown or alias type makes a blocking rule unsupported, while an
                    // exception ignores that option and keeps its other restrictions.
                    if (exception) {
                        continue;
                    }
                    return null;
                }
                // Blocking rules may not target documents.
                if (bit == DOCUMENT && !negation && !exception) {
                    return null;
                }
                if (negation) {
                    excludeTypes |= bit;
                } else {
                    includeTypes |= bit;
                }
            }
        }
        // A $document rule may carry no other resource types.
        if (documentOption && (includeTypes != DOCUMENT || excludeTypes != 0)) {
            return null;
        }
        // "||" anchors at the host or a dot boundary inside it, a single leading "|" anchors at
        // the start of the URL and a trailing "|" at its end. They are stripped here and encoded
        // again in Rule.globPattern.
        boolean domain = pattern.startsWith("||");
        boolean left = !domain && pattern.startsWith("|");
        if (domain) {
            pattern = pattern.substring(2);
        } else if (left) {
            pattern = pattern.substring(1);
        }
        boolean right = pattern.endsWith("|");
        if (right) {
            pattern = pattern.substring(0, pattern.length() - 1);
        }
        if (pattern.isEmpty()) {
            return null;
        }
        int wildcards = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            // After anchors are stripped, only printable ASCII other than space and '|' may
            // remain.
            if (ch < 33 || ch > 126 || ch == '|') {
                return null;
            }
            // Bound worst-case matching work for untrusted network lists.
            if (ch == '*' && ++wildcards > 12) {
                return null;
            }
        }
        // For ||ads.example.com^ the host run stops at '^', so hostKey becomes
        // hostname("ads.example.com") and the rule goes into that host bucket. For ||tracker
        // nothing follows the run, so the rule is indexed by the token "track" instead.
        String hostKey = "";
        if (domain) {
            int length = 0;
            while (length < pattern.length() && isHostChar(pattern.charAt(length))) {
                length++;
            }
            // Without a separator after it the text may only begin a longer host, so it is indexed by token.
            if (length > 0 && length < pattern.length() && "^/:?".indexOf(pattern.charAt(length)) >= 0) {
                hostKey = FilterUrl.hostname(pattern.substring(0, length));
            }
        }
        String token = hostKey.isEmpty() ? longestToken(pattern) : "";
        if (hostKey.isEmpty() && token.isEmpty()) {
            return null;
        }
        // Patterns without match-case are lowercased to compare against lowerHref or lowerTail;
        // the index token is lowercase either way.
        if (!matchCase) {
            pattern = pattern.toLowerCase(Locale.ROOT);
        }
        return new Rule(
                exception,
                canonical,
                pattern,
                includeTypes,
                excludeTypes,
                include.toArray(new String[0]),
                exclude.toArray(new String[0]),
                third,
                matchCase,
                documentOption,
                badfilter,
                domain,
                left,
                right,
                hostKey,
                token
        );
    }

    /**
     * Returns the first five characters, lowercased, of the longest run of token characters; ties
     * go to the earliest run. Example: ads/banner*.js has the runs ads, banner and js, giving
     * "banne". The run holds no '*' or '^', so the token is a literal piece of every string the
     * pattern matches.
     */
    private static String longestToken(String pattern) {
        int best = 0;
        int start = 0;
        int current = 0;
        for (int i = 0; i <= pattern.length(); i++) {
            if (i == pattern.length() || !isTokenChar(pattern.charAt(i))) {
                int length = i - current;
                if (length > best) {
                    best = length;
                    start = current;
                }
                current = i + 1;
            }
        }
        return best >= TOKEN_SIZE ? pattern.substring(start, start + TOKEN_SIZE).toLowerCase(Locale.ROOT) : "";
    }

    // Wildcard/separator matcher that backtracks to the most recent '*'.
    private static boolean glob(String pattern, String value, int valueStart) {
        // The pattern must cover value from valueStart to the end, which is why callers add '*' on
        // unanchored sides. '^' consumes one separator character, and trailing '*' and '^' may
        // match nothing, so a final '^' also matches the end of the URL.
        int p = 0;
        int v = valueStart;
        int starPattern = -1;
        int starValue = -1;
        while (v < value.length()) {
            // Past the end of the pattern, expected is 0, so only the star fallback can keep
            // matching.
            char expected = p < pattern.length() ? pattern.charAt(p) : 0;
            if (expected == '*') {
                starPattern = p++;
                starValue = v;
            } else if (expected == value.charAt(v)
                    || expected == '^' && separator(value.charAt(v))) {
                p++;
                v++;
            } else if (starPattern >= 0) {
                p = starPattern + 1;
                v = ++starValue;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && (pattern.charAt(p) == '*' || pattern.charAt(p) == '^')) {
            p++;
        }
        return p == pattern.length();
    }

    /**
     * Used only to measure the host run after "||"; letters, digits, '.' and '-'.
     */
    private static boolean isHostChar(char ch) {
        return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9'
                || ch == '.' || ch == '-';
    }

    /**
     * '.' and '/' are not token characters, so a token never spans host labels or path segments.
     */
    private static boolean isTokenChar(char ch) {
        return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9'
                || ch == '%' || ch == '_' || ch == '-';
    }

    /**
     * Any character other than a letter, a digit, '_', '.', '%' or '-' is a separator, so '^'
     * never matches inside a host name.
     */
    private static boolean separator(char ch) {
        return !(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9'
                || ch == '_' || ch == '.' || ch == '%' || ch == '-');
    }

    /**
     * Holds candidate lists only: rules with a host key under that host, all others under their
     * token. add fills it, freeze is called once, and only then is matches used.
     */
    private static final class RuleIndex {
        private Map<String, List<Rule>> hosts = new HashMap<>();
        private Map<String, List<Rule>> tokens = new HashMap<>();

        void add(Rule rule) {
            (rule.hostKey.isEmpty() ? tokens : hosts).computeIfAbsent(rule.hostKey.isEmpty() ? rule.token : rule.hostKey, ignored -> new ArrayList<>()).add(rule);
        }

        RuleIndex freeze() {
            hosts.replaceAll((ignored, item) -> Collections.unmodifiableList(item));
            tokens.replaceAll((ignored, item) -> Collections.unmodifiableList(item));
            hosts = Collections.unmodifiableMap(hosts);
            tokens = Collections.unmodifiableMap(tokens);
            return this;
        }

        boolean matches(Context context) {
            // Tries the request host and each parent, e.g. x.ads.com, ads.com and com; each
            // candidate must still pass Rule.matches.
            for (String host = context.url.host; !host.isEmpty(); ) {
                if (matchesBucket(hosts.get(host), context)) {
                    return true;
                }
                int next = host.indexOf('.');
                if (next < 0) {
                    break;
                }
                host = host.substring(next + 1);
            }
            Set<String> checked = new HashSet<>();
            String href = context.url.lowerHref;
            // Then each five-character window of the lowercased URL is looked up; a URL shorter
            // than five characters has no windows, and checked skips windows already tried.
            for (int i = 0; i <= href.length() - TOKEN_SIZE; i++) {
                String token = href.substring(i, i + TOKEN_SIZE);
                if (checked.add(token) && matchesBucket(tokens.get(token), context)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean matchesBucket(List<Rule> bucket, Context context) {
            if (bucket != null) {
                for (Rule rule : bucket) {
                    if (rule.matches(context)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * One compiled network rule. Type sets are typeMask bits, domain arrays hold hostnames, and a
     * null thirdParty means either party.
     */
    private static final class Rule {
        final boolean exception;
        final String canonical;
        final int includeTypes;
        final int excludeTypes;
        final String[] includeDomains;
        final String[] excludeDomains;
        final Boolean thirdParty;
        final boolean matchCase;
        final boolean document;
        final boolean badfilter;
        final boolean domainAnchor;
        final String hostKey;
        final String token;
        final String globPattern;

        Rule(boolean exception, String canonical, String pattern, int includeTypes, int excludeTypes,
             String[] includeDomains, String[] excludeDomains, Boolean thirdParty, boolean matchCase,
             boolean document, boolean badfilter, boolean domainAnchor, boolean leftAnchor,
             boolean rightAnchor, String hostKey, String token) {
            this.exception = exception;
            this.canonical = canonical;
            this.includeTypes = includeTypes;
            this.excludeTypes = excludeTypes;
            this.includeDomains = includeDomains;
            this.excludeDomains = excludeDomains;
            this.thirdParty = thirdParty;
            this.matchCase = matchCase;
            this.document = document;
            this.badfilter = badfilter;
            this.domainAnchor = domainAnchor;
            this.hostKey = hostKey;
            this.token = token;
            this.globPattern = (domainAnchor || leftAnchor ? "" : "*") + pattern
                    + (rightAnchor ? "" : "*");
        }

        boolean matches(Context context) {
            // Untyped requests only match untyped blocking rules.
            if (context.type == 0) {
                if (!exception && (includeTypes != 0 || excludeTypes != 0)) {
                    return false;
                }
            } else if (includeTypes != 0 && (includeTypes & context.type) == 0
                    || (excludeTypes & context.type) != 0) {
                return false;
            }
            // A non-null requirement never equals a context whose thirdParty is null, so such
            // rules cannot match when the source is unknown.
            if (thirdParty != null && !thirdParty.equals(context.thirdParty)) {
                return false;
            }
            if (includeDomains.length != 0 || excludeDomains.length != 0) {
                // Domain-scoped rules never match when the source host is unknown.
                if (context.sourceHost.isEmpty()) {
                    return false;
                }
                // Exclusions are tested first, so domain=a.com|~b.a.com does not match a page on
                // b.a.com.
                for (String blocked : excludeDomains) {
                    if (FilterUrl.sameOrSubdomain(context.sourceHost, blocked)) {
                        return false;
                    }
                }
                if (includeDomains.length != 0) {
                    boolean allowed = false;
                    for (String included : includeDomains) {
                        if (FilterUrl.sameOrSubdomain(context.sourceHost, included)) {
                            allowed = true;
                            break;
                        }
                    }
                    if (!allowed) {
                        return false;
                    }
                }
            }
            // $match-case selects the raw URL spelling instead of the lowercased form.
            if (!domainAnchor) {
                return glob(globPattern, matchCase ? context.url.href : context.url.lowerHref, 0);
            }
            String path = matchCase ? context.url.tail : context.url.lowerTail;
            // A domain anchor may start at the host or right after any dot in the host.
            if (glob(globPattern, path, 0)) {
                return true;
            }
            for (int index = context.url.host.indexOf('.'); index >= 0; index
                    = context.url.host.indexOf('.', index)) {
                index++;
                if (glob(globPattern, path, index)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One ## hiding rule or #@# exception. Included domains decide which cosmeticCss buckets hold
     * it, and applies checks only the excluded ones.
     */
    private static final class CosmeticRule {
        final boolean exception;
        final String[] includeDomains;
        final String[] excludeDomains;
        final String selector;

        CosmeticRule(boolean exception, String[] includeDomains, String[] excludeDomains,
                     String selector) {
            this.exception = exception;
            this.includeDomains = includeDomains;
            this.excludeDomains = excludeDomains;
            this.selector = selector;
        }

        boolean applies(String pageHost) {
            for (String blocked : excludeDomains) {
                if (FilterUrl.sameOrSubdomain(pageHost, blocked)) {
                    return false;
                }
            }
            return true;
        }

        static CosmeticRule parse(String source) {
            String line = source.trim();
            if (line.isEmpty() || line.length() > MAX_RULE || line.startsWith("!")) {
                return null;
            }
            // The exception marker is searched first. Example: a.com,~b.a.com##.ad gives include
            // a.com, exclude b.a.com and selector .ad.
            int separator = line.indexOf("#@#");
            boolean exception = separator >= 0;
            int marker = exception ? 3 : 2;
            if (!exception) {
                separator = line.indexOf("##");
            }
            if (separator < 0) {
                return null;
            }
            String domainList = line.substring(0, separator);
            String selector = line.substring(separator + marker).trim();
            if (selector.isEmpty() || selector.indexOf('{') >= 0 || selector.indexOf('}') >= 0
                    || selector.indexOf('<') >= 0 || selector.contains("/*")
                    || selector.contains("*/") || selector.startsWith("+js(")
                    || selector.contains(":-abp-") || selector.contains(":has-text(")
                    || selector.contains(":contains(") || selector.contains(":xpath(")
                    || selector.contains(":matches-") || selector.contains(":remove(")
                    || selector.contains(":style(") || selector.contains(":upward(")) {
                // Procedural selectors and CSS-breaking text are not supported.
                return null;
            }
            // Reject CR/LF and other control characters that can terminate the injected CSS rule.
            for (int i = 0; i < selector.length(); i++) {
                if (selector.charAt(i) < 32 || selector.charAt(i) == 127) {
                    return null;
                }
            }
            List<String> include = new ArrayList<>();
            List<String> exclude = new ArrayList<>();
            if (!domainList.isEmpty()) {
                // An entry that hostname reduces to "" rejects the whole rule, not just that
                // entry.
                for (String domain : domainList.split(",", -1)) {
                    boolean negation = domain.startsWith("~");
                    if (negation) {
                        domain = domain.substring(1);
                    }
                    String host = FilterUrl.hostname(domain);
                    if (host.isEmpty()) {
                        return null;
                    }
                    (negation ? exclude : include).add(host);
                }
            }
            // Hiding rules need at least one included domain; only exceptions may be global.
            if (!exception && include.isEmpty()) {
                return null;
            }
            return new CosmeticRule(
                    exception, include.toArray(new String[0]), exclude.toArray(new String[0]), selector
            );
        }
    }

    /**
     * Inputs to one Rule.matches call: the parsed URL being matched, the page host ("" when
     * unknown), a typeMask bit (0 when untyped) and the third-party flag (null when unknown).
     */
    private static final class Context {
        final FilterUrl url;
        final String sourceHost;
        final int type;
        final Boolean thirdParty;

        Context(FilterUrl url, String sourceHost, int type, Boolean thirdParty) {
            this.url = url;
            this.sourceHost = sourceHost;
            this.type = type;
            this.thirdParty = thirdParty;
        }
    }
}

/*
 * Reads the bundled public suffix snapshot, compiles one small filter list into a single shared
 * matcher before any test runs, and then checks what the matcher decides for request and page URL
 * pairs and what hiding CSS it builds per page. Every test only reads the static matcher, so the
 * tests depend on compile having run first.
 */
package black.mouse.tv.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the matcher rests on, against the bundled public suffix snapshot. */
public class RuleMatcherTest {
    private static RuleMatcher matcher;

    /**
     * The relative path resolves against the working directory, so this expects to run from the
     * module root.
     */
    @BeforeClass public static void compile() throws Exception {
        PublicSuffixes suffixes;
        try (FileReader reader = new FileReader("src/main/assets/filter/public-suffixes.txt")) {
            suffixes = PublicSuffixes.read(reader);
        }
        // One list string whose lines are joined with newlines. The badfilter lines cancel the
        // rule they repeat, so bad.example is never blocked and the elemhide exception for
        // paused.example has no effect.
        matcher = RuleMatcher.compile(suffixes, Collections.singletonList(String.join("\n",
                "[Adblock Plus 2.0]",
                "||ads.example^",
                "@@||ads.example/allowed/",
                "@@||trusted.example^$document",
                "||bad.example^",
                "||bad.example^$badfilter",
                "||pixel.example",
                "||cdn.example/ad/$domain=news.example|~sports.news.example",
                "||ck^$third-party",
                "||github.io^$third-party",
                "||tracker.example^$script",
                "site.example##.banner",
                "site.example##.keep",
                "sub.site.example#@#.keep",
                "paused.example##.ad",
                "@@||paused.example^$elemhide",
                "@@||paused.example^$elemhide,badfilter")));
    }

    /**
     * An empty resource type is passed, so the $script-only tracker rule does not match here, as
     * the typed test confirms with its last assertion.
     */
    private static boolean blocks(String request, String page) {
        return matcher.shouldBlock(request, page, "");
    }

    /**
     * A path exception only frees URLs under /allowed/. A $document exception on the page frees
     * every request made from it. The cancelled bad.example rule blocks nothing.
     */
    @Test public void exceptionsAndDocumentAllowsWin() {
        assertTrue(blocks("https://ads.example/x.js", "https://site.example/"));
        assertFalse(blocks("https://ads.example/allowed/x.js", "https://site.example/"));
        assertFalse(blocks("https://ads.example/x.js", "https://trusted.example/page"));
        assertFalse(blocks("https://bad.example/x.js", "https://site.example/"));
    }

    /**
     * Without a trailing ^ the host anchor works as a prefix, so pixel.example.net still matches.
     */
    @Test public void hostAnchorWithoutSeparatorMatchesHostsStartingWithIt() {
        assertTrue(blocks("https://pixel.example.net/p.gif", "https://site.example/"));
    }

    @Test public void domainOptionScopesToPagesAndTheirSubdomains() {
        assertTrue(blocks("https://cdn.example/ad/1.png", "https://www.news.example/"));
        assertFalse(blocks("https://cdn.example/ad/1.png", "https://sports.news.example/"));
        assertFalse(blocks("https://cdn.example/ad/1.png", "https://other.example/"));
    }

    @Test public void thirdPartyFollowsRegistrableDomains() {
        assertTrue(blocks("https://a.github.io/w.js", "https://b.github.io/"));
        assertFalse(blocks("https://a.github.io/w.js", "https://a.github.io/page"));
        assertTrue(blocks("https://a.shop.ck/w.js", "https://b.shop.ck/"));
        assertFalse(blocks("https://a.www.ck/w.js", "https://b.www.ck/"));
    }

    /**
     * The expected type comes from Sec-Fetch-Dest whatever the case of its name or value. An image
     * Accept header gives a type other than script, and no headers at all give "".
     */
    @Test public void typedRulesMatchOnlyTheirTypeFromHeadersInAnyCase() {
        String url = "https://tracker.example/t.js";
        String page = "https://site.example/";
        Map<String, String> script = Collections.singletonMap("Sec-Fetch-Dest", "script");
        Map<String, String> lowerScript = Collections.singletonMap("sec-fetch-dest", "SCRIPT");
        Map<String, String> image = Collections.singletonMap("ACCEPT", "image/webp,*/*");
        assertTrue(matcher.shouldBlock(url, page, FilterEngine.inferResourceType(url, script)));
        assertTrue(matcher.shouldBlock(url, page, FilterEngine.inferResourceType(url, lowerScript)));
        assertFalse(matcher.shouldBlock(url, page, FilterEngine.inferResourceType(url, image)));
        assertEquals("", FilterEngine.inferResourceType(url, Collections.emptyMap()));
        assertFalse(matcher.shouldBlock(url, page, ""));
    }

    /**
     * Each selector becomes a newline-terminated display:none!important rule, in list order.
     * sub.site.example inherits the rules of site.example minus the excepted .keep.
     */
    @Test public void cosmeticExceptionsRemoveSelectors() {
        assertEquals(".banner{display:none!important;}\n.keep{display:none!important;}\n",
                matcher.cosmeticCss("https://site.example/"));
        assertEquals(".banner{display:none!important;}\n", matcher.cosmeticCss("https://sub.site.example/"));
        assertEquals("", matcher.cosmeticCss("https://other.example/"));
        assertEquals(".ad{display:none!important;}\n", matcher.cosmeticCss("https://paused.example/"));
    }
}

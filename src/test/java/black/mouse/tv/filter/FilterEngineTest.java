package black.mouse.tv.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterEngineTest {
    private static final String PAGE = "https://news.example.com/story";
    private static final String AD = "https://securepubads.g.doubleclick.net/tag/js/gpt.js";

    @Test public void bundledListsBlockAdsAndKeepTheUsersChoices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FilterEngine engine = new FilterEngine(context);
        assertTrue(engine.shouldBlock(AD, PAGE, "script"));
        assertFalse(engine.shouldBlock("https://news.example.com/logo.png", PAGE, "image"));
        assertTrue(engine.cosmeticCss("https://example.com/").contains(".ad{display:none!important;}"));

        engine.setEnabled(false);
        assertFalse(engine.shouldBlock(AD, PAGE, "script"));
        assertFalse(new FilterEngine(context).isEnabled());
        engine.setEnabled(true);

        engine.setSiteExempt(PAGE, true);
        assertFalse(engine.shouldBlock(AD, PAGE, "script"));
        assertTrue(engine.shouldBlock(AD, "https://other.example.org/", "script"));
        FilterEngine reopened = new FilterEngine(context);
        assertTrue(reopened.isEnabled());
        assertTrue(reopened.isSiteExempt("https://news.example.com/other"));
        assertEquals("", reopened.cosmeticCss("https://news.example.com/"));
    }
}

package black.mouse.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The TV browser's own jobs (2 to 8 and 11), through MainActivity as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFramedWebView.class)
public class BrowserTest {
    private static final String PAGE = "https://example.com/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start(Intent intent) {
        controller = Screens.start(intent);
        activity = controller.get();
    }

    private void startOn(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        shadowOf(browser()).pushEntryToHistory(url);
        // Let the 500 ms media poll start: Robolectric never answers it, so it evaluates no more scripts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private WebView browser() {
        return activity.findViewById(R.id.web_content);
    }

    private String loaded() {
        return shadowOf(browser()).getLastLoadedUrl();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Screens.idle();
    }

    private void press(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Screens.idle();
    }

    private void type(String keys) {
        for (String key : keys.split("")) {
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, "key " + key,
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            found.stream().filter(view -> view.getContentDescription().toString().equals("key " + key))
                    .findFirst().orElseThrow(() -> new AssertionError("no key " + key)).performClick();
        }
    }

    private String input() {
        return ((EditText) activity.findViewById(R.id.keyboard_input)).getText().toString();
    }

    private static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test public void onScreenKeyboardSearchesAndOpensAddresses() {
        start(Screens.launcher());
        click(R.id.home_search);
        type("ex");
        click(R.id.keyboard_clear);
        type("example.com/ab");
        click(R.id.keyboard_delete);
        assertEquals("example.com/a", input());
        click(R.id.keyboard_submit);
        assertEquals("https://example.com/a", loaded());
        assertNull(activity.findViewById(R.id.keyboard_panel));

        click(R.id.tv_address);
        assertEquals("https://example.com/a", input());
        click(R.id.keyboard_clear);
        type("two");
        click(R.id.keyboard_space);
        for (int code : new int[]{KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_R,
                KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_ENTER}) press(code);
        assertEquals("https://duckduckgo.com/?q=two+words", loaded());

        click(R.id.tv_address);
        click(R.id.keyboard_clear);
        click(R.id.keyboard_submit);
        ((EditText) activity.findViewById(R.id.keyboard_input)).setText("ftp://x");
        click(R.id.keyboard_submit);
        assertEquals("Enter a search or HTTP / HTTPS address", ShadowToast.getTextOfLatestToast());
        assertEquals("https://duckduckgo.com/?q=two+words", loaded());

        click(R.id.keyboard_language);
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("key:й"));
        click(R.id.keyboard_close);
        assertNull(activity.findViewById(R.id.keyboard_panel));
        start(Screens.launcher());
        click(R.id.home_search);
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("key:й"));
    }

    @Test public void linksFromOtherAppsOpen() {
        startOn("https://example.com/shared");
        assertEquals("https://example.com/shared", loaded());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/next")));
        assertEquals("https://example.org/next", loaded());
    }

    @Test public void pagesGetAdsBlockedAndCosmeticCss() throws Exception {
        startOn(PAGE);
        WebViewClient client = shadowOf(browser()).getWebViewClient();
        assertEquals(0, client.shouldInterceptRequest(browser(), request(
                "https://securepubads.g.doubleclick.net/tag/js/gpt.js",
                Collections.singletonMap("Sec-Fetch-Dest", "script"))).getData().available());
        assertNull(client.shouldInterceptRequest(browser(), request(PAGE + "logo.png",
                Collections.singletonMap("Accept", "image/webp"))));
        client.onPageFinished(browser(), PAGE);
        assertTrue(shadowOf(browser()).getLastEvaluatedJavascript().contains(".ad{display:none!important;}"));
    }

    @Test public void settingsAreAppliedAndRemembered() {
        startOn(PAGE);
        click(R.id.tv_settings);
        click(R.id.site_filter_toggle);
        assertTrue(Screens.text(activity.getWindow().getDecorView(), R.id.browser_status)
                .startsWith("Protection off for this site"));
        click(R.id.filter_toggle);
        assertTrue(Screens.text(activity.getWindow().getDecorView(), R.id.browser_status)
                .startsWith("Protection off ·"));
        click(R.id.theme_toggle);
        assertEquals(0xFFF4F3F7, ((ColorDrawable) activity.findViewById(R.id.tv_root).getBackground()).getColor());
        click(R.id.reload_page);
        assertEquals(3, shadowOf(browser()).getReloadInvocations());
        assertNull(activity.findViewById(R.id.settings_panel));

        controller.recreate();
        activity = controller.get();
        Screens.awaitMain(() -> browser() != null);
        assertEquals(0xFFF4F3F7, ((ColorDrawable) activity.findViewById(R.id.tv_root).getBackground()).getColor());
        click(R.id.tv_settings);
        assertEquals("Protection: off", Screens.text(activity.getWindow().getDecorView(), R.id.filter_toggle));
        assertEquals("Enable protection for this site",
                Screens.text(activity.getWindow().getDecorView(), R.id.site_filter_toggle));
        click(R.id.settings_connect);
        assertNull(activity.findViewById(R.id.settings_panel));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test public void dpadMovesThePointerAndOkClicksUnderIt() {
        startOn(PAGE);
        List<float[]> touches = new ArrayList<>();
        browser().setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) touches.add(new float[]{event.getX(), event.getY()});
            return false;
        });
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, touches.size());
        float step = 10 * activity.getResources().getDisplayMetrics().density;
        assertEquals(touches.get(0)[0] + step, touches.get(1)[0], 0.01f);
        assertEquals(touches.get(0)[1], touches.get(1)[1], 0.01f);
    }

    @Test public void backClosesLayersThenLeavesThePageThenGoesHome() {
        startOn(PAGE);
        click(R.id.tv_address);
        press(KeyEvent.KEYCODE_BACK);
        assertNull(activity.findViewById(R.id.keyboard_panel));
        click(R.id.tv_settings);
        press(KeyEvent.KEYCODE_BACK);
        assertNull(activity.findViewById(R.id.settings_panel));

        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.findViewById(R.id.tv_address).hasFocus());
        shadowOf(browser()).setCanGoBack(true);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(browser()).getGoBackInvocations());
        press(KeyEvent.KEYCODE_BACK);
        shadowOf(browser()).setCanGoBack(false);
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.findViewById(R.id.home_search).isShown());
        assertFalse(activity.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test public void mediaKeysAndPageFullscreen() {
        startOn(PAGE);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(shadowOf(browser()).getLastEvaluatedJavascript().contains("v.paused?v.play()"));
        boolean[] hidden = {false};
        shadowOf(browser()).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertNotNull(activity.findViewById(R.id.fullscreen_video));
        assertFalse(activity.findViewById(R.id.tv_toolbar).isShown());
        press(KeyEvent.KEYCODE_BACK);
        assertNull(activity.findViewById(R.id.fullscreen_video));
        assertTrue(hidden[0]);
    }

    @Test public void recreatedActivityShowsTheSamePage() {
        startOn(PAGE);
        click(R.id.tv_address);
        type("kept");
        click(R.id.keyboard_submit);
        shadowOf(browser()).pushEntryToHistory(loaded());
        controller.recreate();
        activity = controller.get();
        Screens.awaitMain(() -> browser() != null);
        assertEquals(PAGE + "kept", browser().getUrl());
        assertFalse(activity.findViewById(R.id.home_search).isShown());
    }
}

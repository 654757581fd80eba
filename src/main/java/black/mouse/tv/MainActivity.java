/*
 * A full-screen Android TV web browser that builds its whole interface in code. It loads a
 * FilterEngine on a background thread and then creates a WebView, whose SiteClient blocks
 * subresources through that engine and injects cosmetic CSS. Pages are opened from the on-screen
 * keyboard, from VIEW intents or from phone commands relayed by TvPortController.
 * prepareNavigation resets per-page media state and bumps navigationEpoch, so JavaScript callbacks
 * that arrive late from an old page are dropped. D-pad, mouse and phone input become synthetic
 * touch and scroll events through the Pointer and RemoteCursor overlays, while the keyboard,
 * settings and fullscreen-video layers stack above the shell and Back closes them one at a time.
 * publishPortState sends a state snapshot to the phone, skipping duplicates, and a 500 ms poll
 * samples page media while the activity is resumed.
 */
package black.mouse.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import black.mouse.tv.filter.FilterEngine;
import black.mouse.tv.port.TvPortController;
import black.mouse.tvlink.TvProtocol;
import black.mouse.tvlink.Wire;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Полноэкранный браузер Mouse TV для Android TV и Google TV. */
public final class MainActivity extends Activity {
    /**
     * Name of the SharedPreferences file that holds the "dark" theme flag and the
     * "keyboard-russian" layout choice.
     */
    private static final String PREFS = "mouse-tv";

    /**
     * One background thread builds the FilterEngine. onDestroy calls shutdownNow on it, and a
     * result that arrives after that is dropped by the destroyed check on the main thread.
     */
    private final ExecutorService filterLoader = Executors.newSingleThreadExecutor();
    /**
     * Counts subresource requests blocked on the current page. shouldInterceptRequest increments
     * it on a WebView request thread and onPageStarted resets it on the main thread, which is why
     * it is atomic.
     */
    private final AtomicInteger blockedRequests = new AtomicInteger();
    /**
     * Volatile because shouldInterceptRequest reads it off the main thread. It is null until
     * loading succeeds, and set back to null when WebView creation fails or the activity is
     * destroyed.
     */
    private volatile FilterEngine filters;
    /**
     * URL of the page being shown, or empty on the home screen. shouldInterceptRequest reads it
     * from a WebView thread as the document URL for filter decisions, so it is volatile.
     */
    private volatile String documentUrl = "";

    private SharedPreferences preferences;
    private FrameLayout root;
    private LinearLayout shell;
    private LinearLayout toolbar;
    private FrameLayout content;
    private LinearLayout home;
    private TextView status;
    private TextView homeStatus;
    private TextView homeHint;
    private Button address;
    private Button pointerButton;
    private Button settingsButton;
    private Button homeSearch;
    private Button retryButton;
    private ProgressBar progress;
    private WebView browser;
    private Pointer pointer;
    private FrameLayout keyboardLayer;
    private EditText keyboardInput;
    private LinearLayout keyboardRows;
    private FrameLayout settingsLayer;
    /**
     * Persisted under "dark". updateColors derives the whole palette from it.
     */
    private boolean dark = true;
    /**
     * Fixed in onCreate from the first configured locale. say() uses it to choose between the
     * Russian and English strings.
     */
    private boolean russian;
    /**
     * Layout of the on-screen keyboard. It defaults to the interface language, and the language
     * key persists any change.
     */
    private boolean keyboardRussian;
    private boolean keyboardVisible;
    private boolean settingsVisible;
    /**
     * Starts true because the home panel is the first thing shown. onSaveInstanceState saves it,
     * and it decides whether saved WebView state is restored.
     */
    private boolean homeVisible = true;
    /**
     * When true and the browser has focus, arrows and OK drive the Pointer overlay instead of
     * normal focus movement.
     */
    private boolean pointerMode;
    /**
     * Stops initializeFilters from starting a second load while one is still running, for example
     * when Retry is pressed twice.
     */
    private boolean filterLoading;
    /**
     * The view that was focused before the keyboard opened. closeKeyboard focuses it again only if
     * it is still attached.
     */
    private View keyboardReturnFocus;
    private View settingsReturnFocus;
    /**
     * WebView state saved before recreation. It can only be applied once the browser exists, so
     * initializeFilters applies it after createBrowser.
     */
    private Bundle pendingWebState;
    /**
     * A URL from an intent that arrived before the browser was ready. initializeFilters navigates
     * to it as soon as the browser is created.
     */
    private String pendingUrl;

    // Theme colours, updated before the first view is created.
    private int bg;
    private int panel;
    private int text;
    private int secondary;
    private int accent;
    private int accentText;
    private int border;

    /**
     * The order matters. Colours are set before buildShell because views take them when created.
     * The port controller is built after the shell because its callbacks touch views. Filter
     * loading comes last, and its callback creates the browser.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        dark = preferences.getBoolean("dark", true);
        // Only the first locale of the configuration counts. Any language other than "ru" gives
        // the English interface.
        russian = getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ru");
        keyboardRussian = preferences.getBoolean("keyboard-russian", russian);
        if (state != null) {
            pendingWebState = state.getBundle("web");
            homeVisible = state.getBoolean("home", true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        updateColors();
        buildShell();
        // The controller calls back into the activity for state snapshots, for commands (each with
        // a staleness check and a completion callback) and for connection changes. These map to
        // portState, handlePortCommand and onRemoteConnection.
        portController = new TvPortController(this, new TvPortController.Host() {
            @Override public Map<String, Object> state() {
                return portState();
            }

            @Override public void command(Map<String, Object> command, BooleanSupplier stillCurrent,
                                          Consumer<Map<String, Object>> completion) {
                handlePortCommand(command, stillCurrent, completion);
            }

            @Override public void controlConnection(boolean connected) {
                onRemoteConnection(connected);
            }
        });
        hideSystemBars();
        // Only a fresh launch reads the launch intent. After recreation, the saved WebView state
        // is used instead.
        if (state == null) pendingUrl = intentUrl(getIntent());
        initializeFilters();
    }

    /**
     * Returns the Russian text when the interface locale is Russian, otherwise the English text.
     */
    private String say(String ru, String en) { return russian ? ru : en; }
    /**
     * Converts density-independent units to rounded pixels. For example, 24 dp at density 2.0
     * gives 48 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Recomputes the seven palette fields from the dark flag. Views that already exist keep their
     * old colours until restyled, as toggleTheme does after calling this.
     */
    private void updateColors() {
        bg = Color.parseColor(dark ? "#101116" : "#F4F3F7");
        panel = Color.parseColor(dark ? "#20212A" : "#FFFFFF");
        text = Color.parseColor(dark ? "#F6F3FF" : "#17151D");
        secondary = Color.parseColor(dark ? "#B7B3C4" : "#625D70");
        accent = Color.parseColor(dark ? "#C8B8F5" : "#6B48AC");
        accentText = Color.parseColor(dark ? "#20172F" : "#FFFFFF");
        border = Color.parseColor(dark ? "#393642" : "#D7D1E2");
    }

    /**
     * Root frame hosts a vertical shell: a 76 dp toolbar, a 3 dp progress bar, a content frame
     * taking the remaining height, and a 31 dp status line. The keyboard, settings, fullscreen and
     * remote-cursor layers are added to root later, so they draw above the shell.
     */
    private void buildShell() {
        root = new FrameLayout(this); root.setId(R.id.tv_root); root.setBackgroundColor(bg);
        shell = new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL); root.addView(shell, new FrameLayout.LayoutParams(-1, -1));
        toolbar = new LinearLayout(this); toolbar.setId(R.id.tv_toolbar); toolbar.setGravity(Gravity.CENTER_VERTICAL); toolbar.setPadding(dp(24), dp(12), dp(24), dp(8)); toolbar.setBackgroundColor(bg);
        final Button homeButton = button(say("Дом", "Home"), R.id.tv_home, v -> showHome());
        toolbar.addView(homeButton, cell(dp(78), dp(52)));
        // On a page the keyboard opens prefilled with the current URL for editing; on the home
        // screen it opens empty.
        address = button(say("Поиск или адрес сайта", "Search or website address"), R.id.tv_address, v -> openKeyboard(homeVisible ? "" : documentUrl));
        address.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); address.setPadding(dp(18), 0, dp(18), 0); address.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams addressParams = cell(0, dp(52)); addressParams.weight = 1f;
        toolbar.addView(address, addressParams);
        // The same button toggles cursor mode: it leaves cursor mode for the toolbar, or enters
        // it.
        pointerButton = button(say("↖ Курсор", "↖ Cursor"), R.id.tv_pointer, v -> {
            if (pointerMode) leaveBrowserForToolbar(); else enterPointerMode();
        });
        pointerButton.setTextSize(18);
        toolbar.addView(pointerButton, cell(dp(124), dp(52)));
        settingsButton = button("⋯", R.id.tv_settings, v -> openSettings());
        settingsButton.setContentDescription(say("Настройки", "Settings"));
        settingsButton.setTextSize(29);
        toolbar.addView(settingsButton, cell(dp(60), dp(52)));
        shell.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(76)));

        // The bar is made INVISIBLE rather than GONE, so it keeps its 3 dp slot and the content
        // does not shift when loading starts or ends.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setVisibility(View.INVISIBLE);
        progress.setProgressTintList(ColorStateList.valueOf(accent)); shell.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        // Height 0 with weight 1 gives the content frame all the space the fixed-height rows
        // leave.
        content = new FrameLayout(this); shell.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        buildHome();

        status = label(say("Загрузка фильтров…", "Loading filters…"), 14, secondary); status.setId(R.id.browser_status); status.setSingleLine(true); status.setEllipsize(TextUtils.TruncateAt.END); status.setPadding(dp(30), dp(4), dp(30), dp(8));
        shell.addView(status, new LinearLayout.LayoutParams(-1, dp(31)));
        setContentView(root);
        // Focusing the home search button lets the D-pad work as soon as the activity appears.
        homeSearch.requestFocus();
    }

    /**
     * Builds the home panel centred in the content frame. Its buttons lead to the keyboard, phone
     * pairing and filter retry, and homeStatus shows the filter state.
     */
    private void buildHome() {
        home = new LinearLayout(this); home.setOrientation(LinearLayout.VERTICAL); home.setGravity(Gravity.CENTER); home.setPadding(dp(36), dp(8), dp(36), dp(12)); home.setBackgroundColor(bg);
        final MouseMark mark = new MouseMark(this); mark.setContentDescription("Mouse"); home.addView(mark, new LinearLayout.LayoutParams(dp(84), dp(75)));
        final TextView title = label("Mouse TV", 38, text); title.setId(R.id.home_title); title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2); titleParams.topMargin = dp(13); home.addView(title, titleParams);
        final TextView tagline = label(say("Большой экран. Твои правила.", "Big screen. Your rules."), 21, secondary); tagline.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams taglineParams = new LinearLayout.LayoutParams(-2, -2); taglineParams.topMargin = dp(5); taglineParams.bottomMargin = dp(20); home.addView(tagline, taglineParams);
        homeSearch = button(say("Найти фильм или открыть сайт", "Search or open a website"), R.id.home_search, v -> openKeyboard(""));
        // Pressing Up from the home search button jumps straight to the toolbar address field.
        homeSearch.setNextFocusUpId(R.id.tv_address);
        home.addView(homeSearch, new LinearLayout.LayoutParams(dp(440), dp(60)));

        final Button connect = button(say("Подключить телефон", "Connect phone"), R.id.home_connect, v -> {
            // The controller may not exist yet, since onCreate builds the shell before creating
            // it.
            if (portController != null) portController.show();
        });
        LinearLayout.LayoutParams connectParams = new LinearLayout.LayoutParams(dp(440), dp(52)); connectParams.topMargin = dp(8); home.addView(connect, connectParams);
        homeStatus = label("", 15, secondary); homeStatus.setId(R.id.home_status); homeStatus.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2); statusParams.topMargin = dp(15); home.addView(homeStatus, statusParams);
        // Retry stays hidden until failInitialization shows it and focuses it.
        retryButton = button(say("Повторить", "Retry"), R.id.filter_retry, v -> initializeFilters());
        retryButton.setVisibility(View.GONE); home.addView(retryButton, new LinearLayout.LayoutParams(dp(200), dp(48)));
        homeHint = label(say("Стрелки — выбор · OK — открыть · Назад — вернуться",
                "Arrows to choose · OK to open · Back to return"), 14, secondary); homeHint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2); hintParams.topMargin = dp(20); home.addView(homeHint, hintParams);
        // Home is added first. createBrowser later inserts the WebView at index 0, below it, and
        // puts the Pointer overlay on top.
        content.addView(home, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * The engine is built on the loader thread and handed back to the main thread. On success the
     * browser is created. The pending URL then wins over saved state, and saved state is restored
     * only if the page, not home, was showing. On any exception the Retry button appears instead.
     */
    private void initializeFilters() {
        if (filterLoading || destroyed) return;
        filterLoading = true;
        retryButton.setVisibility(View.GONE);
        homeStatus.setText(say("Подготавливаем защиту сайтов…", "Preparing website protection…"));
        // The bottom status line mirrors the home status text while loading.
        status.setText(homeStatus.getText());
        filterLoader.execute(() -> {
            try {
                // The engine is given the application context rather than the activity, so it does
                // not take the activity as its context.
                final FilterEngine engine = new FilterEngine(getApplicationContext());
                runOnUiThread(() -> {
                    // The activity may be destroyed while the engine loads. If so, the result is
                    // discarded.
                    if (destroyed) return;
                    filters = engine;
                    filterLoading = false;
                    try {
                        createBrowser();
                    } catch (RuntimeException e) {
                        // Android System WebView may be missing or disabled; show a clear
                        // error state instead of crashing.
                        if (browser != null) {
                            content.removeView(browser);
                            try { browser.destroy(); } catch (RuntimeException ignored) {}
                            browser = null;
                        }
                        if (pointer != null) { content.removeView(pointer); pointer = null; }
                        // Clearing filters keeps prepareNavigation and openKeyboard refusing
                        // input. It also lets Retry go through the whole creation path again.
                        filters = null;
                        failInitialization(say(
                                "На телевизоре недоступен Android System WebView. Обнови его в магазине приложений.",
                                "Android System WebView is unavailable. Update it in your TV's app store."));
                        return;
                    }
                    refreshProtectionStatus();
                    // A URL from an intent takes precedence over restoring the previous session.
                    final String wanted = pendingUrl;
                    if (wanted != null) { pendingUrl = null; navigate(wanted); }
                    else if (pendingWebState != null && !homeVisible) {
                        // restoreState returns null when nothing could be restored; in that case
                        // the home screen is shown.
                        if (browser.restoreState(pendingWebState) != null) {
                            home.setVisibility(View.GONE);
                            browser.setVisibility(View.VISIBLE);
                            // getUrl can return null after a restore, so it is turned into an
                            // empty string to keep documentUrl non-null.
                            documentUrl = browser.getUrl() == null ? "" : browser.getUrl();
                            address.setText(documentUrl);
                            browser.requestFocus();
                        } else {
                            showHome();
                        }
                        // The saved state is used once, whether or not restoring worked.
                        pendingWebState = null;
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    filterLoading = false;
                    failInitialization(say("Фильтры не загрузились. Нажми «Повторить».",
                            "Filters could not load. Choose Retry."));
                });
            }
        });
    }

    /**
     * Puts the same message on both status lines and moves focus to Retry, so one OK press starts
     * another attempt.
     */
    private void failInitialization(String message) {
        homeStatus.setText(message);
        status.setText(message);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.requestFocus();
    }

    /**
     * Creates the browser only if none exists yet. It is also called after a renderer crash, once
     * browser has been cleared. The WebView stays hidden until a navigation shows it, and the
     * Pointer overlay is added after it so it draws above the page.
     */
    private void createBrowser() {
        if (browser != null) return;
        browser = new RemoteWebView(this); browser.setId(R.id.web_content); browser.setBackgroundColor(bg); browser.setFocusable(true); browser.setFocusableInTouchMode(true); browser.setVisibility(View.GONE);
        final WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Database storage, file access, content access and cross-file access are all turned off.
        // Pages may use only JavaScript and DOM storage.
        settings.setDatabaseEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // A secure page may never load plain-HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        // Playback needs a user gesture by default. openMedia turns this off for its own player
        // page, and prepareNavigation turns it back on for every later navigation.
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Page text is scaled to 120% on top of the site's own sizes.
        settings.setTextZoom(120);
        // Appends the app's marker to the default user-agent string instead of replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " MouseTV/1.0.1");
        // On API 33 and above, the WebView is not allowed to darken pages algorithmically.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) settings.setAlgorithmicDarkeningAllowed(false);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are kept, but third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false);
        WebView.setWebContentsDebuggingEnabled(false);
        browser.setWebViewClient(new SiteClient());
        browser.setWebChromeClient(new SiteChrome());
        // Downloads are not carried out; a download request only shows a toast.
        browser.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                toast(say("Скачивание файлов пока не входит в Mouse TV",
                        "File downloads are not part of Mouse TV yet")));
        // Index 0 places the WebView beneath the home panel, which hides it by visibility when
        // needed.
        content.addView(browser, 0, new FrameLayout.LayoutParams(-1, -1));
        pointer = new Pointer(this); pointer.setId(R.id.pointer_overlay); pointer.setVisibility(View.GONE);
        // The Pointer overlay is only a drawn marker, so accessibility services skip it.
        pointer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.addView(pointer, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Does nothing when no custom view is showing. The fields are cleared before the callback
     * runs, so if the callback leads back here through onHideCustomView, the null check returns at
     * once.
     */
    private void hideFullscreen() {
        final View view = fullscreenView;
        if (view == null) return;
        final WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenView = null;
        fullscreenCallback = null;
        fullscreenLayer.removeView(view);
        root.removeView(fullscreenLayer);
        fullscreenLayer = null;
        shell.setVisibility(View.VISIBLE);
        // Keep-screen-on is cleared here. The media poll sets it again if a page video is still
        // playing.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (callback != null) callback.onCustomViewHidden();
        if (browser != null) browser.requestFocus();
        refreshProtectionStatus();
        publishPortState();
    }

    /**
     * True if any input device reports a mouse, relative mouse or touchpad source. It only chooses
     * which cursor hint refreshProtectionStatus shows.
     */
    private boolean hasPointerDevice() {
        for (int id : InputDevice.getDeviceIds()) {
            final InputDevice device = InputDevice.getDevice(id);
            if (device != null && (device.supportsSource(InputDevice.SOURCE_MOUSE)
                    || device.supportsSource(InputDevice.SOURCE_MOUSE_RELATIVE)
                    || device.supportsSource(InputDevice.SOURCE_TOUCHPAD))) return true;
        }
        return false;
    }

    /**
     * Only relative-mouse devices matter here. enterPointerMode uses this to decide whether to
     * request pointer capture.
     */
    private boolean hasRelativePointerDevice() {
        for (int id : InputDevice.getDeviceIds()) {
            final InputDevice device = InputDevice.getDevice(id);
            if (device != null && device.supportsSource(InputDevice.SOURCE_MOUSE_RELATIVE)) return true;
        }
        return false;
    }

    /**
     * prepareNavigation sets documentUrl to the normalized URL, and that value is loaded.
     */
    private void navigate(String raw) {
        if (!prepareNavigation(raw)) return;
        browser.loadUrl(documentUrl);
    }

    /**
     * Returns false, after a toast, when the browser is not ready or SearchInput.requireWebUrl
     * rejects the input. Otherwise it closes every overlay, clears the per-page media fields and
     * shows the browser in cursor mode. The caller then loads the content: navigate loads the URL,
     * and openMedia loads a generated page.
     */
    private boolean prepareNavigation(String raw) {
        if (filters == null || browser == null) {
            toast(say("Дождись загрузки защиты сайтов", "Wait for website protection to load"));
            return false;
        }
        final String normalized;
        try {
            normalized = SearchInput.requireWebUrl(raw);
        } catch (IllegalArgumentException invalid) {
            toast(say("Проверь адрес сайта", "Check the website address"));
            return false;
        }
        closeKeyboard();
        closeSettings();
        hideFullscreen();
        setPageFullscreen(false);
        // Callbacks from sampleMedia and remoteMedia compare the epoch they captured against this
        // counter, so results from the previous page are ignored.
        navigationEpoch += 1L;
        mediaDocument = false;
        navigationFailed = false;
        mediaDurationMs = 0L;
        mediaPositionMs = 0L;
        mediaTitle = "";
        playbackStatus = "loading";
        // Undoes the gesture exemption that openMedia may have set for a player page.
        browser.getSettings().setMediaPlaybackRequiresUserGesture(true);
        homeVisible = false;
        home.setVisibility(View.GONE);
        browser.setVisibility(View.VISIBLE);
        // showHome pauses the WebView, so it is resumed before loading.
        browser.onResume();
        documentUrl = normalized;
        address.setText(normalized);
        pointerMode = true;
        pointer.setVisibility(View.VISIBLE);
        browser.setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_NULL));
        browser.requestFocus();
        // The centring is posted because the freshly shown WebView may not have a size yet.
        // Pointer.center leaves the position unset while the size is zero.
        pointer.post(pointer::center);
        // When the phone cursor is active, it does the pointing: the D-pad marker is hidden and
        // the phone cursor stays above everything.
        if (remoteCursor != null && remoteCursor.getVisibility() == View.VISIBLE) {
            pointer.setVisibility(View.GONE);
            remoteCursor.bringToFront();
        }
        refreshProtectionStatus();
        publishPortState();
        return true;
    }

    /**
     * Resets the same state as prepareNavigation but ends on the home panel. Loading about:blank
     * stops the old page's scripts and media, and onPageFinished then clears history, so Back
     * cannot return to earlier pages.
     */
    private void showHome() {
        closeKeyboard();
        closeSettings();
        hideFullscreen();
        navigationEpoch += 1L;
        setPageFullscreen(false);
        mediaDocument = false;
        navigationFailed = false;
        mediaDurationMs = 0L;
        mediaPositionMs = 0L;
        mediaTitle = "";
        playbackStatus = "idle";
        pointerMode = false;
        documentUrl = "";
        homeVisible = true;
        if (pointer != null) pointer.setVisibility(View.GONE);
        if (browser != null) {
            // Pointer capture is released so the system pointer works again on the home screen.
            if (browser.hasPointerCapture()) browser.releasePointerCapture();
            browser.setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_ARROW));
            browser.stopLoading();
            browser.loadUrl("about:blank");
            browser.setVisibility(View.GONE);
            // Pausing the hidden WebView stops its timers until the next navigation resumes it.
            browser.onPause();
        }
        home.setVisibility(View.VISIBLE);
        address.setText(say("Поиск или адрес сайта", "Search or website address"));
        progress.setVisibility(View.INVISIBLE);
        refreshProtectionStatus();
        homeSearch.requestFocus();
        publishPortState();
    }

    /**
     * Hides the toolbar, progress bar and status line so the page fills the screen. Turning it off
     * brings the progress bar back as INVISIBLE, keeping its slot. Every change is published to
     * the phone.
     */
    private void setPageFullscreen(boolean enabled) {
        pageFullscreen = enabled;
        toolbar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        progress.setVisibility(enabled ? View.GONE : View.INVISIBLE);
        status.setVisibility(enabled ? View.GONE : View.VISIBLE);
        hideSystemBars();
        publishPortState();
    }

    /**
     * Builds the map sent to the phone. The URL is checked again with TvProtocol.webUrl and
     * becomes empty if rejected. The title is the media title, or else the page title. URL and
     * title are blank on the home screen, and fullscreen covers both page-fullscreen and a custom
     * video view.
     */
    private Map<String, Object> portState() {
        String url = documentUrl;
        try { if (!url.isEmpty()) url = TvProtocol.webUrl(url); }
        catch (IllegalArgumentException invalid) { url = ""; }
        String title = mediaTitle;
        if (title.isEmpty() && browser != null) {
            final String webTitle = browser.getTitle();
            if (webTitle != null) title = webTitle;
        }
        final StringBuilder safeTitle = new StringBuilder();
        int used = 0;
        for (int index = 0; index < title.length();) {
            int cp = title.codePointAt(index);
            index += Character.charCount(cp);
            // codePointAt returns a value in this range only for an unpaired surrogate half; a
            // valid pair comes back as one supplementary code point and is kept.
            if (cp >= 0xD800 && cp <= 0xDFFF) cp = 0xFFFD;
            // Control characters such as tabs and newlines become spaces, so the title stays on
            // one line.
            if (Character.isISOControl(cp)) cp = ' ';
            final String part = new String(Character.toChars(cp));
            used += Wire.bytes(part).length;
            // The loop stops before the code point that would go past 1024 bytes, so a character
            // is never split. For example, if 1023 bytes are used and the next part adds 3, the
            // total would be 1026, so that part is dropped and 1023 bytes remain.
            if (used > 1024) break;
            safeTitle.append(part);
        }
        title = safeTitle.toString();
        return Wire.obj(
                "view", homeVisible ? "home" : mediaDocument ? "media" : "page",
                "status", playbackStatus,
                "url", homeVisible ? "" : url,
                "title", homeVisible ? "" : title,
                "fullscreen", pageFullscreen || fullscreenView != null,
                "positionMs", mediaPositionMs,
                "durationMs", mediaDurationMs);
    }

    /**
     * Identical snapshots in a row, compared by their Wire.json text, are sent only once. The 500
     * ms media poll calls this constantly, so most of those calls end at the comparison.
     */
    private void publishPortState() {
        if (portController == null || destroyed) return;
        final Map<String, Object> state = portState();
        final String encoded = Wire.json(state);
        if (encoded.equals(lastPortState)) return;
        lastPortState = encoded;
        portController.publishState(state);
    }

    /**
     * Gives browser-opening commands 8 seconds, measured from arrival, to wait for the browser to
     * be ready.
     */
    private void handlePortCommand(Map<String, Object> command,
                                   BooleanSupplier stillCurrent,
                                   Consumer<Map<String, Object>> completion) {
        handlePortCommand(command, stillCurrent, completion,
                SystemClock.uptimeMillis() + 8_000L);
    }

    /**
     * Each branch ends by passing one result map, with the current state attached, to completion.
     * This happens directly, after a delayed retry, or from remoteMedia's JavaScript callback.
     */
    private void handlePortCommand(Map<String, Object> command,
                                   BooleanSupplier stillCurrent,
                                   Consumer<Map<String, Object>> completion,
                                   long pageLoadDeadline) {
        // This is checked again on every retry, so a controller that has gone away gets an error
        // instead of more waiting.
        if (!stillCurrent.getAsBoolean() || destroyed) {
            completion.accept(Wire.obj("status", "error", "code",
                    "controller-disconnected", "state", portState()));
            return;
        }
        final String action = (String) command.get("action");
        if (filters == null || browser == null) {
            // Opening requests are retried until the browser is ready or the deadline passes.
            if (action.equals("openUrl") || action.equals("loadMedia")) {
                // Retries run every 150 ms with the same deadline. An 8000 ms window allows about
                // 53 attempts before the command fails with browser-loading.
                if (SystemClock.uptimeMillis() < pageLoadDeadline) {
                    portMain.postDelayed(() -> handlePortCommand(command, stillCurrent, completion,
                            pageLoadDeadline), 150L);
                    return;
                }
            }
            completion.accept(Wire.obj("status", "error", "code",
                    "browser-loading", "state", portState()));
            return;
        }
        try {
            if (action.equals("openUrl")) {
                // Any RuntimeException from validation, casts or navigation is caught below and
                // reported as command-failed.
                navigate(TvProtocol.webUrl((String) command.get("url")));
                // Fullscreen is applied after navigate, because prepareNavigation always turns
                // page fullscreen off.
                setPageFullscreen((Boolean) command.get("fullscreen"));
                completion.accept(Wire.obj("status", "accepted", "state", portState()));
            } else if (action.equals("loadMedia")) {
                openMedia(TvProtocol.webUrl((String) command.get("url")),
                        (String) command.getOrDefault("mime", ""),
                        (String) command.getOrDefault("title", ""));
                completion.accept(Wire.obj("status", "accepted", "state", portState()));
            } else if (action.equals("key")) {
                final String key = (String) command.get("key");
                // Arrow and OK keys hide the phone cursor so the D-pad pointer takes over; home
                // and back leave it as it is.
                if (!key.equals("home") && !key.equals("back") && remoteCursor != null) remoteCursor.setVisibility(View.GONE);
                if (key.equals("home")) showHome();
                else if (key.equals("back")) {
                    // On the bare home screen Back is ignored, because onBackPressed would
                    // otherwise finish the activity from the phone.
                    if (!homeVisible || keyboardVisible || settingsVisible || fullscreenView != null) onBackPressed();
                } else {
                    // Any key name not listed is sent as the centre (OK) key.
                    final int code = key.equals("up") ? KeyEvent.KEYCODE_DPAD_UP
                            : key.equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN
                            : key.equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT
                            : key.equals("right") ? KeyEvent.KEYCODE_DPAD_RIGHT
                            : KeyEvent.KEYCODE_DPAD_CENTER;
                    final long now = SystemClock.uptimeMillis();
                    // The down/up pair goes through dispatchKeyEvent, so remote keys follow the
                    // same routing as the TV remote, including cursor mode and the open keyboard.
                    dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
                    dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
                }
                publishPortState();
                completion.accept(Wire.obj("status", "executed", "state", portState()));
            } else if (action.equals("pointer")) {
                handleRemotePointer(command);
                completion.accept(Wire.obj("status", "executed", "state", portState()));
            } else if (action.equals("media")) {
                // remoteMedia calls completion later, after its script and a follow-up sample have
                // run.
                remoteMedia((String) command.get("operation"), stillCurrent, completion);
            } else {
                completion.accept(Wire.obj("status", "error", "code", "unsupported-command", "state", portState()));
            }
        } catch (RuntimeException rejected) {
            completion.accept(Wire.obj("status", "error", "code", "command-failed", "state", portState()));
        }
    }

    /**
     * On disconnect the phone cursor is only hidden and kept for reuse. On connect it is created
     * once, on root, so it draws above the shell and every overlay.
     */
    private void onRemoteConnection(boolean connected) {
        remoteConnected = connected;
        if (!connected) {
            if (remoteCursor != null) remoteCursor.setVisibility(View.GONE);
            return;
        }
        if (remoteCursor == null) {
            remoteCursor = new RemoteCursor(this);
            remoteCursor.setId(R.id.remote_pointer_overlay);
            root.addView(remoteCursor, new FrameLayout.LayoutParams(-1, -1));
        }
        remoteCursor.show();
        // Centring works only after layout. Before that, onSizeChanged centres the cursor when it
        // first gets a size.
        if (remoteCursor.getWidth() > 0 && remoteCursor.getHeight() > 0) remoteCursor.center();
    }

    /**
     * Throws when no phone is connected, and handlePortCommand reports that as command-failed.
     * Move and scroll take integer deltas; any other operation only shows the cursor.
     */
    private void handleRemotePointer(Map<String, Object> command) {
        if (!remoteConnected || remoteCursor == null) throw new IllegalStateException("No authorized remote");
        remoteCursor.show();
        final String operation = (String) command.get("operation");
        if (operation.equals("move")) {
            remoteCursor.move(((Number) command.get("dx")).intValue(), ((Number) command.get("dy")).intValue());
        } else if (operation.equals("click")) {
            remoteCursor.click();
        } else if (operation.equals("scroll")) {
            remoteCursor.scroll(((Number) command.get("dx")).intValue(), ((Number) command.get("dy")).intValue());
        }
    }

    /**
     * Opens a generated page holding a single autoplaying video element for the given URL. Every
     * value placed in the HTML goes through html() first. Playback is allowed without a gesture,
     * and the page opens fullscreen.
     */
    private void openMedia(String url, String mime, String title) {
        if (!prepareNavigation(url)) throw new IllegalStateException("Browser unavailable");
        mediaDocument = true;
        mediaTitle = title;
        setPageFullscreen(true);
        browser.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Without a MIME type the source element has no type attribute.
        final String mimeAttr = mime.isEmpty() ? "" : " type=\"" + html(mime) + "\"";
        final String document = "<!doctype html><html><head><meta name=\"viewport\" " +
                "content=\"width=device-width,initial-scale=1\"><title>" +
                html(title.isEmpty() ? "Mouse TV" : title) +
                "</title><style>html,body{margin:0;width:100%;height:100%;background:#000}" +
                "video{display:block;width:100%;height:100%;object-fit:contain}</style></head>" +
                "<body><video id=\"mouse-tv-player\" controls autoplay playsinline><source src=\"" +
                html(url) + "\"" + mimeAttr + "></video></body></html>";
        // The media URL is the document's base URL; the history URL is null.
        browser.loadDataWithBaseURL(url, document, "text/html", "UTF-8", null);
        publishPortState();
    }

    /**
     * Ampersands are escaped first, so entities added later are not escaped twice. For example,
     * a"&b becomes a"&amp;b and then a&quot;&amp;b.
     */
    private static String html(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    /**
     * Asks the page for the state of its first playing audio or video element, or else its first
     * such element, and turns the answer into playbackStatus, position and duration. The order is:
     * error, ended, then a readyState below 2 counts as loading, then paused or playing. The
     * completion, if given, receives true only when a state was parsed.
     */
    private void sampleMedia(Consumer<Boolean> completion) {
        if (destroyed || browser == null || homeVisible) {
            if (completion != null) completion.accept(false);
            return;
        }
        // Only one query runs at a time. A caller with a completion retries every 100 ms, while
        // the periodic poll, which has none, just skips this tick.
        if (mediaPollInFlight) {
            if (completion != null) portMain.postDelayed(() -> sampleMedia(completion), 100L);
            return;
        }
        mediaPollInFlight = true;
        // The WebView and epoch are captured now, so an answer from a replaced WebView or an older
        // page is rejected.
        final WebView target = browser;
        final long epoch = navigationEpoch;
        final String script = "(()=>{const v=[...document.querySelectorAll('video,audio')]" +
                ".find(v=>!v.paused)||document.querySelector('video,audio');" +
                "return v?JSON.stringify({paused:v.paused,ended:v.ended,error:!!v.error," +
                "ready:v.readyState,position:Math.max(0,Math.floor((v.currentTime||0)*1000))," +
                "duration:Number.isFinite(v.duration)?Math.max(0,Math.floor(v.duration*1000)):0})" +
                ":null})()";
        try { target.evaluateJavascript(script, value -> {
            mediaPollInFlight = false;
            // The in-flight flag is cleared before the stale check, so later samples can run even
            // when this answer is thrown away.
            if (destroyed || target != browser || epoch != navigationEpoch) {
                if (completion != null) completion.accept(false);
                return;
            }
            boolean sampled = false;
            JSONObject state = null;
            try {
                // The script result is a JSON string literal holding the serialized state.
                final Object parsed = new JSONTokener(value).nextValue();
                // The answer arrives JSON-encoded, so the stringified object is a JSON string
                // literal. A JSON null (no media element) or a parse failure leaves state null,
                // and sampled stays false.
                if (parsed instanceof String) state = new JSONObject((String) parsed);
            } catch (Exception ignored) {}
            if (state != null) {
                try {
                    // Negative values are clamped to zero, so the phone never receives a negative
                    // time.
                    mediaPositionMs = Math.max(0, state.optLong("position", 0));
                    mediaDurationMs = Math.max(0, state.optLong("duration", 0));
                    if (state.optBoolean("error")) {
                        playbackStatus = "error";
                        // Only the first error on a player page reacts: it leaves page fullscreen
                        // so the status line with the message becomes visible.
                        if (mediaDocument && !navigationFailed) {
                            navigationFailed = true;
                            setPageFullscreen(false);
                            status.setText(say("Не удалось воспроизвести видео. Проверь ссылку или формат.",
                                    "Video could not play. Check the media URL or format."));
                        }
                    } else if (state.optBoolean("ended")) playbackStatus = "ended";
                    else if (state.optInt("ready", 0) < 2) playbackStatus = "loading";
                    else playbackStatus = state.optBoolean("paused") ? "paused" : "playing";
                    if ("playing".equals(playbackStatus)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else if (fullscreenView == null) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception ignored) {}
                sampled = true;
            }
            publishPortState();
            if (completion != null) completion.accept(sampled);
        }); } catch (RuntimeException rejected) {
            mediaPollInFlight = false;
            if (completion != null) completion.accept(false);
        }
    }

    /**
     * Runs a script that plays, pauses or toggles the chosen media element and returns the action
     * taken. After 250 ms it samples the media and reports success only if the sampled status
     * matches that action. Unknown operations toggle.
     */
    private void remoteMedia(String operation, BooleanSupplier stillCurrent,
                             Consumer<Map<String, Object>> completion) {
        if (homeVisible || browser == null) {
            completion.accept(Wire.obj("status", "error", "code", "player-unavailable", "state", portState()));
            return;
        }
        final long epoch = navigationEpoch;
        final String script = "(()=>{const v=[...document.querySelectorAll('video,audio')]" +
                ".find(v=>!v.paused)||document.querySelector('video,audio');" +
                "if(!v)return null;const action=" + (operation.equals("play") ? "'play'"
                : operation.equals("pause") ? "'pause'"
                : "(v.paused?'play':'pause')") + ";" +
                "if(action==='play')v.play().catch(()=>{});else v.pause();return action})()";
        browser.evaluateJavascript(script, value -> {
            if (!stillCurrent.getAsBoolean() || destroyed || epoch != navigationEpoch) {
                completion.accept(Wire.obj("status", "error", "code", "controller-disconnected", "state", portState()));
                return;
            }
            // The script's result is JSON-encoded, so the strings come back wrapped in quotes.
            // Anything else, such as null when there is no media element, gives
            // player-unavailable.
            final String expected = "\"play\"".equals(value) ? "playing" : "\"pause\"".equals(value) ? "paused" : "";
            if (expected.isEmpty()) {
                completion.accept(Wire.obj("status", "error", "code", "player-unavailable", "state", portState()));
                return;
            }
            // The check waits 250 ms, then goes through sampleMedia. If another sample is in
            // flight, that call keeps retrying until it can run.
            portMain.postDelayed(() -> sampleMedia(sampled -> {
                final Map<String, Object> result = sampled && expected.equals(playbackStatus)
                        && stillCurrent.getAsBoolean()
                        ? Wire.obj("status", "executed", "state", portState())
                        : Wire.obj("status", "error", "code", "playback-not-ready", "state", portState());
                completion.accept(result);
            }), 250L);
        });
    }

    /**
     * Does nothing until filters exist. The protection text reflects the global switch first and
     * then the exemption for the current site. The status line adds a controls hint only on pages,
     * and the cursor button shows a check mark while cursor mode is on.
     */
    private void refreshProtectionStatus() {
        final FilterEngine engine = filters;
        if (engine == null) return;
        final String protection = !engine.isEnabled()
                ? say("Защита отключена", "Protection off")
                : engine.isSiteExempt(documentUrl)
                ? say("Защита для сайта отключена", "Protection off for this site")
                : say("Защита включена", "Protection on");
        homeStatus.setText(protection + " · Android TV / Google TV");
        // The cursor hint depends on whether a mouse-like device is attached; without one, the
        // arrow-key fallback is described.
        final String controls = pointerMode
                ? (hasPointerDevice()
                ? say("Аэропульт / мышь — движение · OK — клик · Назад — панель",
                "Air mouse / mouse moves · OK clicks · Back opens toolbar")
                : say("Движение в воздухе: нужен аэропульт · Стрелки — запасной вариант · OK — клик",
                "Air movement needs an air-mouse remote · Arrows are a fallback · OK clicks"))
                : say("Назад — панель / предыдущая страница", "Back opens toolbar / previous page");
        status.setText(homeVisible ? protection : protection + " · " + controls);
        pointerButton.setText(say(pointerMode ? "↖ Курсор ✓" : "↖ Курсор", pointerMode ? "↖ Cursor ✓" : "↖ Cursor"));
        pointerButton.setSelected(pointerMode);
    }

    /**
     * On the home screen, or without a browser, the cursor button opens the keyboard instead.
     * Pointer capture is requested only when a relative mouse exists, so its motion then arrives
     * through onCapturedPointerEvent.
     */
    private void enterPointerMode() {
        if (homeVisible || browser == null) { openKeyboard(""); return; }
        closeKeyboard();
        closeSettings();
        pointerMode = true;
        pointer.setVisibility(View.VISIBLE);
        browser.setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_NULL));
        browser.requestFocus();
        pointer.center();
        if (hasRelativePointerDevice()) browser.requestPointerCapture();
        refreshProtectionStatus();
    }

    /**
     * Leaves cursor mode, brings back the system arrow and releases capture so the toolbar can be
     * used, then focuses the address field.
     */
    private void leaveBrowserForToolbar() {
        pointerMode = false;
        if (browser != null) {
            if (browser.hasPointerCapture()) browser.releasePointerCapture();
            browser.setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_ARROW));
        }
        if (pointer != null) pointer.setVisibility(View.GONE);
        address.requestFocus();
        refreshProtectionStatus();
    }

    /**
     * Refuses to open until the browser is ready, and opens only once at a time. Shell focus is
     * blocked so the D-pad stays inside the layer. The system soft keyboard is suppressed;
     * hardware typing reaches the field through dispatchKeyEvent.
     */
    private void openKeyboard(String initialText) {
        if (filters == null || browser == null) {
            toast(say("Сначала дождись загрузки защиты сайтов", "Wait for website protection to load first"));
            return;
        }
        if (keyboardVisible) return;
        closeSettings();
        keyboardReturnFocus = getCurrentFocus();
        keyboardVisible = true;
        // Capture is released so hardware input reaches the keyboard layer instead of the WebView.
        if (browser.hasPointerCapture()) browser.releasePointerCapture();
        if (pointer != null) pointer.setVisibility(View.GONE);
        shell.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        keyboardLayer = new FrameLayout(this); keyboardLayer.setBackgroundColor(0xCC000000);
        final LinearLayout panel = new LinearLayout(this); panel.setId(R.id.keyboard_panel); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(26), dp(12), dp(26), dp(14)); panel.setBackgroundColor(this.panel);
        panel.addView(label(say("Что ищем?", "What are you looking for?"),
                23, text), new LinearLayout.LayoutParams(-1, -2));
        keyboardInput = new EditText(this); keyboardInput.setId(R.id.keyboard_input); keyboardInput.setSingleLine(true);
        keyboardInput.setTextColor(text); keyboardInput.setHintTextColor(secondary); keyboardInput.setTextSize(22);
        keyboardInput.setPadding(dp(12), 0, dp(12), 0);
        keyboardInput.setHint(say("Название фильма или адрес сайта", "Movie title or website address"));
        keyboardInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The caret is placed after any prefilled text, so typing extends the current address.
        keyboardInput.setShowSoftInputOnFocus(false); keyboardInput.setText(initialText); keyboardInput.setSelection(initialText.length());
        keyboardInput.setBackground(buttonBackground()); keyboardInput.setSelectAllOnFocus(false);
        keyboardInput.setContentDescription(say("Поисковый запрос или адрес", "Search query or address"));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, dp(52)); inputParams.topMargin = dp(10); inputParams.bottomMargin = dp(8);
        panel.addView(keyboardInput, inputParams);

        keyboardRows = new LinearLayout(this); keyboardRows.setOrientation(LinearLayout.VERTICAL);
        panel.addView(keyboardRows, new LinearLayout.LayoutParams(-1, -2));
        buildKeyboardKeys();
        FrameLayout.LayoutParams layerParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        keyboardLayer.addView(panel, layerParams);
        root.addView(keyboardLayer, new FrameLayout.LayoutParams(-1, -1));
        // A visible phone cursor is raised again so the new layer does not cover it.
        if (remoteCursor != null && remoteCursor.getVisibility() == View.VISIBLE) remoteCursor.bringToFront();
        findViewById(R.id.keyboard_submit).setNextFocusDownId(R.id.keyboard_input);
        focusFirstKey();
    }

    /**
     * Builds the keys from scratch each time, and is called again when the language key switches
     * the layout. Letter and symbol keys get generated IDs; the control keys keep fixed IDs so
     * they can be found after a rebuild.
     */
    private void buildKeyboardKeys() {
        keyboardRows.removeAllViews();
        final List<List<Button>> rows = new ArrayList<>();
        final String[] letters;
        if (keyboardRussian) letters = new String[]{
                "1234567890", "йцукенгшщзхъ", "фывапролджэ", "ячсмитьбюё"};
        else letters = new String[]{"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};
        for (String source : letters) {
            final LinearLayout row = new LinearLayout(this);
            final List<Button> buttons = new ArrayList<>();
            for (int i = 0; i < source.length(); i++) {
                // One character per key. All the listed letters, including the Cyrillic ones, are
                // single UTF-16 units.
                final String key = source.substring(i, i + 1);
                final Button button = button(key, View.generateViewId(), v -> insertText(key));
                button.setTag("key:" + key);
                button.setContentDescription("key " + key);
                button.setTextSize(21);
                LinearLayout.LayoutParams params = cell(0, dp(42)); params.weight = 1;
                row.addView(button, params); buttons.add(button);
            }
            keyboardRows.addView(row, new LinearLayout.LayoutParams(-1, dp(47)));
            rows.add(buttons);
        }
        final LinearLayout symbols = new LinearLayout(this);
        final List<Button> symbolButtons = new ArrayList<>();
        final String[] symbolKeys = new String[]{".", "/", ":", "-", "_", "?", "&", "=", ".com", ".ru"};
        for (String key : symbolKeys) {
            final Button button = button(key, View.generateViewId(), v -> insertText(key));
            button.setContentDescription("key " + key);
            button.setTextSize(18);
            LinearLayout.LayoutParams params = cell(0, dp(42)); params.weight = 1;
            symbols.addView(button, params); symbolButtons.add(button);
        }
        keyboardRows.addView(symbols, new LinearLayout.LayoutParams(-1, dp(47)));
        rows.add(symbolButtons);

        final LinearLayout controls = new LinearLayout(this);
        final List<Button> controlButtons = new ArrayList<>();
        // Switching layout saves the choice and rebuilds every key. Focus is then put back on the
        // language key, found again by its fixed ID, since the old button is gone.
        final Button language = button(keyboardRussian ? "RU → EN" : "EN → RU", R.id.keyboard_language, v -> {
            keyboardRussian = !keyboardRussian; preferences.edit().putBoolean("keyboard-russian", keyboardRussian).apply();
            buildKeyboardKeys(); findViewById(R.id.keyboard_language).requestFocus();
        });
        final Button space = button(say("Пробел", "Space"), R.id.keyboard_space, v -> insertText(" "));
        final Button backspace = button("⌫", R.id.keyboard_delete, v -> deleteText());
        backspace.setContentDescription(say("Удалить символ", "Delete character"));
        final Button clear = button(say("Очистить", "Clear"), R.id.keyboard_clear, v -> keyboardInput.setText(""));
        final Button submit = button(say("Найти", "Go"), R.id.keyboard_submit, v -> submitSearch());
        final Button close = button(say("Закрыть", "Close"), R.id.keyboard_close, v -> closeKeyboard());
        for (Button button : new Button[]{language, space, backspace, clear, submit, close}) {
            button.setTextSize(18);
            // Space gets weight 1.5 against 1 for the other five control keys, so it is the widest
            // of them.
            LinearLayout.LayoutParams params = cell(0, dp(49)); params.weight = button == space ? 1.5f : 1; controls.addView(button, params);
            controlButtons.add(button);
        }
        keyboardRows.addView(controls, new LinearLayout.LayoutParams(-1, dp(55)));
        rows.add(controlButtons);

        // Explicit focus links keep every key reachable across rows of different length.
        for (int y = 0; y < rows.size(); y++) {
            final List<Button> row = rows.get(y);
            for (int x = 0; x < row.size(); x++) {
                final Button button = row.get(x);
                // Left and right stop at the ends of a row instead of wrapping.
                button.setNextFocusLeftId(row.get(Math.max(0, x - 1)).getId());
                button.setNextFocusRightId(row.get(Math.min(row.size() - 1, x + 1)).getId());
                // Up from the top row and Down from the bottom row go to the input field, so
                // vertical movement cycles through field and keys.
                button.setNextFocusUpId(y == 0 ? R.id.keyboard_input : nearest(rows.get(y - 1), x, row.size()).getId());
                button.setNextFocusDownId(y == rows.size() - 1 ? R.id.keyboard_input : nearest(rows.get(y + 1), x, row.size()).getId());
            }
        }
        // From the field, Down enters the first digit key and Up jumps to the Go key.
        keyboardInput.setNextFocusDownId(rows.get(0).get(0).getId());
        keyboardInput.setNextFocusUpId(R.id.keyboard_submit);
    }

    /**
     * Maps a column to the key at the same relative position in the next row. For example, the
     * last digit (x 9 of 10) moving into a 12-key row gives 9.5 × 12 / 10 = 11.4, so index 11. The
     * last of the 6 control keys moving into the 10 symbols gives 9.16, so index 9.
     */
    private Button nearest(List<Button> candidates, int x, int oldWidth) {
        final int index = Math.min(candidates.size() - 1, (int) ((x + 0.5f) * candidates.size() / oldWidth));
        return candidates.get(index);
    }

    private void focusFirstKey() {
        // The first child of the first row is the "1" digit key.
        if (keyboardRows.getChildCount() > 0) ((ViewGroup) keyboardRows.getChildAt(0)).getChildAt(0).requestFocus();
    }

    /**
     * Replaces the current selection, or inserts at the caret, and skips the edit entirely if the
     * text would exceed 4096 characters. For example, with 4090 characters and no selection,
     * ".com" fits at 4094, but a 7-character insert would reach 4097 and is ignored.
     */
    private void insertText(String value) {
        final int start = Math.max(0, keyboardInput.getSelectionStart());
        final int end = Math.max(start, keyboardInput.getSelectionEnd());
        if (keyboardInput.length() - (end - start) + value.length() > 4096) return;
        keyboardInput.getText().replace(start, end, value);
    }

    /**
     * Deletes the selection if there is one; otherwise it removes one code point before the caret.
     * offsetByCodePoints steps back over a whole surrogate pair, so a supplementary character is
     * never split.
     */
    private void deleteText() {
        final int start = Math.max(0, keyboardInput.getSelectionStart());
        final int end = Math.max(start, keyboardInput.getSelectionEnd());
        if (start != end) keyboardInput.getText().delete(start, end);
        else if (start > 0) {
            final String value = keyboardInput.getText().toString();
            final int previous = value.offsetByCodePoints(start, -1);
            keyboardInput.getText().delete(previous, start);
        }
    }

    /**
     * SearchInput.resolve turns the text into a URL. An empty result does nothing, and a rejected
     * input gives a toast. The keyboard is closed by prepareNavigation once navigation starts.
     */
    private void submitSearch() {
        try {
            final String url = SearchInput.resolve(keyboardInput.getText().toString());
            if (!url.isEmpty()) {
                navigate(url);
                return;
            }
        } catch (IllegalArgumentException invalid) {
            toast(say("Введи название или адрес HTTP / HTTPS", "Enter a search or HTTP / HTTPS address"));
        }
    }

    /**
     * Removes the layer and lets the shell take focus again. Focus goes back to where it was, or
     * to the home search or address button. The cursor marker is then re-evaluated.
     */
    private void closeKeyboard() {
        if (!keyboardVisible) return;
        keyboardVisible = false;
        root.removeView(keyboardLayer);
        keyboardLayer = null; keyboardInput = null;
        shell.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (keyboardReturnFocus != null && keyboardReturnFocus.isAttachedToWindow()) keyboardReturnFocus.requestFocus();
        else (homeVisible ? homeSearch : address).requestFocus();
        keyboardReturnFocus = null;
        // The marker comes back only in cursor mode, on a page, with the browser focused, and
        // while no phone cursor is shown.
        if (pointer != null) pointer.setVisibility(pointerMode && !homeVisible && browser.hasFocus()
                && (remoteCursor == null || remoteCursor.getVisibility() != View.VISIBLE) ? View.VISIBLE : View.GONE);
    }

    /**
     * The panel is rebuilt from current state every time it opens; refreshSettings relies on this
     * to update labels after a toggle. The shell is blocked from focus while it is open.
     */
    private void openSettings() {
        if (settingsVisible) return;
        closeKeyboard();
        settingsReturnFocus = getCurrentFocus();
        settingsVisible = true;
        if (browser != null && browser.hasPointerCapture()) browser.releasePointerCapture();
        if (pointer != null) pointer.setVisibility(View.GONE);
        // Block focus in the shell while the settings pane is open.
        shell.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        settingsLayer = new FrameLayout(this); settingsLayer.setBackgroundColor(0xCC000000);
        final ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.setFocusable(false);
        final LinearLayout panel = new LinearLayout(this); panel.setId(R.id.settings_panel); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(22), dp(20), dp(22), dp(20)); panel.setBackgroundColor(this.panel);
        panel.addView(label(say("Настройки", "Settings"), 26, text), new LinearLayout.LayoutParams(-1, dp(42)));
        final Button theme = button(dark ? say("Тема: тёмная → светлая", "Theme: dark → light")
                : say("Тема: светлая → тёмная", "Theme: light → dark"), R.id.theme_toggle, v -> toggleTheme());
        addSetting(panel, theme);
        final FilterEngine engine = filters;
        // Buttons stay disabled until the filter engine has loaded.
        final Button protection = button(engine != null && engine.isEnabled() ? say("Защита: включена", "Protection: on")
                : say("Защита: отключена", "Protection: off"), R.id.filter_toggle, v -> {
            // The handler reads the current filters field instead of the engine captured when the
            // panel was built.
            if (filters == null) return;
            filters.setEnabled(!filters.isEnabled()); refreshSettings(R.id.filter_toggle); reloadAfterPolicyChange();
        });
        protection.setEnabled(engine != null); addSetting(panel, protection);
        final Button siteProtection = button(engine != null && engine.isSiteExempt(documentUrl)
                ? say("Включить защиту для сайта", "Enable protection for this site")
                : say("Отключить защиту для сайта", "Disable protection for this site"), R.id.site_filter_toggle, v -> {
            if (filters == null || homeVisible) return;
            // The exemption applies to the current documentUrl. The button is disabled on the home
            // screen, and the handler checks again.
            filters.setSiteExempt(documentUrl, !filters.isSiteExempt(documentUrl));
            refreshSettings(R.id.site_filter_toggle); reloadAfterPolicyChange();
        });
        siteProtection.setEnabled(engine != null && !homeVisible);
        addSetting(panel, siteProtection);
        final Button reload = button(say("Обновить страницу", "Reload page"), R.id.reload_page, v -> {
            closeSettings(); if (browser != null && !homeVisible) { browser.reload(); browser.requestFocus(); }
        });
        // Reloading only makes sense on a page, so the button is disabled on the home screen.
        reload.setEnabled(!homeVisible); addSetting(panel, reload);
        addSetting(panel, button(say("Подключение и пульты", "Connection and remotes"), R.id.settings_connect, v -> {
            closeSettings(); if (portController != null) portController.show();
        }));
        final TextView privacy = label(say("Фильтры блокируют известные рекламные и следящие запросы. Реклама внутри самого видеопотока может остаться.",
                "Filters block known advertising and tracking requests. Ads embedded in the video stream may remain."), 14, secondary);
        privacy.setPadding(dp(4), dp(10), dp(4), dp(10)); panel.addView(privacy, new LinearLayout.LayoutParams(-1, -2));
        final TextView version = label("Mouse TV 1.0.1 · Android System WebView", 13, secondary);
        version.setPadding(dp(4), 0, dp(4), dp(10)); panel.addView(version, new LinearLayout.LayoutParams(-1, -2));
        addSetting(panel, button(say("Готово", "Done"), R.id.settings_close, v -> closeSettings()));
        scroll.addView(panel, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(470), -2, Gravity.CENTER);
        params.topMargin = dp(20); params.bottomMargin = dp(20);
        settingsLayer.addView(scroll, params);
        root.addView(settingsLayer, new FrameLayout.LayoutParams(-1, -1));
        if (remoteCursor != null && remoteCursor.getVisibility() == View.VISIBLE) remoteCursor.bringToFront();
        theme.requestFocus();
    }

    private void addSetting(LinearLayout panel, Button item) {
        item.setTextSize(19); item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        item.setPadding(dp(16), 0, dp(16), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(49)); params.topMargin = dp(7); panel.addView(item, params);
    }

    private void refreshSettings(int focusId) {
        // Closing first puts focus back on the earlier view, so the reopened panel stores that
        // same view as its return target. Focus is then moved to the setting that was just
        // changed.
        closeSettings(); openSettings();
        final View item = findViewById(focusId); if (item != null) item.requestFocus(); refreshProtectionStatus();
    }

    private void reloadAfterPolicyChange() {
        // A page reload lets the new blocking policy apply to every request again.
        if (!homeVisible && browser != null) browser.reload(); refreshProtectionStatus();
    }

    /**
     * Removes the settings layer, lets the shell take focus again, and gives focus back to the
     * remembered view or to the settings button. The cursor marker uses the same visibility rule
     * as closeKeyboard.
     */
    private void closeSettings() {
        if (!settingsVisible) return;
        settingsVisible = false; root.removeView(settingsLayer); settingsLayer = null;
        shell.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (settingsReturnFocus != null && settingsReturnFocus.isAttachedToWindow()) settingsReturnFocus.requestFocus();
        else settingsButton.requestFocus();
        settingsReturnFocus = null;
        if (pointer != null) pointer.setVisibility(pointerMode && !homeVisible && browser.hasFocus()
                && (remoteCursor == null || remoteCursor.getVisibility() != View.VISIBLE) ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves the new theme and recolours the shell in place. The settings panel is the only overlay
     * that can be open here, since openSettings closes the keyboard, and refreshSettings rebuilds
     * it in the new colours.
     */
    private void toggleTheme() {
        dark = !dark; preferences.edit().putBoolean("dark", dark).apply(); updateColors();
        root.setBackgroundColor(bg); toolbar.setBackgroundColor(bg); home.setBackgroundColor(bg); restyle(shell);
        if (browser != null) browser.setBackgroundColor(bg);
        progress.setProgressTintList(ColorStateList.valueOf(accent)); refreshSettings(R.id.theme_toggle);
    }

    /**
     * Walks the view tree but never enters the WebView. Buttons get a fresh background because the
     * old state drawable holds the old colours. Every plain label except the home title takes the
     * secondary colour.
     */
    private void restyle(View view) {
        if (view instanceof Button) {
            final Button button = (Button) view;
            button.setTextColor(button.hasFocus() ? accentText : text);
            button.setBackground(buttonBackground());
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(view.getId() == R.id.home_title ? text : secondary);
        }
        if (view instanceof MouseMark) {
            view.invalidate();
        }
        // Only the children of layouts are visited; a WebView's internal children are left alone.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) restyle(group.getChildAt(i));
        }
    }

    /**
     * Handles keys in a fixed order: Back, then keyboard typing, then the custom fullscreen view,
     * then media and search keys on a page, then cursor-mode arrows and OK. Anything not handled
     * goes to normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        final int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_BACK) {
            // Back is handled on release only, so one press closes one layer.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) onBackPressed();
            // Back is consumed on both press and release, so the down event never reaches default
            // handling.
            return true;
        }
        // Hardware keyboard typing while the on-screen keyboard is open; Delete and Enter act like
        // the on-screen keys.
        if (keyboardVisible && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (key == KeyEvent.KEYCODE_DEL) { deleteText(); return true; }
            if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER) { submitSearch(); return true; }
            if (!event.isCtrlPressed() && !event.isAltPressed()) {
                final int codepoint = event.getUnicodeChar();
                // getUnicodeChar gives 0 for keys that produce no character, and the 0x20 floor
                // also excludes other non-printing values.
                if (codepoint >= 0x20 && !Character.isISOControl(codepoint)) {
                    insertText(new String(Character.toChars(codepoint))); return true;
                }
            }
        }
        // While a custom video view is fullscreen, only play/pause keys are intercepted;
        // everything else goes to that view.
        if (fullscreenView != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
                mediaAction(key);
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Media keys and Search act only on a page with no overlay open.
        final boolean mediaMode = !keyboardVisible && !settingsVisible && !homeVisible && browser != null;
        if (mediaMode && (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) mediaAction(key);
            return true;
        }
        if (mediaMode && key == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
            openKeyboard(documentUrl);
            return true;
        }
        // Outside cursor mode, or when the browser does not have focus, keys keep normal focus
        // navigation.
        if (!pointerMode || keyboardVisible || settingsVisible || homeVisible || browser == null || !browser.hasFocus()) {
            return super.dispatchKeyEvent(event);
        }
        if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (remoteCursor != null) remoteCursor.setVisibility(View.GONE);
            // Movement happens on key-down, including auto-repeats. The repeat count makes
            // Pointer.move take larger steps.
            if (event.getAction() == KeyEvent.ACTION_DOWN) pointer.move(key, event.getRepeatCount());
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (remoteCursor != null) remoteCursor.setVisibility(View.GONE);
            // The down event is consumed and the click fires on release, so one press makes one
            // click.
            if (event.getAction() == KeyEvent.ACTION_UP) pointer.click();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Uses the same element choice as sampleMedia. A rejected play() promise is caught so it does
     * not surface as an unhandled rejection. No result is needed, so the callback is null.
     */
    private void mediaAction(int key) {
        if (browser == null) return;
        final String action = key == KeyEvent.KEYCODE_MEDIA_PLAY
                ? "v.play().catch(()=>{})"
                : key == KeyEvent.KEYCODE_MEDIA_PAUSE
                ? "v.pause()"
                : "v.paused?v.play().catch(()=>{}):v.pause()";
        browser.evaluateJavascript("(()=>{const v=[...document.querySelectorAll('video,audio')]" +
                ".find(v=>!v.paused)||document.querySelector('video,audio');if(v){" + action + "}})()", null);
    }

    /**
     * Each press closes the topmost layer: fullscreen video, keyboard, settings, page fullscreen.
     * On a page, the first Back moves from the browser to the toolbar. The next Back goes back in
     * history, or shows home when there is none. On the home screen, Back finishes the activity.
     */
    @Override public void onBackPressed() {
        if (fullscreenView != null) { hideFullscreen(); return; }
        if (keyboardVisible) { closeKeyboard(); return; }
        if (settingsVisible) { closeSettings(); return; }
        if (pageFullscreen) { setPageFullscreen(false); leaveBrowserForToolbar(); return; }
        if (!homeVisible && browser != null) {
            if (browser.hasFocus() || pointerMode) {
                leaveBrowserForToolbar();
            } else if (browser.canGoBack()) {
                // documentUrl is cleared so the URL from the history entry, set by onPageStarted,
                // replaces it.
                documentUrl = "";
                browser.goBack(); pointerMode = true; pointer.setVisibility(View.VISIBLE); browser.requestFocus(); refreshProtectionStatus();
            }
            else showHome();
        } else {
            finish();
        }
    }

    /**
     * Accepts only VIEW intents whose data passes SearchInput.requireWebUrl; anything else gives
     * null and is ignored.
     */
    private String intentUrl(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return null;
        try { return SearchInput.requireWebUrl(intent.getData().toString()); }
        catch (IllegalArgumentException invalid) { return null; }
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        final String url = intentUrl(intent);
        if (url != null) {
            // Stored for initializeFilters to open once the browser exists.
            if (filters == null || browser == null) { pendingUrl = url; return; }
            navigate(url);
        }
    }

    /**
     * WebView state is saved only while a page is showing, which matches the condition
     * initializeFilters uses to restore it.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state); state.putBoolean("home", homeVisible);
        if (browser != null && !homeVisible) {
            final Bundle webState = new Bundle();
            browser.saveState(webState);
            state.putBundle("web", webState);
        }
    }

    /**
     * Stops the media poll and pauses the WebView. Cookies are flushed so they survive if the
     * process is killed in the background.
     */
    @Override protected void onPause() {
        portMain.removeCallbacks(mediaPoll);
        if (browser != null) {
            browser.onPause();
            CookieManager.getInstance().flush();
        }
        super.onPause();
    }

    /**
     * Removing the callback before posting ensures only one poll chain runs, even after repeated
     * resumes.
     */
    @Override protected void onResume() { super.onResume(); hideSystemBars(); if (browser != null && !homeVisible) browser.onResume(); portMain.removeCallbacks(mediaPoll); portMain.post(mediaPoll); }
    @Override protected void onStart() { super.onStart(); if (portController != null) portController.start(); }
    @Override protected void onStop() { if (portController != null) portController.stop(); super.onStop(); }
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) hideSystemBars(); }
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); hideSystemBars(); }
    /**
     * destroyed is set first so any main-thread callback still queued bails out. Clearing the
     * handler stops the media poll and pending command retries before the WebView is destroyed.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        filterLoader.shutdownNow();
        portMain.removeCallbacksAndMessages(null);
        if (portController != null) portController.close();
        if (fullscreenView != null) hideFullscreen();
        if (browser != null) { content.removeView(browser); browser.destroy(); browser = null; }
        filters = null;
        super.onDestroy();
    }

    /**
     * Hides the status and navigation bars, using WindowInsetsController on API 30 and above and
     * the immersive-sticky flags below. It is reapplied on resume, focus and configuration
     * changes, since the system can bring the bars back.
     */
    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Every button is focusable in touch mode, so mouse and synthetic touches move focus the same
     * way the D-pad does. The text colour and elevation follow focus so the accent fill stays
     * readable.
     */
    private Button button(String caption, int id, View.OnClickListener listener) {
        final Button button = new Button(this);
        button.setId(id); button.setText(caption); button.setAllCaps(false); button.setTextSize(19); button.setTextColor(text); button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END); button.setGravity(Gravity.CENTER); button.setPadding(dp(8), 0, dp(8), 0); button.setMinWidth(0);
        button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
        button.setFocusable(true); button.setFocusableInTouchMode(true);
        button.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && view.isEnabled()) {
                // Pointer presses move focus to the pressed element before the click fires.
                view.requestFocus();
            }
            return false;
        });
        button.setBackground(buttonBackground());
        button.setOnFocusChangeListener((view, focused) -> { button.setTextColor(focused ? accentText : text); button.setElevation(focused ? dp(5) : 0); });
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * A StateListDrawable uses the first matching state, so the order is focused, pressed,
     * disabled, then the default with a border.
     */
    private StateListDrawable buttonBackground() {
        final StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, rounded(accent, accent, 2));
        drawable.addState(new int[]{android.R.attr.state_pressed}, rounded(accent, accent, 2));
        drawable.addState(new int[]{-android.R.attr.state_enabled}, rounded(panel, panel, 1));
        drawable.addState(new int[]{}, rounded(panel, border, 1));
        return drawable;
    }

    /**
     * All backgrounds share a 12 dp corner radius; the stroke width is given in dp.
     */
    private GradientDrawable rounded(int fill, int stroke, int strokePx) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(12)); drawable.setStroke(dp(strokePx), stroke);
        return drawable;
    }

    private TextView label(String value, float sizeSp, int color) {
        final TextView view = new TextView(this);
        view.setText(value); view.setTextSize(sizeSp); view.setTextColor(color); view.setIncludeFontPadding(false);
        return view;
    }
    /**
     * Row cells get 3 dp of horizontal margin on each side, so neighbouring buttons never touch.
     */
    private LinearLayout.LayoutParams cell(int width, int height) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height); params.leftMargin = dp(3); params.rightMargin = dp(3); return params;
    }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

    /**
     * Limits navigation to URLs that SearchInput accepts, filters subresources, and keeps
     * documentUrl, the status line and the phone state in step with page loading.
     */
    private final class SiteClient extends WebViewClient {
        /**
         * Returning false lets the WebView load the URL itself. A rejected URL is blocked; only a
         * main-frame navigation shows a toast about it.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url = request.getUrl().toString();
            try {
                SearchInput.requireWebUrl(url);
                if (request.isForMainFrame()) documentUrl = url;
                return false;
            } catch (IllegalArgumentException invalid) {
                if (request.isForMainFrame()) toast(say("Этот адрес нельзя открыть в браузере", "This address cannot be opened in the browser"));
                return true;
            }
        }

        /**
         * Main-frame documents are never filtered. A blocked subresource receives an empty,
         * non-cacheable 200 response instead of a network error.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            final FilterEngine engine = filters;
            if (engine == null || request.isForMainFrame()) return null;
            final String url = request.getUrl().toString();
            final String type = FilterEngine.inferResourceType(url, request.getRequestHeaders());
            if (engine.shouldBlock(url, documentUrl, type, false)) {
                blockedRequests.incrementAndGet();
                return new WebResourceResponse("text/plain", "UTF-8", 200, "OK",
                        Collections.singletonMap("Cache-Control", "no-store"),
                        new ByteArrayInputStream(new byte[0]));
            }
            return null;
        }

        /**
         * The about:blank load that showHome starts also arrives here and is ignored. For a real
         * page, the blocked-request counter starts from zero.
         */
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (homeVisible) return;
            documentUrl = url; blockedRequests.set(0); address.setText(url); progress.setVisibility(pageFullscreen ? View.GONE : View.VISIBLE);
            status.setText(say("Загрузка…", "Loading…"));
            playbackStatus = "loading";
            publishPortState();
        }

        /**
         * On the home screen, the finished about:blank load clears history. A finish event whose
         * URL differs from the WebView's current URL is skipped, so a superseded load does not
         * overwrite the address. Cosmetic CSS goes into one style element found by id, so repeated
         * finishes replace its text instead of adding new elements.
         */
        @Override public void onPageFinished(WebView view, String loadedUrl) {
            if (homeVisible) {
                if ("about:blank".equals(loadedUrl)) browser.clearHistory();
                return;
            }
            if (!loadedUrl.equals(view.getUrl())) return;
            progress.setVisibility(pageFullscreen ? View.GONE : View.INVISIBLE);
            documentUrl = loadedUrl; address.setText(loadedUrl);
            final FilterEngine engine = filters;
            if (engine != null) {
                view.evaluateJavascript("(()=>{let s=document.getElementById('mouse-tv-cosmetic');if(!s){" +
                        "s=document.createElement('style');s.id='mouse-tv-cosmetic';" +
                        "(document.head||document.documentElement).appendChild(s)}" +
                        "s.textContent=" + JSONObject.quote(engine.cosmeticCss(loadedUrl)) + ";})()", null);
            }
            refreshProtectionStatus();
            CookieManager.getInstance().flush();
            // An error recorded during this load keeps the error status instead of "opened".
            if (!navigationFailed) playbackStatus = "opened";
            publishPortState();
            // Samples media at once instead of waiting for the next 500 ms poll tick.
            sampleMedia(null);
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of subresources are ignored; only the main document changes the status.
            if (request.isForMainFrame()) {
                progress.setVisibility(View.INVISIBLE);
                status.setText(say("Страница не загрузилась. Проверь интернет или адрес.", "Page could not load. Check the connection or address."));
                navigationFailed = true;
                playbackStatus = "error";
                publishPortState();
            }
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load; nothing is ever accepted past an error.
            handler.cancel();
            status.setText(say("Сертификат сайта не прошёл проверку", "The website certificate could not be verified"));
            navigationFailed = true;
            playbackStatus = "error";
            publishPortState();
        }

        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Replace the crashed renderer's WebView with a fresh one and return to the home screen.
            if (fullscreenView != null) hideFullscreen();
            pointerMode = false;
            final WebView dead = browser;
            // The dead WebView and the Pointer are both removed, so createBrowser, which returns
            // early while browser is set, can build a fresh pair.
            content.removeView(dead);
            dead.destroy();
            browser = null;
            content.removeView(pointer);
            pointer = null;
            documentUrl = "";
            homeVisible = true;
            navigationEpoch += 1L;
            mediaDocument = false;
            mediaDurationMs = 0L;
            mediaPositionMs = 0L;
            playbackStatus = "error";
            setPageFullscreen(false);
            home.setVisibility(View.VISIBLE);
            createBrowser();
            status.setText(say("Страница была закрыта. Открой её снова.", "The page was closed. Open it again."));
            homeSearch.requestFocus();
            publishPortState();
            // Returning true tells the system the app has dealt with the lost renderer, so the app
            // process is not killed.
            return true;
        }
    }

    /**
     * Feeds load progress to the bar, denies every permission request, and places custom
     * fullscreen views in their own layer above the shell.
     */
    private final class SiteChrome extends WebChromeClient {
        @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }
        @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }

        /**
         * A second fullscreen request while one is showing is ended at once through its own
         * callback. Otherwise cursor mode is left, the view is shown on a black layer, and the
         * screen is kept on.
         */
        @Override public void onShowCustomView(View view, CustomViewCallback callback) {
            if (fullscreenView != null) { callback.onCustomViewHidden(); return; }
            closeKeyboard(); closeSettings();
            if (browser.hasPointerCapture()) browser.releasePointerCapture();
            browser.setPointerIcon(PointerIcon.getSystemIcon(MainActivity.this, PointerIcon.TYPE_ARROW));
            pointerMode = false;
            pointer.setVisibility(View.GONE);
            fullscreenView = view;
            fullscreenCallback = callback;
            fullscreenLayer = new FrameLayout(MainActivity.this);
            fullscreenLayer.setId(R.id.fullscreen_video);
            fullscreenLayer.setBackgroundColor(Color.BLACK);
            fullscreenLayer.addView(view, new FrameLayout.LayoutParams(-1, -1));
            root.addView(fullscreenLayer, new FrameLayout.LayoutParams(-1, -1));
            if (remoteCursor != null && remoteCursor.getVisibility() == View.VISIBLE) remoteCursor.bringToFront();
            shell.setVisibility(View.GONE);
            view.setFocusable(true); view.requestFocus();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            hideSystemBars();
            publishPortState();
        }

        @Override public void onHideCustomView() { hideFullscreen(); }
    }

    /**
     * Turns mouse, stylus and touchpad input into positions of the Pointer marker. Relative mouse
     * motion, captured or not, moves the marker, and button presses become synthetic touches at
     * the marker.
     */
    private final class RemoteWebView extends WebView {
        /**
         * Down time of the synthetic touch gesture in progress, or 0 when no button is held.
         */
        private long relativeDownTime;

        RemoteWebView(Context context) {
            super(context);
        }

        // Mouse, stylus and touchpad events move the on-screen pointer to the event position.
        private void followPointer(MotionEvent event) {
            // Only cursor mode with no overlay open follows the device. Any such movement hides
            // the phone cursor.
            if (pointerMode && pointer != null && !keyboardVisible && !settingsVisible &&
                    (event.isFromSource(InputDevice.SOURCE_MOUSE)
                    || event.isFromSource(InputDevice.SOURCE_STYLUS)
                    || event.isFromSource(InputDevice.SOURCE_TOUCHPAD))) {
                if (remoteCursor != null) remoteCursor.setVisibility(View.GONE);
                pointer.absolute(event.getX(), event.getY());
            }
        }

        @Override public boolean onHoverEvent(MotionEvent event) {
            followPointer(event);
            return super.onHoverEvent(event);
        }

        @Override public boolean onGenericMotionEvent(MotionEvent event) {
            // Relative-mouse events that arrive without capture take the same path as captured
            // ones.
            if (event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)) return handleRelativeMotion(event);
            followPointer(event);
            return super.onGenericMotionEvent(event);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            followPointer(event);
            return super.onTouchEvent(event);
        }

        @Override public boolean onCapturedPointerEvent(MotionEvent event) {
            return handleRelativeMotion(event);
        }

        private boolean handleRelativeMotion(MotionEvent event) {
            // Returning false outside cursor mode, or while an overlay is open, hands the event
            // back to normal processing.
            if (!pointerMode || pointer == null || homeVisible || keyboardVisible || settingsVisible) return false;
            if (remoteCursor != null) remoteCursor.setVisibility(View.GONE);
            final int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_HOVER_MOVE || action == MotionEvent.ACTION_MOVE) {
                final int count = event.getHistorySize();
                // Batched history samples are applied oldest first, and the event's own values
                // last, when i equals the history size.
                for (int i = 0; i <= count; i++) {
                    final boolean latest = i == count;
                    float dx = latest ? event.getAxisValue(MotionEvent.AXIS_RELATIVE_X)
                            : event.getHistoricalAxisValue(MotionEvent.AXIS_RELATIVE_X, i);
                    float dy = latest ? event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y)
                            : event.getHistoricalAxisValue(MotionEvent.AXIS_RELATIVE_Y, i);
                    // When both relative axes read zero, the event's X and Y values are used as
                    // the delta instead.
                    if (dx == 0f && dy == 0f) {
                        dx = latest ? event.getX() : event.getHistoricalX(i);
                        dy = latest ? event.getY() : event.getHistoricalY(i);
                    }
                    pointer.relative(dx, dy);
                    // While the button is held, every movement step extends the synthetic drag at
                    // the new marker position.
                    if (relativeDownTime != 0L) relativeTouch(MotionEvent.ACTION_MOVE);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_SCROLL) {
                // Each wheel unit scrolls 60 dp. The sign is flipped so a positive vertical axis
                // scrolls the page up.
                scrollBy(
                        Math.round(-event.getAxisValue(MotionEvent.AXIS_HSCROLL) * dp(60)),
                        Math.round(-event.getAxisValue(MotionEvent.AXIS_VSCROLL) * dp(60)));
                return true;
            }
            final boolean primary = event.getActionButton() == MotionEvent.BUTTON_PRIMARY
                    || (event.getButtonState() & MotionEvent.BUTTON_PRIMARY) != 0;
            if ((action == MotionEvent.ACTION_BUTTON_PRESS && primary) || action == MotionEvent.ACTION_DOWN) {
                // Only one down is sent per press, even when both a button-press and a down event
                // arrive.
                if (relativeDownTime == 0L) {
                    relativeDownTime = SystemClock.uptimeMillis();
                    relativeTouch(MotionEvent.ACTION_DOWN);
                }
                return true;
            }
            if ((action == MotionEvent.ACTION_BUTTON_RELEASE && event.getActionButton() == MotionEvent.BUTTON_PRIMARY)
                    || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (relativeDownTime != 0L) {
                    relativeTouch(action == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP);
                    relativeDownTime = 0L;
                }
                return true;
            }
            return false;
        }

        private void relativeTouch(int action) {
            // The synthetic touch goes straight to WebView's own touch handling through super,
            // skipping followPointer, at the marker's coordinates.
            final MotionEvent touch = MotionEvent.obtain(relativeDownTime, SystemClock.uptimeMillis(), action,
                    pointer.x, pointer.y, 0);
            super.onTouchEvent(touch);
            touch.recycle();
        }

        @Override public void onPointerCaptureChange(boolean hasCapture) {
            super.onPointerCaptureChange(hasCapture);
            // Losing capture in the middle of a press cancels the gesture, so the page is not left
            // with a touch that never ends.
            if (!hasCapture && relativeDownTime != 0L) {
                relativeTouch(MotionEvent.ACTION_CANCEL);
                relativeDownTime = 0L;
            }
        }
    }

    /**
     * Arrow cursor moved by the phone. It covers the whole root, and its clicks and scrolls go
     * through root, so they reach whichever layer lies under it, including the keyboard and
     * settings.
     */
    private final class RemoteCursor extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float x;
        private float y;

        RemoteCursor(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void center() {
            x = getWidth() / 2f;
            y = getHeight() / 2f;
            invalidate();
        }

        /**
         * Keeps the cursor at the same relative spot when the size changes. For example, a width
         * going from 1920 to 1280 moves x from 960 to 640. On the first layout it centres instead.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            if (oldWidth > 0 && oldHeight > 0) {
                x = Math.max(1f, Math.min(Math.max(1, width - 2), x * width / oldWidth));
                y = Math.max(1f, Math.min(Math.max(1, height - 2), y * height / oldHeight));
                invalidate();
            } else {
                center();
            }
        }

        /**
         * Showing the phone cursor hides the D-pad marker, so only one pointer is visible.
         */
        void show() {
            setVisibility(VISIBLE);
            bringToFront();
            if (pointer != null) pointer.setVisibility(GONE);
        }

        /**
         * For example, dx 100 on a 1920 px wide view moves 192 px. The result is clamped one pixel
         * inside each edge.
         */
        void move(int dx, int dy) {
            // Phone deltas are in thousandths of this view's width and height.
            x = Math.max(1f, Math.min(Math.max(1, getWidth() - 2), x + dx * getWidth() / 1000f));
            y = Math.max(1f, Math.min(Math.max(1, getHeight() - 2), y + dy * getHeight() / 1000f));
            invalidate();
        }

        /**
         * A 40 ms tap at the cursor, marked as touchscreen input. The D-pad marker is hidden
         * afterwards even if dispatch throws.
         */
        void click() {
            final long now = SystemClock.uptimeMillis();
            final MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            final MotionEvent up = MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0);
            down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            try {
                root.dispatchTouchEvent(down);
                root.dispatchTouchEvent(up);
            } finally {
                down.recycle();
                up.recycle();
                if (pointer != null) pointer.setVisibility(GONE);
            }
        }

        /**
         * A one-pointer mouse wheel event at the cursor. dy is negated, so a positive phone delta
         * scrolls the page down.
         */
        void scroll(int dx, int dy) {
            final long now = SystemClock.uptimeMillis();
            final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[1];
            properties[0] = new MotionEvent.PointerProperties();
            properties[0].id = 0;
            properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
            final MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[1];
            coordinates[0] = new MotionEvent.PointerCoords();
            coordinates[0].x = x;
            coordinates[0].y = y;
            coordinates[0].setAxisValue(MotionEvent.AXIS_HSCROLL, dx);
            coordinates[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -dy);
            final MotionEvent wheel = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                    properties, coordinates, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
            try {
                root.dispatchGenericMotionEvent(wheel);
            } finally {
                wheel.recycle();
                show();
            }
        }

        /**
         * The arrow's tip is at (x, y). The dark stroke is drawn first and the white fill over it,
         * leaving a dark outline.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final Path arrow = new Path();
            arrow.moveTo(x, y);
            arrow.lineTo(x + dp(4), y + dp(22));
            arrow.lineTo(x + dp(9), y + dp(16));
            arrow.lineTo(x + dp(15), y + dp(25));
            arrow.lineTo(x + dp(20), y + dp(22));
            arrow.lineTo(x + dp(14), y + dp(13));
            arrow.lineTo(x + dp(22), y + dp(12));
            arrow.close();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xDD17151D);
            canvas.drawPath(arrow, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawPath(arrow, paint);
        }
    }

    /**
     * Cursor marker for cursor mode. Its coordinates are in the WebView's space, since it fills
     * the same content frame. It turns arrows, mouse motion and OK into touches dispatched to the
     * browser.
     */
    private final class Pointer extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float x;
        private float y;
        /**
         * False until the browser has had a non-zero size, which lets the first move, click or
         * relative motion centre the marker late.
         */
        private boolean positioned;
        Pointer(Context context) { super(context); setClickable(false); setFocusable(false); }

        private int viewportWidth() {
            return browser == null ? 0 : browser.getWidth();
        }

        private int viewportHeight() {
            return browser == null ? 0 : browser.getHeight();
        }

        /**
         * With a zero-sized browser the position stays unset, and later input tries again through
         * ensurePosition.
         */
        void center() {
            final int width = viewportWidth();
            final int height = viewportHeight();
            positioned = width > 0 && height > 0;
            if (positioned) {
                x = width / 2f;
                y = height / 2f;
                invalidate();
            }
        }

        private boolean ensurePosition() {
            if (!positioned) center();
            return positioned;
        }

        /**
         * Absolute positions are clamped to the browser's bounds, and events that arrive before
         * layout are ignored.
         */
        void absolute(float eventX, float eventY) {
            final int width = viewportWidth();
            final int height = viewportHeight();
            if (width <= 0 || height <= 0) return;
            // The overlay covers the same area as the WebView, so event coordinates are used directly.
            x = Math.max(0f, Math.min(width, eventX));
            y = Math.max(0f, Math.min(height, eventY));
            positioned = true;
            setVisibility(View.VISIBLE);
            invalidate();
        }

        void relative(float dx, float dy) {
            if (!ensurePosition()) return;
            absolute(x + dx, y + dy);
        }

        /**
         * The step grows with auto-repeat: 10 dp for the first five events, 18 dp up to repeat 12,
         * then 30 dp. At the top or bottom 24 dp band, Up and Down scroll the page by 70 or 120 dp
         * instead of moving. The final position is kept 8 dp from the sides and inside the
         * vertical band.
         */
        void move(int key, int repeat) {
            if (!ensurePosition()) return;
            final float step = dp(repeat > 12 ? 30 : repeat > 4 ? 18 : 10);
            final float scrollStep = dp(repeat > 4 ? 120 : 70);
            final float edge = dp(24);
            final float bottom = viewportHeight() - edge;
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) x -= step;
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT) x += step;
            if (key == KeyEvent.KEYCODE_DPAD_UP) {
                if (y <= edge + 1f) browser.scrollBy(0, (int) -scrollStep);
                else y -= step;
            }
            if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (y >= bottom - 1f) browser.scrollBy(0, (int) scrollStep);
                else y += step;
            }
            x = Math.max(dp(8), Math.min(viewportWidth() - dp(8), x));
            y = Math.max(edge, Math.min(bottom, y));
            setVisibility(View.VISIBLE); invalidate();
        }

        /**
         * A 40 ms tap sent straight to the browser at the marker. Focus is put back on the browser
         * so cursor-mode key handling continues.
         */
        void click() {
            if (!ensurePosition()) return;
            final long now = SystemClock.uptimeMillis();
            final MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            final MotionEvent up = MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0);
            browser.dispatchTouchEvent(down);
            browser.dispatchTouchEvent(up);
            down.recycle(); up.recycle(); browser.requestFocus();
        }

        /**
         * Three concentric filled circles, drawn largest first so each smaller one paints over the
         * last, with a white dot in the middle.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final float radius = dp(9);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x35FF493E);
            canvas.drawCircle(x, y, radius + dp(7), paint);
            paint.setColor(0x75FF493E);
            canvas.drawCircle(x, y, radius + dp(2), paint);
            paint.setColor(0xFFFF493E);
            canvas.drawCircle(x, y, dp(5), paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, dp(2), paint);
        }
    }

    /**
     * Draws the 19-by-17 grid, filling each '1' cell as a square in the current text colour, so
     * theme changes recolour it when invalidated.
     */
    private final class MouseMark extends View {
        private final Paint paint = new Paint();
        private final String[] pixels = new String[]{
                "0011100000000011100",
                "0111110000000111110",
                "1111111000001111111",
                "1111111000001111111",
                "1111111000001111111",
                "0111110000000111110",
                "0011100000000011100",
                "0000100110110010000",
                "0010100110110010100",
                "0001100000000011000",
                "1010110000000110101",
                "0001010000000101000",
                "0010001000001100100",
                "0100001000011000010",
                "0000011100110000000",
                "0000011111100000000",
                "0000011100000000000"
        };

        MouseMark(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            paint.setColor(text);
            // The square size is the largest that fits both directions. For example, an 84 by 75
            // px view gives min(4.42, 4.41), so 4.41 px, and the drawing is centred with the spare
            // space.
            final float size = Math.min(getWidth() / 19f, getHeight() / 17f);
            final float left = (getWidth() - size * 19f) / 2f;
            final float top = (getHeight() - size * 17f) / 2f;
            for (int y = 0; y < 17; y++) {
                for (int x = 0; x < 19; x++) {
                    if (pixels[y].charAt(x) == '1') {
                        canvas.drawRect(left + x * size, top + y * size,
                                left + (x + 1) * size, top + (y + 1) * size, paint);
                    }
                }
            }
        }
    }

    /**
     * Null until onCreate has built the shell, which is why callers check it.
     */
    private TvPortController portController;
    /**
     * destroyed is set at the start of onDestroy and read by every delayed callback. portMain runs
     * command retries, delayed media checks and the media poll on the main thread.
     */
    private boolean destroyed; private final Handler portMain = new Handler(Looper.getMainLooper());
    private RemoteCursor remoteCursor;
    /**
     * Pointer commands from the phone are accepted only while this is true.
     */
    private boolean remoteConnected;
    // Media document state is mutated only from the main thread. navigationEpoch
    // prevents a delayed result from an old page changing the state of a new page.
    private String playbackStatus = "idle"; private String mediaTitle = ""; private long mediaPositionMs; private long mediaDurationMs; private boolean pageFullscreen; private boolean mediaDocument; private boolean navigationFailed; private long navigationEpoch; private boolean mediaPollInFlight;
    /**
     * Wire.json text of the last published snapshot, used by publishPortState to skip duplicates.
     */
    private View fullscreenView; private WebChromeClient.CustomViewCallback fullscreenCallback; private FrameLayout fullscreenLayer; private String lastPortState = "";
    /**
     * Samples media every 500 ms and publishes any change. onResume starts it, onPause removes it,
     * and it stops rescheduling once destroyed.
     */
    private final Runnable mediaPoll = new Runnable() { @Override public void run() {
            sampleMedia(null);
            if (!destroyed) portMain.postDelayed(this, 500L);
    } };
}

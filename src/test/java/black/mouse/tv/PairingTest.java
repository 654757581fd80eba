package black.mouse.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import black.mouse.tvlink.TvClient;
import black.mouse.tvlink.TvEndpoint;
import black.mouse.tvlink.Wire;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/** Jobs 9 and 10: a phone (TvClient) pairs with and controls the TV app. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final ExecutorService phone = Executors.newCachedThreadPool();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void startTv() throws Exception {
        controller = Screens.start(Screens.launcher());
        activity = controller.get();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(System.getenv("MOUSE_TV_TEST_ADDRESS")), 24));
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), link);
    }

    @After public void stopTv() {
        controller.pause().stop().destroy();
        phone.shutdownNow();
    }

    private <T> T onPhone(Callable<T> call) throws Exception {
        Future<T> result = phone.submit(call);
        Screens.awaitMain(result::isDone);
        return result.get();
    }

    private static Dialog dialogWith(int id) {
        Screens.awaitMain(() -> find(id) != null);
        return find(id);
    }

    private static Dialog find(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) return dialogs.get(i);
        }
        return null;
    }

    private static void press(int id) {
        dialogWith(id).findViewById(id).performClick();
    }

    private TvEndpoint showCode() {
        Dialog open = find(R.id.tv_pair_uri);
        if (open != null) {
            open.dismiss();
            Screens.idle();
        }
        return openCode();
    }

    private TvEndpoint openCode() {
        activity.findViewById(R.id.home_connect).performClick();
        return TvEndpoint.parseQr(Screens.text(dialogWith(R.id.tv_pair_uri).getWindow().getDecorView(), R.id.tv_pair_uri));
    }

    private TvClient pair(TvEndpoint code) throws Exception {
        Future<TvClient> connecting = phone.submit(() -> TvClient.connect(code, "Anna's phone", null));
        press(R.id.tv_pair_approve);
        Screens.awaitMain(connecting::isDone);
        return connecting.get();
    }

    @Test public void phonePairsAndControlsTheTv() throws Exception {
        showCode();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        TvEndpoint code = openCode(); // reopened while the first code is still shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // past the first code's expiry
        View status = dialogWith(R.id.tv_pair_status).findViewById(R.id.tv_pair_status);
        TvClient client = pair(code);
        assertTrue(client.isConnected());
        Screens.awaitMain(() -> Screens.text(status, R.id.tv_pair_status).equals("Connected: Anna's phone"));

        Map<String, Object> opened = onPhone(() -> client.command("c1", "openUrl",
                Wire.obj("url", "https://example.com/a", "fullscreen", false)));
        assertEquals("accepted", opened.get("status"));
        assertEquals("page", Wire.object(opened.get("state")).get("view"));
        WebView browser = activity.findViewById(R.id.web_content);
        assertEquals("https://example.com/a", shadowOf(browser).getLastLoadedUrl());

        Map<String, Object> home = onPhone(() -> client.command("c2", "key", Wire.obj("key", "home")));
        assertEquals("home", Wire.object(home.get("state")).get("view"));
        assertTrue(activity.findViewById(R.id.home_search).isShown());
        client.close();
    }

    @Test public void rejectedForgottenAndRememberedPhones() throws Exception {
        TvEndpoint rejected = showCode();
        Future<TvClient> refused = phone.submit(() -> TvClient.connect(rejected, "Anna's phone", null));
        press(R.id.tv_pair_reject);
        Screens.awaitMain(refused::isDone);
        ExecutionException failure = assertThrows(ExecutionException.class, refused::get);
        assertEquals("pairing-rejected", failure.getCause().getMessage());

        TvEndpoint code = showCode();
        pair(code).close();
        TvClient again = onPhone(() -> TvClient.connect(code, "Anna's phone", null));
        assertTrue(again.isConnected());
        again.close();

        showCode();
        press(R.id.tv_pair_forget);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertThrows(ExecutionException.class, () -> onPhone(() -> TvClient.connect(code, "Anna's phone", null)));
    }

    @Test public void approvalShownAfterAnEndedOneStillCloses() throws Exception {
        TvEndpoint first = showCode();
        phone.submit(() -> TvClient.connect(first, "Anna's phone", null));
        dialogWith(R.id.tv_pair_approve);
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        TvEndpoint second = openCode(); // a new code ends Anna's request; its end waits in the queue
        int queued = queue.internalGetSize();
        phone.submit(() -> TvClient.connect(second, "Ben's phone", null));
        long deadline = System.currentTimeMillis() + 15_000;
        while (queue.internalGetSize() == queued) { // Ben's request is queued behind the end
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        Screens.idle();
        dialogWith(R.id.tv_pair_approve); // Ben's request, shown once Anna's has closed
        openCode(); // ends Ben's request too
        Screens.idle();
        assertNull(find(R.id.tv_pair_approve));
    }
}

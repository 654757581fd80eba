/*
 * Runs a local TV receiver (TvServer), advertises it over DNS-SD, and gives the TV's own remote
 * the dialogs for pairing a phone, approving it and forgetting paired devices. start() creates the
 * server and registers the service. show() builds the pairing dialog with a QR code of the
 * receiver endpoint. stop() tears down dialogs, the registration and the server, then tells the
 * Host the remote is disconnected. Server listener callbacks are posted to the main looper and
 * checked against a generation counter, which start() and stop() both bump, so callbacks from a
 * stopped server are dropped or rejected. close() sets a permanent flag that blocks any later
 * start() or show().
 */
package black.mouse.tv.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import black.mouse.tv.R;
import black.mouse.tvlink.TvEndpoint;
import black.mouse.tvlink.TvServer;
import black.mouse.tvlink.Wire;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.net.Inet4Address;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Owns the local TV pairing and trust UI. */
public final class TvPortController implements AutoCloseable {
    /**
     * The app side of the controller: state() supplies the snapshot published to remotes and
     * attached to error replies, command() runs a remote request with its permission check and
     * reply callback, and controlConnection() is told when a remote connects or disconnects.
     */
    public interface Host {
        Map<String, Object> state();
        void command(Map<String, Object> request, BooleanSupplier allowed, Consumer<Map<String, Object>> reply);
        void controlConnection(boolean connected);
    }

    private final Activity activity;
    private final Host host;
    private final TvPairStore store;
    private final NsdManager nsd;
    /**
     * Every TvServer listener callback hops through this handler before touching dialogs or
     * fields, so that work runs on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The language is chosen once, from the first configured locale, and say() uses it to pick
     * between the two strings.
     */
    private final boolean russian;
    private TvServer server;
    private NsdManager.RegistrationListener registration;
    private AlertDialog pairingDialog;
    private AlertDialog approvalDialog;
    /**
     * The approval whose dialog is on screen, so that onApprovalEnded dismisses only the matching
     * dialog.
     */
    private TvServer.Approval currentApproval;
    private AlertDialog forgetDialog;
    /**
     * The pending five-minute expiry timer for the shown code; releaseCode() and stop() remove it.
     */
    private Runnable expiry;
    private TextView connectionStatus;
    /**
     * The last status text. Empty means there is none, and show() then displays the pairing
     * instructions instead; stop() resets it.
     */
    private String connection = "";
    /**
     * The pairId approved in this TV's approval dialog; when that pair connects, the pairing and
     * approval dialogs close and this is cleared.
     */
    private String locallyApprovedPairId;
    /**
     * visible is true between start() and stop(); closed is set only by close() and never cleared.
     */
    private boolean visible;
    private boolean closed;
    /**
     * Each server's listener captures the value this has when that server is created. Any later
     * start() or stop() changes it, so stale callbacks fail the comparison.
     */
    private long generation;

    public TvPortController(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        this.russian = activity.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ru");
        this.store = new TvPairStore(activity);
        this.nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
    }

    private String say(String ru, String en) { return russian ? ru : en; }

    /**
     * Converts dp to pixels with rounding; at a density of 2.0, dp(20) gives 40.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    public void start() {
        // Only one server exists at a time, and none after close().
        if (closed || server != null) return;
        visible = true;
        // Pre-increment, so the captured value is new: going from 0 to 1 captures 1, and a later
        // stop() makes it 2, so queued callbacks from this server no longer match.
        final long receiverGeneration = ++generation;
        try {
            server = new TvServer(store.deviceId(), "Mouse TV", store, new TvServer.Listener() {
                @Override public void onApproval(TvServer.Approval approval) {
                    main.post(() -> {
                        // An approval that arrives after stop() is rejected rather than left
                        // pending.
                        if (generation == receiverGeneration) showApproval(approval);
                        else approval.reject();
                    });
                }
                @Override public void onApprovalEnded(TvServer.Approval approval) {
                    main.post(() -> {
                        if (currentApproval != approval || approvalDialog == null) return;
                        approvalDialog.dismiss();
                        approvalDialog = null;
                        currentApproval = null;
                    });
                }
                @Override public void onConnection(String pairId, String name, boolean connected) {
                    main.post(() -> {
                        // Connection events are ignored after stop() or when they come from a
                        // replaced server.
                        if (!visible || generation != receiverGeneration) return;
                        connection = connected
                                ? say("Подключено: ", "Connected: ") + name
                                : say("Пульт отключён. Просмотр продолжается.", "Remote disconnected. Playback continues.");
                        if (connectionStatus != null) connectionStatus.setText(connection);
                        // Only the first connection of the remote approved on this TV closes the
                        // dialogs; the pairing dialog stays open while the forget dialog is
                        // showing.
                        if (connected && pairId.equals(locallyApprovedPairId)) {
                            locallyApprovedPairId = null;
                            if (forgetDialog == null || !forgetDialog.isShowing()) dismissPairing();
                            if (approvalDialog != null) {
                                approvalDialog.dismiss(); approvalDialog = null;
                            }
                        }
                        // The host is informed of every connection change, whether or not the
                        // pairId matched.
                        host.controlConnection(connected);
                    });
                }
                @Override public void onCommand(Map<String, Object> request, BooleanSupplier allowed, Consumer<Map<String, Object>> reply) {
                    main.post(() -> {
                        // The allowed check is repeated on the main thread because the connection
                        // may end between receipt and this run; each refusal carries the current
                        // state.
                        if (!visible || closed || generation != receiverGeneration || !allowed.getAsBoolean()) {
                            reply.accept(Wire.obj("status", "error", "code", "controller-disconnected", "state", host.state()));
                            return;
                        }
                        // While the pairing, approval or forget dialog is showing, remote commands
                        // are refused, so a remote cannot act during a local confirmation.
                        if (localTrustDialogVisible()) {
                            reply.accept(Wire.obj("status", "error", "code", "local-approval-pending", "state", host.state()));
                            return;
                        }
                        host.command(request, allowed, reply);
                    });
                }
                // The overload that takes only a label has no effect here.
                @Override public void onConnection(String label, boolean connected) {}
            });
            // The initial state is published before advertising, so a remote that connects first
            // sees it.
            server.publishState(host.state());
            register();
        } catch (Exception ignored) {
            // Any failure leaves no server; the message kept in connection is shown by the next
            // show().
            server = null;
            connection = say("Приёмник ТВ недоступен. Открой Mouse TV снова.",
                    "TV receiver unavailable. Open Mouse TV again.");
        }
    }

    /**
     * Advertises the receiver as a _mousetv._tcp service on the server's port, with TXT attributes
     * v, id and name. If registration throws, registration stays null, so stop() skips
     * unregistering.
     */
    private void register() {
        if (nsd == null || server == null) return;
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("Mouse TV");
        info.setServiceType("_mousetv._tcp.");
        info.setPort(server.port());
        info.setAttribute("v", "1");
        info.setAttribute("id", server.deviceId());
        info.setAttribute("name", "Mouse TV");
        registration = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo serviceInfo) {}
            @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
            @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) {}
            @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
        };
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
        } catch (RuntimeException ignored) {
            registration = null;
        }
    }

    /**
     * State updates are dropped while no server is running.
     */
    public void publishState(Map<String, Object> state) {
        if (server != null) server.publishState(state);
    }

    /**
     * Returns unless started and not closed. It closes any current pairing dialog and cancels its
     * code first, so only one pairing code is live at a time.
     */
    public void show() {
        if (!visible || closed) return;
        dismissPairing();
        releaseCode();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(20), dp(12), dp(20), dp(12));

        connectionStatus = new TextView(activity);
        connectionStatus.setId(R.id.tv_pair_status);
        connectionStatus.setText(connection.isEmpty()
                ? say("В Mouse на телефоне открой «Телевизор», отсканируй QR и подтверди подключение здесь.",
                "Open TV in Mouse on your phone, scan the QR, then approve here.")
                : connection);
        connectionStatus.setTextSize(18);
        connectionStatus.setPadding(0, 0, 0, dp(10));
        content.addView(connectionStatus);

        // Without a private IPv4 address or a server, no QR is made and the network message is
        // shown instead.
        String address = localAddress();
        if (server != null && address != null) {
            try {
                // The endpoint's toQr() text is rendered as the QR image and also shown as
                // selectable text.
                TvServer.Pairing pairing = server.createPairing(address);
                ImageView qr = new ImageView(activity);
                qr.setId(R.id.tv_pair_qr);
                qr.setContentDescription(say("QR подключения к Mouse TV", "Mouse TV pairing QR"));
                qr.setImageBitmap(qr(pairing.endpoint.toQr()));
                content.addView(qr, new LinearLayout.LayoutParams(dp(230), dp(230)));
                TextView uri = new TextView(activity);
                uri.setId(R.id.tv_pair_uri);
                uri.setText(pairing.endpoint.toQr());
                uri.setTextSize(11);
                uri.setTextIsSelectable(true);
                uri.setPadding(0, dp(6), 0, dp(4));
                content.addView(uri, new LinearLayout.LayoutParams(dp(540), ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView hint = new TextView(activity);
                hint.setText(say("QR действует 5 минут. Код содержит ключ доступа — не публикуй его.",
                        "QR expires in 5 minutes. The code contains an access key; keep it private."));
                hint.setTextSize(14);
                content.addView(hint);
                // After 300,000 ms this cancels the pairing window and blanks the QR, but only if
                // the dialog is still showing; closing the dialog earlier removes the timer
                // through releaseCode().
                expiry = () -> {
                    if (pairingDialog != null && pairingDialog.isShowing()) {
                        server.cancelPairing();
                        uri.setText(say("Код истёк. Закрой и снова открой подключение.",
                                "Code expired. Close and reopen pairing."));
                        qr.setImageDrawable(null);
                    }
                };
                main.postDelayed(expiry, 5 * 60 * 1000L);
            } catch (Exception ignored) {
                connectionStatus.setText(say("Не удалось создать QR. Повтори подключение.",
                        "Could not create QR. Try pairing again."));
            }
        } else {
            connectionStatus.setText(say("Подключи ТВ к домашней сети и снова открой этот экран.",
                    "Connect the TV to your local network and reopen this screen."));
        }

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER);
        Button disconnect = new Button(activity);
        disconnect.setId(R.id.tv_pair_disconnect);
        disconnect.setText(say("Отключить пульт", "Disconnect remote"));
        // Has no effect when no server is running.
        disconnect.setOnClickListener(v -> { if (server != null) server.disconnect(); });
        actions.addView(disconnect);
        Button forget = new Button(activity);
        forget.setId(R.id.tv_pair_forget);
        forget.setText(say("Забыть устройства", "Forget devices"));
        // Replaces any open forget dialog. Confirming revokes every pairing through the server, or
        // clears the store directly when no server is running. Cancel gets focus so that a stray
        // press on the TV remote does not forget devices.
        forget.setOnClickListener(v -> {
            if (forgetDialog != null) forgetDialog.dismiss();
            forgetDialog = new AlertDialog.Builder(activity)
                    .setTitle(say("Забыть все пульты?", "Forget all remotes?"))
                    .setMessage(say("Просмотр продолжится. Для управления понадобится новый QR.",
                            "Playback continues. A new QR will be needed to control this TV."))
                    .setPositiveButton(say("Забыть", "Forget"), (dialog, which) -> {
                        try {
                            if (server != null) server.revokeAll(); else store.clear();
                            if (connectionStatus != null) connectionStatus.setText(say("Устройства забыты", "Devices forgotten"));
                        } catch (Exception ignored) {
                            if (connectionStatus != null) connectionStatus.setText(say("Не удалось удалить подключение", "Could not remove pairing"));
                        }
                    })
                    .setNegativeButton(say("Отмена", "Cancel"), null)
                    .create();
            // Clearing the field on dismiss keeps localTrustDialogVisible() from counting a closed
            // dialog.
            forgetDialog.setOnDismissListener(dismissed -> forgetDialog = null);
            forgetDialog.show();
            forgetDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
        });
        actions.addView(forget);
        content.addView(actions);

        pairingDialog = new AlertDialog.Builder(activity)
                .setTitle(say("Подключить телефон", "Connect phone"))
                .setView(content)
                .setNegativeButton(say("Закрыть", "Close"), null)
                .create();
        // Closing the current dialog ends its code and drops the status view, so later connection
        // events update no detached view.
        pairingDialog.setOnDismissListener(dialog -> {
            if (dialog != pairingDialog) return; // replaced by show(), which released this dialog's code
            releaseCode();
            pairingDialog = null;
            connectionStatus = null;
        });
        pairingDialog.show();
    }

    /** Ends the shown pairing code: its expiry timer and the receiver's pairing window. */
    private void releaseCode() {
        if (expiry != null) {main.removeCallbacks(expiry); expiry = null;}
        if (server != null) server.cancelPairing();
    }

    private void showApproval(TvServer.Approval approval) {
        // Approvals are accepted only while the pairing dialog exists, meaning the user is on the
        // pairing screen; otherwise the request is rejected at once.
        if (!visible || closed || server == null || pairingDialog == null) {
            approval.reject();
            return;
        }
        if (approvalDialog != null) approvalDialog.dismiss();
        currentApproval = approval;
        approvalDialog = new AlertDialog.Builder(activity)
                .setTitle(say("Разрешить управление Mouse TV?", "Allow Mouse TV control?"))
                .setMessage(approval.label + "\n\n" + say(
                        "Устройство сможет открывать ссылки и управлять Mouse TV. Подтверди кнопкой на пульте телевизора.",
                        "This device can open links and control Mouse TV. Confirm with the TV's local remote."))
                .setPositiveButton(say("Разрешить", "Allow"), (dialog, which) -> {
                    // The pairId is stored before approve() so that the connection callback it
                    // triggers can match it.
                    locallyApprovedPairId = approval.pairId;
                    approval.approve();
                })
                .setNegativeButton(say("Отклонить", "Reject"), (dialog, which) -> approval.reject())
                .create();
        // Backing out of the dialog rejects the request; a plain dismiss does not call this
        // listener.
        approvalDialog.setOnCancelListener(dialog -> approval.reject());
        approvalDialog.setOnDismissListener(dialog -> {
            if (dialog == approvalDialog) approvalDialog = null; // a newer request's dialog stays
            if (currentApproval == approval) currentApproval = null;
        });
        approvalDialog.show();
        // The dialog buttons exist only after show(), so their ids are set here. Reject takes
        // focus by default.
        Button approve = approvalDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        approve.setId(R.id.tv_pair_approve);
        Button reject = approvalDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        reject.setId(R.id.tv_pair_reject);
        reject.requestFocus();
    }

    /**
     * Encodes a 460×460 QR with a two-module margin. Each pixel is opaque black or white, stored
     * row by row at index y*size+x; for example, x=3, y=2 lands at 923.
     */
    private Bitmap qr(String text) throws Exception {
        int size = 460;
        BitMatrix matrix = new MultiFormatWriter().encode(
                text,
                BarcodeFormat.QR_CODE,
                size,
                size,
                Collections.singletonMap(EncodeHintType.MARGIN, 2));
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns the first IPv4 link address of the active network that TvEndpoint.privateIPv4
     * accepts. It returns null when there is no link data, no address matches, or the lookup
     * throws.
     */
    private String localAddress() {
        try {
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
            if (properties == null) return null;
            for (LinkAddress address : properties.getLinkAddresses())
                if (address.getAddress() instanceof Inet4Address && TvEndpoint.privateIPv4(address.getAddress().getHostAddress()))
                    return address.getAddress().getHostAddress();
        } catch (RuntimeException ignored) {}
        return null;
    }

    /**
     * True while any of the three local trust dialogs is showing; onCommand uses this to hold off
     * remote commands.
     */
    private boolean localTrustDialogVisible() {
        return approvalDialog != null && approvalDialog.isShowing()
                || forgetDialog != null && forgetDialog.isShowing()
                || pairingDialog != null && pairingDialog.isShowing();
    }

    /**
     * The forget dialog is closed and cleared directly; dismissing the pairing dialog lets its own
     * listener release the code and clear the fields.
     */
    private void dismissPairing() {
        if (forgetDialog != null) {forgetDialog.dismiss(); forgetDialog = null;}
        if (pairingDialog != null) pairingDialog.dismiss();
    }

    /**
     * Hiding and bumping the generation come first, so callbacks already queued from the old
     * server are dropped. The server field is cleared before close(), so nothing reaches a closing
     * server. The host always ends up told that the remote is disconnected.
     */
    public void stop() {
        visible = false;
        generation++;
        dismissPairing();
        if (approvalDialog != null) {
            // Cancelling rejects the pending approval through its cancel listener.
            approvalDialog.cancel();
            approvalDialog = null;
        }
        currentApproval = null;
        locallyApprovedPairId = null;
        // The timer is also removed here directly, not left to the pairing dialog's dismiss
        // listener.
        if (expiry != null) {main.removeCallbacks(expiry); expiry = null;}
        if (registration != null && nsd != null) {
            try { nsd.unregisterService(registration); } catch (RuntimeException ignored) {}
        }
        registration = null;
        TvServer oldServer = server;
        server = null;
        if (oldServer != null) oldServer.close();
        connection = "";
        host.controlConnection(false);
    }

    /**
     * Sets the permanent flag before stopping, so no later start() or show() can reopen the
     * receiver.
     */
    @Override public void close() {
        closed = true;
        stop();
    }
}

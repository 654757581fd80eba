/*
 * Runs a TCP receiver on an ephemeral port and serves each connection as a Session on a small
 * worker pool. A session reads a plaintext hello, takes the pairing key from the PairStore, or
 * else from the open pairing window, and builds a SecureChannel from both nonces. It then requires
 * an encrypted auth frame. A new pairing waits for the listener to approve or reject the Approval
 * before the key is saved. Once ready, the session replaces the previous active controller, sends
 * device, capabilities and state, and answers encrypted commands through the Listener. The
 * pending, candidate, active and announced fields are changed under the TvServer monitor, so that
 * at most one pairing attempt and one active controller exist at a time. An unknown pairId can
 * only connect after createPairing has opened a window for it.
 */
package black.mouse.tvlink;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Receiver that serves one active controller session at a time. */
public final class TvServer implements AutoCloseable {

    /**
     * key returns null for an unknown pairId, which sends the session into the pairing path;
     * stored keys must decode to exactly 32 bytes.
     */
    public interface PairStore {
        String key(String pairId) throws Exception;

        void save(String pairId, String key, String label) throws Exception;

        void remove(String pairId) throws Exception;

        void clear() throws Exception;
    }

    /**
     * Callbacks run on session threads; onConnection is called while the TvServer monitor is held.
     */
    public interface Listener {
        void onApproval(Approval approval);

        /**
         * current turns false once the session ends, loses active status or the reply is settled.
         * Only the first reply counts, and replies after the 9-second limit are dropped.
         */
        void onCommand(Map<String, Object> command, BooleanSupplier current,
                       Consumer<Map<String, Object>> reply);

        void onConnection(String label, boolean connected);

        default void onConnection(String pairId, String label, boolean connected) {
            onConnection(label, connected);
        }

        /** Called when a session that asked for approval closes. */
        default void onApprovalEnded(Approval approval) {
        }
    }

    /**
     * The endpoint carries the one-time pairId and key, so toString keeps them out of logs.
     */
    public static final class Pairing {
        public final TvEndpoint endpoint;
        public final long expiresAtMillis;

        private Pairing(TvEndpoint endpoint, long expiresAtMillis) {
            this.endpoint = endpoint;
            this.expiresAtMillis = expiresAtMillis;
        }

        @Override
        public String toString() {
            return "Mouse TV pairing (secret hidden)";
        }
    }

    /**
     * Only the first of approve or reject takes effect; closing the session rejects it, so a late
     * approve changes nothing.
     */
    public static final class Approval {
        public final String pairId;
        public final String label;
        private final CompletableFuture<Boolean> decision = new CompletableFuture<>();

        private Approval(String pairId, String label) {
            this.pairId = pairId;
            this.label = label;
        }

        public void approve() { decision.complete(true); }

        public void reject() { decision.complete(false); }
    }

    private final ServerSocket server = new ServerSocket();
    /**
     * Four threads and four queued slots: further concurrent connections are rejected and closed
     * in listen.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            4, 4, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(4),
            runnable -> { Thread t = new Thread(runnable, "mouse-tv-peer"); t.setDaemon(true); return t; });
    /**
     * A concurrent set, because sessions remove themselves while other threads iterate it.
     */
    private final Set<Session> sessions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final AtomicBoolean closed = new AtomicBoolean();
    private final String deviceId;
    private final String name;
    private final PairStore store;
    private final Listener listener;
    private volatile Pairing pending;
    /**
     * This is the session currently waiting for approval under the pending window.
     */
    private volatile Session candidate;
    private volatile Session active;
    /**
     * This is the session whose connected event was reported; it is not volatile and is only
     * accessed under the monitor.
     */
    private Session announced;
    private volatile Map<String, Object> state = TvProtocol.idleState();

    public TvServer(String deviceId, String name, PairStore store, Listener listener) throws IOException {
        Wire.id(deviceId);
        Wire.label(name, 128);
        this.deviceId = deviceId;
        this.name = name;
        this.store = store;
        this.listener = listener;
        server.setReuseAddress(true);
        // Port 0 lets the system choose a free port, and the backlog is 8 connections.
        server.bind(new InetSocketAddress(0), 8);
        // The accept thread starts only after every field has been assigned.
        Thread accept = new Thread(this::listen, "mouse-tv-listener");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server.getLocalPort(); }

    public String deviceId() { return deviceId; }

    /** Opens a five-minute pairing window and replaces any previous window. */
    public synchronized Pairing createPairing(String host) {
        Wire.need(!closed.get(), "Receiver closed");
        // Any session waiting under the old window is closed, which also rejects its approval.
        cancelPairing();
        // Each window gets a fresh random pairId and a 32-byte key, and lasts 300000 ms.
        pending = new Pairing(new TvEndpoint(host, port(), Wire.randomId(),
                Wire.b64(Wire.randomBytes(32))), System.currentTimeMillis() + 300000L);
        return pending;
    }

    public synchronized void cancelPairing() {
        pending = null;
        Session session = candidate;
        candidate = null;
        if (session != null) session.close();
    }

    /**
     * Closing the session clears active and reports the disconnection through Session.close.
     */
    public void disconnect() {
        Session session = active;
        if (session != null) session.close();
    }

    public synchronized void revokeAll() throws Exception {
        store.clear();
        cancelPairing();
        // Every session is closed, including ones that have not finished authenticating.
        for (Session item : sessions) item.close();
    }

    public void revoke(String pairId) throws Exception {
        Wire.id(pairId);
        // The stored key is removed before matching sessions close, so they cannot reconnect with
        // it.
        store.remove(pairId);
        for (Session item : sessions) if (pairId.equals(item.pairId)) item.close();
    }

    /**
     * The state is validated before it is stored. Controllers that are not yet ready receive it
     * later, in the ready message or the state sent right after it.
     */
    public void publishState(Map<String, Object> next) {
        TvProtocol.validateState(next);
        state = Wire.copy(next);
        Session session = active;
        if (session != null && session.ready && session.readyPublished)
            session.send(Wire.obj("type", "state", "state", state));
    }

    public Map<String, Object> state() { return Wire.copy(state); }

    private Map<String, Object> device() {
        return Wire.obj("id", deviceId, "name", name);
    }

    private void listen() {
        while (!closed.get()) {
            Socket socket;
            try {
                socket = server.accept();
                try {
                    socket.setTcpNoDelay(true);
                    // The 10-second read timeout covers the handshake and is set to 0 once waiting
                    // becomes open-ended.
                    socket.setSoTimeout(10000);
                } catch (IOException e) {
                    // Only this connection failed; the receiver goes on listening.
                    try { socket.close(); } catch (IOException ignored) { }
                    continue;
                }
                Session session = new Session(socket);
                // The session is registered before it is handed to the pool, so close can reach it
                // even while it waits in the queue.
                sessions.add(session);
                try { workers.execute(session); }
                catch (RuntimeException e) { session.close(); }
            } catch (IOException e) {
                // An accept failure on an open server shuts the whole receiver down.
                if (!closed.get()) close();
                return;
            }
        }
    }

    @Override
    public synchronized void close() {
        // The compare-and-set makes close run only once.
        if (!closed.compareAndSet(false, true)) return;
        pending = null;
        candidate = null;
        try { server.close(); } catch (IOException ignored) { }
        for (Session session : sessions) session.close();
        // The interrupt wakes sessions that are blocked waiting for an approval or a command.
        workers.shutdownNow();
    }

    private final class Session implements Runnable, AutoCloseable {
        final Socket socket;
        final AtomicBoolean ended = new AtomicBoolean();
        /**
         * Writes from the run thread and from the outbound thread are serialized on this lock, so
         * frames never interleave.
         */
        final Object outputLock = new Object();
        /**
         * This single thread keeps queued replies in order; it holds up to 64 waiting messages.
         */
        final ThreadPoolExecutor outbound = new ThreadPoolExecutor(
                1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(64),
                runnable -> { Thread t = new Thread(runnable, "mouse-tv-write"); t.setDaemon(true); return t; });
        volatile Approval approval;
        /**
         * Holds the last 256 results by command id in insertion order, so a repeated id is
         * answered again without running it a second time. Only the run thread uses it.
         */
        final LinkedHashMap<String, Map<String, Object>> results = new LinkedHashMap<>();
        volatile SecureChannel cipher;
        volatile String pairId;
        volatile String label;
        volatile boolean ready;
        /**
         * This is set only after the ready message has been written, which is when publishState
         * may start pushing updates.
         */
        volatile boolean readyPublished;

        Session(Socket socket) { this.socket = socket; }

        @Override
        public void run() {
            try {
                Map<String, Object> hello = Wire.read(socket.getInputStream());
                Wire.need(hello != null, "Missing hello");
                Wire.keys(hello, "v", "type", "pairId", "nonce");
                Wire.need((Wire.integer(hello.get("v")) == 1) && "hello".equals(hello.get("type")), "Wrong protocol");
                pairId = Wire.id(hello.get("pairId"));
                // The client nonce must decode to exactly 32 bytes.
                byte[] clientNonce = Wire.un64(hello.get("nonce"), 32, 32);
                byte[] serverNonce = Wire.randomBytes(32);
                String key = store.key(pairId);
                Pairing pairing = null;
                if (key == null) {
                    // Under the monitor, only one session at a time can claim the pending window;
                    // a second one fails with "Pairing already pending".
                    synchronized (TvServer.this) {
                        pairing = pending;
                        Wire.need(pairing != null && pairing.endpoint.pairId.equals(pairId)
                                && System.currentTimeMillis() < pairing.expiresAtMillis, "Expired pairing");
                        Wire.need(candidate == null, "Pairing already pending");
                        candidate = this;
                        key = pairing.endpoint.key;
                    }
                }
                // The key bytes are zeroed once the channel has been built, even if building it
                // fails.
                byte[] pairingKey = Wire.un64(key, 32, 32);
                try { cipher = new SecureChannel(false, pairId, pairingKey, clientNonce, serverNonce); }
                finally { Arrays.fill(pairingKey, (byte) 0); }
                Wire.write(socket.getOutputStream(), Wire.obj("v", 1, "type", "hello",
                        "nonce", Wire.b64(serverNonce)));
                Map<String, Object> authFrame = Wire.read(socket.getInputStream());
                Wire.need(authFrame != null, "Missing authentication");
                // A frame that does not authenticate throws, which ends the session.
                Map<String, Object> auth = cipher.open(authFrame);
                Wire.keys(auth, "type", "label");
                Wire.need("auth".equals(auth.get("type")), "Authentication required");
                label = Wire.label(auth.get("label"), 128);

                CompletableFuture<Map<String, Object>> preReady = null;
                if (pairing != null) {
                    sendNow(Wire.obj("type", "pairing", "device", device()));
                    approval = new Approval(pairId, label);
                    listener.onApproval(approval);
                    // The wait for approval can last until the window expires, so the read timeout
                    // is removed.
                    socket.setSoTimeout(0);
                    CompletableFuture<Map<String, Object>> early = new CompletableFuture<>();
                    // Any frame arriving before the session is ready ends the pairing attempt.
                    Thread gate = new Thread(() -> {
                        try {
                            Map<String, Object> message = Wire.read(socket.getInputStream());
                            // The ready flag is read when the frame arrives; a frame after
                            // readiness becomes the first command through preReady.
                            if (message != null && ready) early.complete(message);
                            else { close(); early.completeExceptionally(new IOException("Pairing ended")); }
                        } catch (Exception e) {
                            close();
                            early.completeExceptionally(e);
                        }
                    }, "mouse-tv-approval-read");
                    gate.setDaemon(true);
                    gate.start();
                    // For example, a window opened at T and joined at T+240000 ms waits at most
                    // 60000 ms; a timeout throws and closes the session.
                    long remaining = pairing.expiresAtMillis - System.currentTimeMillis();
                    Wire.need(remaining > 0, "Pairing expired");
                    if (!approval.decision.get(remaining, TimeUnit.MILLISECONDS)) {
                        sendNow(Wire.obj("type", "error", "code", "pairing-rejected"));
                        return;
                    }
                    synchronized (TvServer.this) {
                        // The window is checked again, because cancelPairing, a new window or a
                        // close may have happened during approval.
                        Wire.need(!ended.get() && pending == pairing && candidate == this
                                && System.currentTimeMillis() < pairing.expiresAtMillis, "Pairing expired");
                        store.save(pairId, key, label);
                        pending = null;
                        candidate = null;
                        preReady = early;
                    }
                }

                // The new active session is set before the previous one closes, so commands from
                // the old one already fail the active check.
                synchronized (TvServer.this) {
                    Wire.need(!closed.get() && !ended.get(), "Receiver closed");
                    Session previous = active;
                    active = this;
                    ready = true;
                    if (previous != null && previous != this) previous.close();
                }
                socket.setSoTimeout(0);
                // The ready message is written directly. State changes published meanwhile are not
                // sent, so the queued state below brings the controller up to date.
                sendNow(Wire.obj("type", "ready", "device", device(), "capabilities", TvProtocol.CAPABILITIES,
                        "state", state));
                synchronized (TvServer.this) {
                    Wire.need(!closed.get() && !ended.get() && active == this, "Controller replaced before readiness");
                    readyPublished = true;
                    announced = this;
                    listener.onConnection(pairId, label, true);
                    send(Wire.obj("type", "state", "state", state));
                }
                // After a pairing, the frame already read by the gate thread is taken instead of
                // reading again.
                Map<String, Object> message = preReady == null ? Wire.read(socket.getInputStream()) : preReady.get();
                while (!ended.get() && message != null) {
                    Map<String, Object> item = cipher.open(message);
                    String type = Wire.string(item.get("type"), 24);
                    if (type.equals("disconnect")) {
                        Wire.keys(item, "type");
                        break;
                    }
                    // Only this pairId's stored key is removed, and the session then ends.
                    if (type.equals("revoke")) {
                        Wire.keys(item, "type");
                        store.remove(pairId);
                        sendOrdered(Wire.obj("type", "revoked"));
                        break;
                    }
                    if (type.equals("ping")) {
                        Wire.keys(item, "type");
                        sendOrdered(Wire.obj("type", "pong"));
                        message = Wire.read(socket.getInputStream());
                        continue;
                    }
                    // Any other frame type, or a command from a session that has been replaced,
                    // ends the session.
                    Wire.need(type.equals("command") && ready && active == this, "Authorized command required");
                    String id = Wire.id(item.get("id"));
                    Map<String, Object> cached = results.get(id);
                    if (cached != null) {
                        sendOrdered(cached);
                        message = Wire.read(socket.getInputStream());
                        continue;
                    }
                    Map<String, Object> result;
                    try {
                        TvProtocol.validateCommand(item);
                        Map<String, Object> outcome;
                        if ("state".equals(item.get("action"))) {
                            // A state query is answered from the current state without calling the
                            // listener.
                            outcome = Wire.obj("status", "executed", "state", state);
                        } else {
                            CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
                            listener.onCommand(Wire.copy(item),
                                    () -> !ended.get() && ready && active == this && !future.isDone(),
                                    future::complete);
                            try { outcome = future.get(9, TimeUnit.SECONDS); }
                            finally { if (!future.isDone()) future.completeExceptionally(new IOException("Command expired")); }
                        }
                        Wire.allowed(outcome, "status", "state", "code");
                        Wire.need(Arrays.asList("accepted", "executed", "error").contains(outcome.get("status")),
                                "Invalid command result");
                        Map<String, Object> resultState = outcome.containsKey("state")
                                ? Wire.object(outcome.get("state")) : state;
                        TvProtocol.validateState(resultState);
                        result = Wire.obj("type", "result", "id", id, "status", outcome.get("status"), "state",
                                resultState, "code", outcome.get("code"));
                        // A null code is removed; a present code must pass the label check with up
                        // to 64 characters.
                        if (result.get("code") == null) result.remove("code");
                        else Wire.label(result.get("code"), 64);
                    } catch (Exception e) {
                        // Any failure, including a timeout or an invalid outcome, becomes
                        // command-failed with the current state.
                        result = Wire.obj("type", "result", "id", id, "status", "error",
                                "code", "command-failed", "state", state);
                    }
                    results.put(id, Wire.copy(result));
                    // With 257 cached ids, the oldest one is evicted, so only the latest 256 can
                    // be replayed.
                    if (results.size() > 256) results.remove(results.keySet().iterator().next());
                    sendOrdered(result);
                    message = Wire.read(socket.getInputStream());
                }
            } catch (Exception ignored) {
            } finally {
                close();
            }
        }

        void sendNow(Map<String, Object> message) throws Exception {
            synchronized (outputLock) {
                Wire.need(!ended.get() && cipher != null, "Closed session");
                Wire.write(socket.getOutputStream(), cipher.seal(message));
            }
        }

        /**
         * The message queues behind earlier send calls, and the caller blocks for up to 8 seconds;
         * a timeout throws and ends the loop.
         */
        void sendOrdered(Map<String, Object> message) throws Exception {
            outbound.submit(() -> {
                sendNow(message);
                return Boolean.TRUE;
            }).get(8, TimeUnit.SECONDS);
        }

        /**
         * Fire-and-forget; a full queue or a failed write closes the session.
         */
        void send(Map<String, Object> message) {
            if (ended.get()) return;
            try { outbound.execute(() -> { try { sendNow(message); } catch (Exception e) { close(); } }); }
            catch (RuntimeException e) { close(); }
        }

        @Override
        public void close() {
            if (!ended.compareAndSet(false, true)) return;
            synchronized (TvServer.this) {
                // The flags are cleared first, so publishState and the command checks stop
                // treating this session as live.
                ready = false;
                readyPublished = false;
                if (candidate == this) candidate = null;
                if (active == this) active = null;
                // The disconnected event is only sent for sessions whose connected event was sent.
                if (announced == this) { announced = null; listener.onConnection(pairId, label, false); }
            }
            Approval pendingApproval = approval;
            // Rejecting the approval wakes the waiting run thread; it has no effect when the
            // approval was already decided.
            if (pendingApproval != null) { pendingApproval.reject(); listener.onApprovalEnded(pendingApproval); }
            try { socket.close(); } catch (IOException ignored) { }
            outbound.shutdownNow();
            if (cipher != null) cipher.close();
            // The session leaves the set last, after its socket, writer and channel are closed.
            sessions.remove(this);
        }
    }
}

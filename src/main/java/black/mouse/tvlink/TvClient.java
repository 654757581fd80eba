/*
 * Connects to a TV over TCP, swaps nonces in a plaintext hello, then authenticates and talks
 * through a SecureChannel built from the endpoint's pairing key. connect blocks through pairing
 * until the TV sends ready, then starts a daemon reader thread that applies state updates,
 * completes pending command futures and reports events to the listener. Commands are matched to
 * their results by id through the requests map, and writes are serialized so sealed sequence
 * numbers reach the socket in order. close runs once, fails every pending wait and tells the
 * listener the link is gone.
 */
package black.mouse.tvlink;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class TvClient implements AutoCloseable {
    public interface Listener {
        /**
         * Called before any network work, with the client instance, so the caller can close it to
         * abort the connect.
         */
        default void onConnecting(TvClient client) {}

        void onEvent(Map<String, Object> event);
    }

    private final Socket socket = new Socket();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Object outputLock = new Object();
    /**
     * Pending commands keyed by their id, capped at 16 by command.
     */
    private final ConcurrentHashMap<String, CompletableFuture<Map<String, Object>>> requests =
        new ConcurrentHashMap<String, CompletableFuture<Map<String, Object>>>();
    /**
     * Completed by the reader when the TV confirms a revoke, or exceptionally by close.
     */
    private final CompletableFuture<Boolean> revoked = new CompletableFuture<Boolean>();
    private final Listener listener;
    /**
     * Set only after the ready message; gates command, revoke and isConnected.
     */
    private volatile boolean ready;
    private volatile SecureChannel channel;
    private volatile Map<String, Object> currentState = TvProtocol.idleState();
    private volatile Map<String, Object> device = Wire.obj();

    private TvClient(Listener listener) {
        this.listener = listener;
    }

    public static TvClient connect(TvEndpoint endpoint, String deviceLabel, Listener listener) throws Exception {
        return connect(endpoint, deviceLabel, listener, () -> false);
    }

    public static TvClient connect(TvEndpoint endpoint, String deviceLabel, Listener listener,
                                   BooleanSupplier cancelled) throws Exception {
        Wire.label(deviceLabel, 128);
        TvClient client = new TvClient(listener);
        if (listener != null) {
            listener.onConnecting(client);
        }
        // Stays true while connect runs; the finally block clears it so the watcher thread exits.
        AtomicBoolean cancelation = new AtomicBoolean(true);
        // Polls the cancel supplier every 100 ms and closes the client, which closes the socket so
        // a blocked connect or read throws and connect fails.
        Thread canceller = new Thread(() -> {
            while (cancelation.get() && !client.closed.get()) {
                if (cancelled.getAsBoolean()) {
                    client.close();
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }, "mouse-tv-connect-cancel");
        canceller.setDaemon(true);
        canceller.start();
        try {
            // A caller that is already cancelled never opens the socket.
            Wire.need(!client.closed.get() && !cancelled.getAsBoolean(), "Connection cancelled");
            client.socket.connect(new InetSocketAddress(endpoint.host, endpoint.port), 10000);
            client.socket.setTcpNoDelay(true);
            // The hello reply must arrive within 10 seconds.
            client.socket.setSoTimeout(10000);
            byte[] clientNonce = Wire.randomBytes(32);
            // The hello is sent in plaintext and carries only ids and nonces; secrecy comes from
            // the pairing key mixed in by SecureChannel.
            Wire.write(client.socket.getOutputStream(), Wire.obj("v", 1, "type", "hello", "pairId", endpoint.pairId,
                "nonce", Wire.b64(clientNonce)));
            Map<String, Object> hello = Wire.read(client.socket.getInputStream());
            Wire.need(hello != null, "TV closed connection");
            Wire.keys(hello, "v", "type", "nonce");
            Wire.need(Wire.integer(hello.get("v")) == 1 && "hello".equals(hello.get("type")),
                "Wrong TV protocol");
            // The key must decode to exactly 32 bytes; this copy and the client nonce are wiped as
            // soon as the channel has derived its keys.
            byte[] key = Wire.un64(endpoint.key, 32, 32);
            try {
                client.channel = new SecureChannel(true, endpoint.pairId, key, clientNonce,
                    Wire.un64(hello.get("nonce"), 32, 32));
            } finally {
                Arrays.fill(key, (byte) 0);
                Arrays.fill(clientNonce, (byte) 0);
            }
            // auth is the first sealed frame, so it carries client-to-server sequence number 1.
            client.send(Wire.obj("type", "auth", "label", deviceLabel));
            // Long timeout while the user approves the pairing on the TV
            client.socket.setSoTimeout(305000);
            // pairing messages may arrive any number of times before the TV sends ready or error;
            // any other type ends pairing with an error.
            while (!client.closed.get()) {
                Map<String, Object> frame = Wire.read(client.socket.getInputStream());
                Wire.need(frame != null, "TV closed pairing");
                Map<String, Object> message = client.channel.open(frame);
                String type = Wire.string(message.get("type"), 24);
                if (type.equals("pairing")) {
                    Wire.keys(message, "type", "device");
                    client.setDevice(Wire.object(message.get("device")));
                    client.emit(message);
                } else if (type.equals("error")) {
                    Wire.keys(message, "type", "code");
                    String code = Wire.label(message.get("code"), 64);
                    client.emit(message);
                    throw new IOException(code);
                } else {
                    Wire.need(type.equals("ready"), "TV approval required");
                    Wire.keys(message, "type", "device", "capabilities", "state");
                    client.setDevice(Wire.object(message.get("device")));
                    for (Object capability : Wire.array(message.get("capabilities"))) {
                        Wire.label(capability, 32);
                    }
                    client.setState(Wire.object(message.get("state")));
                    client.ready = true;
                    // Zero disables the read timeout, since the control link may stay idle
                    // indefinitely once paired.
                    client.socket.setSoTimeout(0);
                    client.emit(message);
                    // The reader starts only after ready, so the connecting thread alone reads the
                    // stream during pairing and the reader alone afterwards.
                    Thread reader = new Thread(client::readLoop, "mouse-tv-control");
                    reader.setDaemon(true);
                    reader.start();
                    return client;
                }
            }
            throw new IOException("Connection cancelled");
        } catch (Exception failed) {
            client.close();
            throw failed;
        } finally {
            cancelation.set(false);
            canceller.interrupt();
        }
    }

    /**
     * Sends one command and blocks up to 10 seconds for the result carrying the same id; a timeout
     * surfaces as TimeoutException and a disconnect as an ExecutionException.
     */
    public Map<String, Object> command(String id, String action, Map<String, Object> fields) throws Exception {
        Wire.need(ready && !closed.get(), "TV is not connected");
        Map<String, Object> command = Wire.obj("type", "command", "id", id, "action", action);
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            // Extra fields may not replace type, id or action.
            Wire.need(!command.containsKey(entry.getKey()), "Reserved command field");
            command.put(entry.getKey(), entry.getValue());
        }
        TvProtocol.validateCommand(command);
        CompletableFuture<Map<String, Object>> future = new CompletableFuture<Map<String, Object>>();
        // putIfAbsent rejects an id that is already waiting, so two concurrent calls with one id
        // cannot share a future.
        Wire.need(requests.size() < 16 && requests.putIfAbsent(id, future) == null, "Too many or duplicate commands");
        try {
            send(command);
            return future.get(10, TimeUnit.SECONDS);
        } finally {
            // Removing the id even after a timeout makes the reader drop a late result for it.
            requests.remove(id);
        }
    }

    public Map<String, Object> state() {
        // Returns a copy so callers cannot alter the shared state map.
        return Wire.copy(currentState);
    }

    public Map<String, Object> device() {
        return Wire.copy(device);
    }

    public boolean isConnected() {
        return ready && !closed.get();
    }

    /** Asks the TV to revoke this pairing, waits up to five seconds for confirmation, then closes the connection. */
    public void revoke() throws Exception {
        Wire.need(isConnected(), "TV is not connected");
        try {
            send(Wire.obj("type", "revoke"));
            // If no confirmation arrives within five seconds a TimeoutException propagates, and
            // close still runs.
            revoked.get(5, TimeUnit.SECONDS);
        } finally {
            close();
        }
    }

    private void send(Map<String, Object> message) throws Exception {
        // Sealing and writing happen under one lock: otherwise two threads could seal seq 5 and 6
        // yet write 6 first, and the TV would reject it as a gap.
        synchronized (outputLock) {
            Wire.need(!closed.get() && channel != null, "TV connection closed");
            Wire.write(socket.getOutputStream(), channel.seal(message));
        }
    }

    /**
     * Opens frames in arrival order and dispatches by type; an unknown type or any failed check
     * throws, which ends the loop and closes the client.
     */
    private void readLoop() {
        try {
            while (!closed.get()) {
                Map<String, Object> frame = Wire.read(socket.getInputStream());
                if (frame == null) return;
                Map<String, Object> message = channel.open(frame);
                String type = Wire.string(message.get("type"), 24);
                if (type.equals("state")) {
                    Wire.keys(message, "type", "state");
                    setState(Wire.object(message.get("state")));
                } else if (type.equals("result")) {
                    // Unlike the other types, result is checked against a list of allowed keys,
                    // and code is validated only when present.
                    Wire.allowed(message, "type", "id", "status", "state", "code");
                    String id = Wire.id(message.get("id"));
                    Wire.need(Arrays.asList("accepted", "executed", "error").contains(message.get("status")),
                        "Invalid command result");
                    setState(Wire.object(message.get("state")));
                    if (message.containsKey("code")) Wire.label(message.get("code"), 64);
                    CompletableFuture<Map<String, Object>> future = requests.get(id);
                    // A result whose command is no longer waiting, for example after its timeout,
                    // completes nothing but is still emitted.
                    if (future != null) future.complete(Wire.copy(message));
                } else if (type.equals("revoked")) {
                    Wire.keys(message, "type");
                    revoked.complete(true);
                } else if (type.equals("pong")) {
                    Wire.keys(message, "type");
                } else if (type.equals("error")) {
                    Wire.keys(message, "type", "code");
                    Wire.label(message.get("code"), 64);
                    emit(message);
                    // A TV error is reported once and ends the loop; the finally block then closes
                    // the connection.
                    return;
                } else {
                    throw new IllegalArgumentException("Unknown TV message");
                }
                emit(message);
            }
        } catch (Exception failed) {
            // When close caused the failure by closing the socket, no extra error event is
            // emitted.
            if (!closed.get()) emit(Wire.obj("type", "error", "code", "connection-interrupted"));
        } finally {
            close();
        }
    }

    private void setDevice(Map<String, Object> value) {
        // The device map must pass these checks before it replaces the stored one.
        Wire.keys(value, "id", "name");
        Wire.id(value.get("id"));
        Wire.label(value.get("name"), 128);
        device = Wire.copy(value);
    }

    private void setState(Map<String, Object> value) {
        TvProtocol.validateState(value);
        currentState = Wire.copy(value);
    }

    private void emit(Map<String, Object> message) {
        if (listener != null) {
            try {
                // Listener runtime exceptions are swallowed so a faulty listener cannot stop the
                // reader or abort connect.
                listener.onEvent(Wire.copy(message));
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void close() {
        // compareAndSet lets exactly one caller run cleanup, even when the reader, the watcher and
        // user code close at once.
        if (!closed.compareAndSet(false, true)) return;
        ready = false;
        try {
            // Closing the socket unblocks any thread waiting in a read.
            socket.close();
        } catch (IOException ignored) {
        }
        SecureChannel channel = this.channel;
        if (channel != null) channel.close();
        for (CompletableFuture<Map<String, Object>> future : requests.values()) {
            future.completeExceptionally(new IOException("TV disconnected"));
        }
        requests.clear();
        // A pending revoke fails at once instead of waiting out its five seconds.
        if (!revoked.isDone()) revoked.completeExceptionally(new IOException("TV disconnected"));
        emit(Wire.obj("type", "disconnected"));
    }
}

/*
 * Drives the phone-side client against an in-process TvServer: pairing from a QR code, operator
 * approval or rejection, a command round trip and revocation. The pair store is an in-memory map,
 * so tests can check whether a pairing key was saved or dropped. Other tests exercise
 * SecureChannel ordering and tamper checks, Wire frame reading and QR validation directly. Each
 * test that starts a server relies on close running afterwards.
 */
package black.mouse.tvlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;

/** The phone's side of the link, as a phone app calls it, against a TV's TvServer. */
public class TvLinkTest {
    private static final String ADDRESS = System.getenv("MOUSE_TV_TEST_ADDRESS");

    private final Map<String, String> keys = new ConcurrentHashMap<>();
    /**
     * Only the key is kept and the label is ignored. The map's size shows whether a pairing was
     * stored or removed.
     */
    private final TvServer.PairStore store = new TvServer.PairStore() {
        @Override public String key(String pairId) { return keys.get(pairId); }
        @Override public void save(String pairId, String key, String label) { keys.put(pairId, key); }
        @Override public void remove(String pairId) { keys.remove(pairId); }
        @Override public void clear() { keys.clear(); }
    };
    private TvServer server;

    /**
     * The listener approves or rejects every pairing request according to approve. It answers any
     * command as accepted with a state that echoes the command's url. The server is kept in a
     * field so close can shut it down.
     */
    private TvServer.Pairing serve(boolean approve) throws Exception {
        server = new TvServer(Wire.randomId(), "Living room", store, new TvServer.Listener() {
            @Override public void onApproval(TvServer.Approval approval) {
                if (approve) approval.approve(); else approval.reject();
            }

            @Override public void onCommand(Map<String, Object> command, BooleanSupplier current,
                                            Consumer<Map<String, Object>> reply) {
                // Starting from the idle state and overriding only view and url keeps the reply
                // valid for validateState.
                Map<String, Object> state = TvProtocol.idleState();
                state.put("view", "page");
                state.put("url", command.get("url"));
                reply.accept(Wire.obj("status", "accepted", "state", state));
            }

            @Override public void onConnection(String label, boolean connected) {}
        });
        return server.createPairing(ADDRESS);
    }

    @After public void close() {
        if (server != null) server.close();
    }

    /**
     * Connecting triggers the approval callback. After it, a key is saved, and revoke must both
     * drop that key and disconnect the client.
     */
    @Test public void phonePairsCommandsTheTvAndRevokes() throws Exception {
        TvEndpoint endpoint = TvEndpoint.parseQr(serve(true).endpoint.toQr());
        TvClient client = TvClient.connect(endpoint, "Phone", null);
        assertTrue(client.isConnected());
        assertEquals("Living room", client.device().get("name"));
        Map<String, Object> result = client.command("c1", "openUrl",
                Wire.obj("url", "https://example.com/a", "fullscreen", false));
        assertEquals("accepted", result.get("status"));
        Map<String, Object> state = Wire.object(result.get("state"));
        TvProtocol.validateState(state);
        assertEquals("https://example.com/a", state.get("url"));
        assertEquals(1, keys.size());
        client.revoke();
        assertTrue(keys.isEmpty());
        assertTrue(!client.isConnected());
    }

    /**
     * A rejection surfaces to the caller as an IOException whose message is pairing-rejected, and
     * no key is stored.
     */
    @Test public void rejectedApprovalFailsTheConnect() throws Exception {
        TvEndpoint endpoint = TvEndpoint.parseQr(serve(false).endpoint.toQr());
        IOException refused = assertThrows(IOException.class, () -> TvClient.connect(endpoint, "Phone", null));
        assertEquals("pairing-rejected", refused.getMessage());
        assertTrue(keys.isEmpty());
    }

    /**
     * Both ends share the key and both nonces and differ only in the role flag. The second frame
     * is refused before the first, and the first is refused when replayed.
     */
    @Test public void channelRefusesTamperedReplayedAndReorderedFrames() throws Exception {
        byte[] key = Wire.randomBytes(32), clientNonce = Wire.randomBytes(32), serverNonce = Wire.randomBytes(32);
        SecureChannel phone = new SecureChannel(true, "pair-1", key, clientNonce, serverNonce);
        SecureChannel tv = new SecureChannel(false, "pair-1", key, clientNonce, serverNonce);
        Map<String, Object> first = phone.seal(Wire.obj("type", "ping"));
        Map<String, Object> second = phone.seal(Wire.obj("type", "ping"));
        Map<String, Object> third = phone.seal(Wire.obj("type", "ping"));
        assertThrows(IllegalArgumentException.class, () -> tv.open(second));
        assertEquals("ping", tv.open(first).get("type"));
        assertThrows(IllegalArgumentException.class, () -> tv.open(first));
        byte[] data = Wire.un64(second.get("data"), 16, 45016);
        data[0] ^= 1;
        // The rebuilt frame has one bit flipped in its data and must fail. The following lines
        // show this failure leaves the genuine second and third frames still acceptable.
        assertThrows(Exception.class, () -> tv.open(Wire.obj("v", 1, "seq", 2L, "data", Wire.b64(data))));
        assertEquals("ping", tv.open(second).get("type"));
        assertEquals("ping", tv.open(third).get("type"));
    }

    /**
     * The first four bytes act as a big-endian length. An empty stream gives null. 0,1,0,1
     * declares 65537 bytes and is refused. A length of 9 with two bytes present ends in
     * EOFException. Four bytes holding two JSON objects are refused.
     */
    @Test public void framesAreBoundedAndWhole() throws Exception {
        assertNull(Wire.read(new ByteArrayInputStream(new byte[0])));
        assertThrows(IllegalArgumentException.class,
                () -> Wire.read(new ByteArrayInputStream(new byte[]{0, 1, 0, 1, '{'})));
        assertThrows(EOFException.class,
                () -> Wire.read(new ByteArrayInputStream(new byte[]{0, 0, 0, 9, '{', '}'})));
        assertThrows(IllegalArgumentException.class,
                () -> Wire.read(new ByteArrayInputStream(new byte[]{0, 0, 0, 4, '{', '}', '{', '}'})));
    }

    /**
     * A valid code carries exactly v, host, port, id and a 32-byte key. Each bad variant changes
     * one of these: a public host, a missing port, an unknown extra field, or a 31-byte key.
     */
    @Test public void pairingCodeRefusesPublicHostsWrongFieldsAndKeys() {
        String key = Wire.b64(Wire.randomBytes(32));
        String good = "mouse-tv://pair?v=1&host=" + ADDRESS + "&port=4000&id=p1&key=" + key;
        assertEquals(4000, TvEndpoint.parseQr(good).port);
        for (String bad : new String[]{
                good.replace(ADDRESS, "203.0.113.7"),
                good.replace("&port=4000", ""),
                good + "&extra=1",
                good.replace(key, Wire.b64(Wire.randomBytes(31)))}) {
            // The bad string is used as the assertion message, so a failure names the variant that
            // parsed.
            assertThrows(bad, IllegalArgumentException.class, () -> TvEndpoint.parseQr(bad));
        }
    }
}

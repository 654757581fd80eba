/*
 * Derives one AES-GCM key for each direction from a 32-byte pairing key and both sides' nonces,
 * then encrypts and decrypts JSON message maps under strict per-direction sequence numbers. The
 * constructor hashes the context, pair id and nonces into an HKDF salt, expands 64 bytes and
 * splits them between sending and receiving according to the side. seal and open each advance
 * their own counter, which feeds both the nonce and the associated data in crypt, so frames must
 * be opened in the order they were sealed. close wipes both keys and blocks further use.
 */
package black.mouse.tvlink;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureChannel implements AutoCloseable {
    public static final String CONTEXT = "mouse-tv-port-v1";
    private final boolean client;
    private final String pairId;
    private byte[] receiveKey;
    private byte[] sendKey;
    private long sent;
    private long received;
    private boolean closed;

    public SecureChannel(boolean clientSide, String pairId, byte[] pairingKey, byte[] clientNonce, byte[] serverNonce)
        throws Exception {
        Wire.id(pairId);
        // All three inputs must be exactly 32 bytes; a null array fails here by dereference before
        // any key work starts.
        Wire.need(pairingKey.length == 32 && clientNonce.length == 32 && serverNonce.length == 32, "Invalid key material");
        this.client = clientSide;
        this.pairId = pairId;
        // Zero bytes mark where the context ends and where the pair id ends, and both nonces make
        // the salt, and so the keys, differ for every session.
        byte[] salt = sha(concat(Wire.bytes(CONTEXT), new byte[]{0}, Wire.bytes(pairId),
            new byte[]{0}, clientNonce, serverNonce));
        // 64 bytes are two 32-byte AES-256 keys.
        byte[] keys = hkdf(pairingKey, salt, Wire.bytes(CONTEXT + ":keys"), 64);
        byte[] c2s = Arrays.copyOfRange(keys, 0, 32);
        byte[] s2c = Arrays.copyOfRange(keys, 32, 64);
        // Both sides derive the same 64 bytes; the client sends with the first half and the server
        // with the second, so each side's send key is the other side's receive key.
        sendKey = client ? c2s : s2c;
        receiveKey = client ? s2c : c2s;
        Arrays.fill(keys, (byte) 0);
    }

    public synchronized Map<String, Object> seal(Map<String, Object> message) throws Exception {
        // The counter is capped so the next sequence number stays within that bound.
        Wire.need(!closed && sent < 9007199254740991L, "Closed or exhausted cipher");
        byte[] plain = Wire.bytes(Wire.json(message));
        // open accepts at most 45016 sealed bytes: this 45000-byte limit plus the 16-byte GCM tag.
        Wire.need(plain.length <= 45000, "Payload too large");
        long next = sent + 1;
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, sendKey, client, next, plain);
        Arrays.fill(plain, (byte) 0);
        // The counter moves only after encryption succeeds, so a failed seal uses no number; the
        // first frame carries seq 1.
        sent = next;
        return Wire.obj("v", 1, "seq", next, "data", Wire.b64(encrypted));
    }

    public synchronized Map<String, Object> open(Map<String, Object> frame) throws Exception {
        Wire.need(!closed && received < 9007199254740991L, "Closed or exhausted cipher");
        Wire.keys(frame, "v", "seq", "data");
        long next = Wire.integer(frame.get("seq"));
        // Only the frame directly after the last accepted one passes: after seq 3, only 4 is
        // taken, so repeats and skipped numbers are both rejected.
        Wire.need(Wire.integer(frame.get("v")) == 1 && next == received + 1, "Replay or sequence gap");
        byte[] sealed = Wire.un64(frame.get("data"), 16, 45016);
        // !client selects the peer's direction, so the client opens frames with the
        // server-to-client nonce label and associated data; a tag mismatch makes doFinal throw.
        byte[] plain = crypt(Cipher.DECRYPT_MODE, receiveKey, !client, next, sealed);
        try {
            Map<String, Object> message = Wire.parse(Wire.utf8(plain), 45000);
            // received advances only after both decryption and parsing succeed, so a rejected
            // frame leaves the expected number unchanged.
            received = next;
            return message;
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    private byte[] crypt(int mode, byte[] key, boolean clientToServer, long seq, byte[] data) throws Exception {
        // 4-byte ASCII direction label plus the 8-byte big-endian sequence number gives the
        // 12-byte GCM nonce; seq 1 from the client becomes "MTV1" followed by seven zero bytes and
        // 0x01.
        byte[] nonce = ByteBuffer.allocate(12).put(Wire.bytes(clientToServer ? "MTV1" : "MTV2")).putLong(seq).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // Decryption fails unless the context, pair id, direction and sequence number all match
        // what the sender used.
        cipher.updateAAD(Wire.bytes(CONTEXT + ":" + pairId + (clientToServer ? ":c2s:" : ":s2c:") + seq));
        return cipher.doFinal(data);
    }

    static byte[] sha(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    static byte[] hmac(byte[] key, byte[] value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value);
    }

    static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int length) throws Exception {
        // Extract step: the salt is the HMAC key and the pairing key is the message.
        byte[] prk = hmac(salt, ikm);
        byte[] output = new byte[length];
        byte[] previous = new byte[0];
        int offset = 0;
        int counter = 1;
        while (offset < length) {
            // Each block is HMAC(prk, previous block, info, counter byte); for 64 bytes this runs
            // twice, with counters 1 and 2, each giving 32 bytes.
            byte[] next = hmac(prk, concat(previous, info, new byte[]{(byte) counter}));
            Arrays.fill(previous, (byte) 0);
            previous = next;
            // The final block is truncated when length is not a multiple of 32.
            int count = Math.min(next.length, length - offset);
            System.arraycopy(next, 0, output, offset, count);
            offset += count;
            counter++;
        }
        Arrays.fill(prk, (byte) 0);
        Arrays.fill(previous, (byte) 0);
        return output;
    }

    static byte[] concat(byte[]... values) {
        int length = 0;
        for (byte[] value : values) length += value.length;
        byte[] result = new byte[length];
        int position = 0;
        for (byte[] value : values) {
            System.arraycopy(value, 0, result, position, value.length);
            position += value.length;
        }
        return result;
    }

    @Override
    public synchronized void close() {
        // Runs under the same lock as seal and open, so an operation in progress finishes before
        // its key is wiped, and later calls fail on the closed flag.
        closed = true;
        if (sendKey != null) Arrays.fill(sendKey, (byte) 0);
        if (receiveKey != null) Arrays.fill(receiveKey, (byte) 0);
        sendKey = null;
        receiveKey = null;
    }
}

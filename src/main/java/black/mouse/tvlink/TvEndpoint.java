package black.mouse.tvlink;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class TvEndpoint {
    public final String host;
    public final int port;
    public final String pairId;
    /**
     * Kept as base64 text; TvClient decodes it only when opening a channel.
     */
    public final String key;

    public TvEndpoint(String host, int port, String pairId, String key) {
        Wire.need(privateIPv4(host) && port >= 1 && port <= 65535, "Invalid TV endpoint");
        Wire.id(pairId);
        // Called only to check that the key decodes to exactly 32 bytes; the result is discarded.
        Wire.un64(key, 32, 32);
        this.host = host;
        this.port = port;
        this.pairId = pairId;
        this.key = key;
    }

    public static TvEndpoint parseQr(String code) {
        try {
            // The size limit is applied to the UTF-8 bytes before any parsing.
            Wire.need(code != null && Wire.bytes(code).length <= 2048, "Invalid TV pairing code");
            URI uri = new URI(code.trim());
            Wire.need("mouse-tv".equals(uri.getScheme()) && "pair".equals(uri.getHost())
                && uri.getPort() == -1 && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                && (uri.getRawPath() == null || uri.getRawPath().isEmpty()), "Invalid TV pairing code");
            Wire.need(uri.getRawQuery() != null, "Missing pairing fields");
            Map<String, String> fields = new HashMap<String, String>();
            // A limit of -1 keeps empty pieces, so a trailing "&" or a pair like "a==b" fails the
            // two-part check instead of being dropped.
            for (String pair : uri.getRawQuery().split("&", -1)) {
                String[] parts = pair.split("=", -1);
                Wire.need(parts.length == 2, "Invalid pairing field");
                String key = URLDecoder.decode(parts[0], "UTF-8");
                String value = URLDecoder.decode(parts[1], "UTF-8");
                Wire.need(!fields.containsKey(key), "Duplicate pairing field");
                fields.put(key, value);
            }
            // With five fields required and five names listed, no extra or missing field passes.
            Wire.need(fields.size() == 5 && "1".equals(fields.get("v")) && fields.containsKey("host")
                && fields.containsKey("port") && fields.containsKey("id") && fields.containsKey("key"),
                "Wrong TV pairing version or fields");
            String rawPort = fields.get("port");
            // The pattern rejects signs, leading zeros and more than five digits before parsing;
            // 70000 passes it but the constructor rejects it.
            Wire.need(rawPort.matches("[1-9][0-9]{0,4}"), "Invalid TV port");
            return new TvEndpoint(fields.get("host"), Integer.parseInt(rawPort),
                fields.get("id"), fields.get("key"));
        } catch (IllegalArgumentException failed) {
            throw failed;
        } catch (Exception failed) {
            throw new IllegalArgumentException("Invalid TV pairing code");
        }
    }

    public String toQr() {
        return "mouse-tv://pair?v=1&host=" + host + "&port=" + port + "&id=" + pairId + "&key=" + key;
    }

    public TvEndpoint withAddress(String host, int port) {
        // Goes through the constructor, so the new address is validated again.
        return new TvEndpoint(host, port, pairId, key);
    }

    @Override
    public String toString() {
        return "Mouse TV endpoint (pairing secret hidden)";
    }

    public static boolean privateIPv4(String host) {
        if (host == null) return false;
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] value = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("0|[1-9][0-9]{0,2}")) return false;
            try {
                value[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException ex) {
                return false;
            }
            if (value[i] > 255) return false;
        }
        return value[0] == 10 || (value[0] == 172 && value[1] >= 16 && value[1] <= 31)
            || (value[0] == 192 && value[1] == 168);
    }
}

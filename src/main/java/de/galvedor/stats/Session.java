/*
 * Issues and checks login tokens of the form base64url(JSON payload) "." base64url(HMAC-SHA256 of
 * the encoded payload), keyed with the UTF-8 bytes of the constructor's secret. sign stamps an
 * expiry SESSION_MS after now. verify checks the MAC over the first segment before it parses
 * anything, and returns null for every malformed, forged or expired token. Separately, rateLimit
 * keeps per-IP attempt timestamps in memory under the object's lock, allowing LOGIN_LIMIT attempts
 * per sliding LOGIN_WINDOW_MS.
 */
package de.galvedor.stats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Signierte Sitzung (JWT-aehnlich, HMAC-SHA256) plus In-Memory-Rate-Limit fuers Login. */
final class Session {
    static final String COOKIE = "sd_session";
    /**
     * 30 days in milliseconds, 2,592,000,000; the 30L literal makes the product long arithmetic.
     */
    static final long SESSION_MS = 30L * 24 * 60 * 60 * 1000;
    static final int LOGIN_LIMIT = 5;
    /**
     * 10 minutes, 600,000 ms.
     */
    static final long LOGIN_WINDOW_MS = 10 * 60 * 1000;
    private static final Pattern UUID_RE = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
            Pattern.CASE_INSENSITIVE);

    record Data(UUID uuid, String name) {
    }

    private final byte[] key;
    /**
     * IP to attempt timestamps; accessed only inside the synchronized rateLimit.
     */
    private final Map<String, List<Long>> hits = new HashMap<>();

    Session(String secret) {
        this.key = secret.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] mac(String data) {
        try {
            // A new Mac per call, so concurrent sign and verify calls share no Mac state; any
            // checked exception becomes IllegalStateException.
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            return m.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    String sign(UUID uuid, String name, long now) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid.toString());
        o.addProperty("name", name);
        o.addProperty("exp", now + SESSION_MS);
        String payload = b64(o.toString().getBytes(StandardCharsets.UTF_8));
        // The MAC covers the encoded payload text, so verify can check it against p[0] without
        // decoding first.
        return payload + "." + b64(mac(payload));
    }

    Data verify(String token, long now) {
        if (token == null) return null;
        // Limit -1 keeps empty trailing parts, so "abc." gives two parts and then fails the MAC
        // comparison with an empty signature.
        String[] p = token.split("\\.", -1);
        if (p.length != 2) return null;
        byte[] sig;
        try {
            sig = Base64.getUrlDecoder().decode(p[1]);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        // Constant-time comparison.
        if (!MessageDigest.isEqual(sig, mac(p[0]))) return null;
        try {
            JsonObject o = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(p[0]), StandardCharsets.UTF_8)).getAsJsonObject();
            String u = o.get("uuid").getAsString();
            // An exp equal to now already counts as expired.
            if (!UUID_RE.matcher(u).matches() || o.get("exp").getAsLong() <= now) return null;
            return new Data(UUID.fromString(u), o.get("name").getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    synchronized boolean rateLimit(String ip, long now) {
        // Copied because the List.of default is immutable.
        List<Long> t = new ArrayList<>(hits.getOrDefault(ip, List.of()));
        // Sliding window: at now = 1,000,000 entries at or before 400,000 are dropped.
        t.removeIf(x -> x <= now - LOGIN_WINDOW_MS);
        // A refused attempt is not recorded, but the pruned list is still stored.
        if (t.size() >= LOGIN_LIMIT) {
            hits.put(ip, t);
            return false;
        }
        t.add(now);
        hits.put(ip, t);
        // Above 10,000 tracked IPs, drops IPs whose timestamps have all left the window.
        if (hits.size() > 10_000) hits.values().removeIf(ts -> ts.stream().allMatch(x -> x <= now - LOGIN_WINDOW_MS));
        return true;
    }
}

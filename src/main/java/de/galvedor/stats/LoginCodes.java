/*
 * Issues six-character one-time login codes, one per player, each valid for five minutes by the
 * injected clock. issue and redeem are synchronized and both prune expired entries first, so a
 * code is either redeemed once or lapses.
 */
package de.galvedor.stats;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/** Kurzlebige Einmal-Codes fuer den Login eines Spielers.
 *  Thread-safe; abgelaufene Codes werden bei jedem Zugriff entfernt. */
public final class LoginCodes {

    /**
     * With 31 symbols and 6 positions there are 31^6, about 887 million, possible codes.
     */
    public static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"; // ohne 0/O/1/I/L
    public static final int LENGTH = 6;
    public static final long TTL_MS = 5 * 60_000L;

    /** code -> spieler; expires in Millis. */
    public record Entry(UUID uuid, String name, long expires) {}

    private final Map<String, Entry> codes = new ConcurrentHashMap<>();
    private final LongSupplier clock;
    private final SecureRandom rnd = new SecureRandom();

    public LoginCodes(LongSupplier clock) { this.clock = clock; }

    public static String generate(SecureRandom rnd) {
        StringBuilder sb = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++)
            sb.append(ALPHABET.charAt(rnd.nextInt(ALPHABET.length())));
        return sb.toString();
    }

    /** Neuen Code fuer den Spieler ausstellen; ein frueherer wird geloescht. */
    public synchronized String issue(UUID uuid, String name) {
        prune();
        // Removing the player's earlier code first keeps at most one live code per uuid.
        codes.values().removeIf(e -> e.uuid().equals(uuid));
        String code;
        // The code is redrawn until it is unused, so two players never share one.
        do { code = generate(rnd); } while (codes.containsKey(code));
        codes.put(code, new Entry(uuid, name, clock.getAsLong() + TTL_MS));
        return code;
    }

    /** Einlosen = gueltig und einmalig (danach weg). */
    public synchronized Entry redeem(String code) {
        prune();
        // Input is uppercased, so a lowercase entry still matches; remove makes the code
        // single-use.
        return codes.remove(code.toUpperCase(Locale.ROOT));
    }

    private void prune() {
        long now = clock.getAsLong();
        // A code lapses exactly at expires: one issued at 1,000 ms is gone at 301,000 ms.
        codes.values().removeIf(e -> e.expires() <= now);
    }
}

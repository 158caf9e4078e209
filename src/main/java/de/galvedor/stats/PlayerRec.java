/*
 * Holds one player's profile, computed stats and custom counters. stat maps standard stat names
 * onto the StatsCalc.Stats accessors, and statsMap lists them for output.
 */
package de.galvedor.stats;

import java.util.LinkedHashMap;
import java.util.Map;

record PlayerRec(
        String uuid,
        String name,
        long firstPlayed,
        long lastSeen,
        boolean online,
        boolean bedrock,
        String deviceOs,
        StatsCalc.Stats stats,
        Map<String, Long> custom
) {
    /**
     * Copies every field except online and deviceOs, which are replaced.
     */
    PlayerRec with(boolean online, String deviceOs) {
        return new PlayerRec(uuid, name, firstPlayed, lastSeen, online, bedrock, deviceOs, stats, custom);
    }

    /** Standard-Stat ueber den Namen; unbekannt -> 0. */
    long stat(String key) {
        return switch (key) {
            case "playTime" -> stats.playTime();
            case "deaths" -> stats.deaths();
            case "playerKills" -> stats.playerKills();
            case "mobKills" -> stats.mobKills();
            case "blocksMined" -> stats.blocksMined();
            case "blocksPlaced" -> stats.blocksPlaced();
            case "distance" -> stats.distance();
            case "jumps" -> stats.jumps();
            case "damageDealt" -> stats.damageDealt();
            case "damageTaken" -> stats.damageTaken();
            case "fishCaught" -> stats.fishCaught();
            case "animalsBred" -> stats.animalsBred();
            case "villagerTrades" -> stats.villagerTrades();
            case "itemsEnchanted" -> stats.itemsEnchanted();
            // Unknown names give 0 rather than an error, so statsMap can list any
            // PrivacyView.STATS entry.
            default -> 0;
        };
    }

    Map<String, Object> statsMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Entries follow PrivacyView.STATS order, and "travel" is appended last, outside that
        // list.
        for (String k : PrivacyView.STATS) out.put(k, stat(k));
        out.put("travel", stats.travel());
        return out;
    }
}

/*
 * Stand-in for Floodgate's API: knows the Bedrock players the stand-in host let join with a
 * device, and nobody else.
 */
package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.floodgate.api.player.FloodgatePlayer;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();
    private final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();

    public static FloodgateApi getInstance() { return INSTANCE; }

    /** Null fuer Spieler, die Floodgate nicht kennt. */
    public FloodgatePlayer getPlayer(UUID uuid) { return players.get(uuid); }

    /** Vom Host: ein Bedrock-Spieler ist mit diesem Geraet verbunden. */
    public void addPlayer(UUID uuid, FloodgatePlayer.DeviceOs os) { players.put(uuid, new FloodgatePlayer(os)); }
}

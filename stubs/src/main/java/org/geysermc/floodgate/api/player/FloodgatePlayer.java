/* Stand-in for Floodgate's player: the device a Bedrock player connected with. */
package org.geysermc.floodgate.api.player;

public final class FloodgatePlayer {
    public enum DeviceOs { UNKNOWN, ANDROID, IOS, OSX, AMAZON, WINDOWS_PHONE, WIN32, UWP, NX, XBOX, PS4 }

    private final DeviceOs os;

    public FloodgatePlayer(DeviceOs os) { this.os = os; }

    public DeviceOs getDeviceOs() { return os; }
}

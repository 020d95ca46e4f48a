// Stand-in for the Paper server API's PlayerTeleportEvent: only its TeleportCause, which the
// plug-in passes when it moves a Citizens NPC.
package org.bukkit.event.player;

public class PlayerTeleportEvent {

    private PlayerTeleportEvent() {
    }

    public enum TeleportCause {
        PLUGIN
    }
}

// Stand-in for the Citizens API's NPC, with only the members the plug-in calls.
package net.citizensnpcs.api.npc;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerTeleportEvent;

public interface NPC {

    int getId();

    String getName();

    void setName(String name);

    Location getStoredLocation();

    void teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    void faceLocation(Location location);

    MetadataStore data();

    enum Metadata {
        GLOWING
    }
}

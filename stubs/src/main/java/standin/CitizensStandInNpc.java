// Stand-in for a Citizens NPC: its id, name, place and glowing flag.
package standin;

import net.citizensnpcs.api.npc.MetadataStore;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerTeleportEvent;

final class CitizensStandInNpc implements NPC, MetadataStore {

    private final int id;
    private String name;
    private Location location;
    private boolean glowing;

    CitizensStandInNpc(int id, String name, Location location) {
        this.id = id;
        this.name = name;
        this.location = location.clone();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Location getStoredLocation() {
        return location.clone();
    }

    @Override
    public void teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        location = target.clone();
    }

    @Override
    public void faceLocation(Location target) {
        StandInServer.face(location, target);
    }

    @Override
    public MetadataStore data() {
        return this;
    }

    @Override
    public void set(NPC.Metadata key, Object value) {
        // Every key but GLOWING is dropped here, unlike Citizens, whose metadata store keeps each
        // value it is given.
        if (key == NPC.Metadata.GLOWING) glowing = (Boolean) value;
    }

    boolean isGlowing() {
        return glowing;
    }
}

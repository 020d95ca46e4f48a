// Stand-in for the FancyNpcs API's Npc. Changes to its data reach the players only when they are
// sent with moveForAll or updateForAll; getViewed holds what the players were last sent. Arm
// swings and per-player views are not shown.
package de.oliver.fancynpcs.api;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import standin.StandInServer;

public class Npc {

    private final NpcData data;
    private final NpcData viewed;
    private final int entityId;
    private boolean dirty;

    public Npc(NpcData data, int entityId) {
        this.data = data;
        this.entityId = entityId;
        this.viewed = new NpcData(data.getId(), data.getName(), data.getLocation().clone());
    }

    public NpcData getData() {
        return data;
    }

    /** What the players were last sent. */
    public NpcData getViewed() {
        return viewed;
    }

    public int getEntityId() {
        return entityId;
    }

    public void moveForAll() {
        moveForAll(true);
    }

    public void moveForAll(boolean swingArm) {
        viewed.setLocation(data.getLocation().clone());
    }

    public void updateForAll() {
        updateForAll(true);
    }

    public void updateForAll(boolean swingArm) {
        moveForAll(swingArm);
        viewed.setDisplayName(data.getDisplayName());
        viewed.setGlowing(data.isGlowing());
        viewed.setGlowingColor(data.getGlowingColor());
    }

    /** Turns the NPC's head towards the location as the player sees it. */
    public void lookAt(Player player, Location location) {
        StandInServer.face(viewed.getLocation(), location);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}

// Stand-in for the Paper server API's ArmorStand, with only the setters the plug-in calls.
package org.bukkit.entity;

public interface ArmorStand extends Entity {

    void setInvisible(boolean invisible);

    void setMarker(boolean marker);

    void setSmall(boolean small);

    void setGravity(boolean gravity);

    void setInvulnerable(boolean invulnerable);

    void setCanPickupItems(boolean canPickup);

    void setCustomNameVisible(boolean visible);
}

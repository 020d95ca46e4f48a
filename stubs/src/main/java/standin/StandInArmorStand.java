// Stand-in for a Paper server armor stand: keeps the settings it was given.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

final class StandInArmorStand extends StandInEntity implements ArmorStand {

    private boolean invisible;
    private boolean marker;
    private boolean small;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean canPickupItems = true;
    private boolean customNameVisible;

    StandInArmorStand(StandInWorld world, Location location, StandInScheduler scheduler) {
        super(world, location, UUID.randomUUID(), scheduler);
    }

    /**
     * These setters only record the flag in a field, while on the server each one changes the
     * entity itself.
     */
    @Override public void setInvisible(boolean invisible) { this.invisible = invisible; }
    @Override public void setMarker(boolean marker) { this.marker = marker; }
    @Override public void setSmall(boolean small) { this.small = small; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public void setCanPickupItems(boolean canPickup) { this.canPickupItems = canPickup; }
    @Override public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
}

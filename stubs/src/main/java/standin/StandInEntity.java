// Stand-in for a Paper server entity: where it is, its name, and whether it was removed.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

class StandInEntity implements Entity {

    private final StandInWorld world;
    private final StandInScheduler scheduler;
    private final UUID uniqueId;
    private Location location;
    private Component customName;
    private boolean removed;
    private boolean persistent = true;

    StandInEntity(StandInWorld world, Location location, UUID uniqueId, StandInScheduler scheduler) {
        this.world = world;
        this.location = location.clone();
        this.uniqueId = uniqueId;
        this.scheduler = scheduler;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean teleport(Location target) {
        if (removed) return false;
        location = target.clone();
        return true;
    }

    @Override
    public void remove() {
        removed = true;
        world.entities.remove(this);
    }

    @Override
    public boolean isValid() {
        return !removed;
    }

    @Override
    public void customName(Component name) {
        this.customName = name;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    Component customName() {
        return customName;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler.forEntity(this);
    }
}

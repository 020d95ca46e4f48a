// Stand-in for the Paper server API's Entity, with only the members the plug-in calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    boolean teleport(Location location);

    void remove();

    boolean isValid();

    void customName(Component name);

    void setPersistent(boolean persistent);

    EntityScheduler getScheduler();
}

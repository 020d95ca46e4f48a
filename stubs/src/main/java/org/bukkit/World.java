// Stand-in for the Paper server API's World, with only the members the plug-in calls.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public interface World {

    String getName();

    List<Player> getPlayers();

    Entity spawnEntity(Location location, EntityType type);

    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data);
}

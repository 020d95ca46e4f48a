// Stand-in for the Paper server API's Server, with only the members the plug-in and SchedulerUtil
// reach.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.PluginManager;

public interface Server {

    PluginManager getPluginManager();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    boolean isOwnedByCurrentRegion(Location location);

    boolean isOwnedByCurrentRegion(Entity entity);
}

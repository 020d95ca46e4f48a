// Stand-in for the FancyNpcs API's FancyNpcsPlugin: the running FancyNpcs plug-in, found by name.
package de.oliver.fancynpcs.api;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public interface FancyNpcsPlugin {

    static FancyNpcsPlugin get() {
        return Bukkit.getPluginManager().getPlugin("FancyNpcs") instanceof FancyNpcsPlugin fancy ? fancy : null;
    }

    NpcManager getNpcManager();

    JavaPlugin getPlugin();
}

// Stand-in for the Citizens API's CitizensAPI: the running Citizens plug-in, found by name.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;

public final class CitizensAPI {

    private CitizensAPI() {
    }

    public static CitizensPlugin getPlugin() {
        return Bukkit.getPluginManager().getPlugin("Citizens") instanceof CitizensPlugin citizens ? citizens : null;
    }

    public static boolean hasImplementation() {
        return getPlugin() != null;
    }

    public static NPCRegistry getNPCRegistry() {
        return getPlugin().getNPCRegistry();
    }
}

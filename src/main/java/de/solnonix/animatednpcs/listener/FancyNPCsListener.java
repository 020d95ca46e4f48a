/*
 * Bridges FancyNpcs events into the plugin. Once FancyNpcs reports its NPCs loaded, every NPC is
 * registered again through the NPC manager. Each NPC interaction is wrapped in an adapter and
 * handed to the shared NPC listener.
 */
package de.solnonix.animatednpcs.listener;

import de.oliver.fancynpcs.api.events.NpcInteractEvent;
import de.oliver.fancynpcs.api.events.NpcsLoadedEvent;
import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.integration.FancyNpcAdapter;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class FancyNPCsListener implements Listener {

    private final AnimatedNPCsPlugin plugin;

    public FancyNPCsListener(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onNpcsLoaded(NpcsLoadedEvent event) {
        plugin.getLogger().info("FancyNpcs finished loading. Registering NPCs...");
        plugin.getNpcManager().loadAllNPCs();
    }

    @EventHandler
    public void onNpcInteract(NpcInteractEvent event) {
        // Wrapping the NPC lets the shared listener work only on the adapter type.
        plugin.getNpcListener().onNpcInteract(new FancyNpcAdapter(event.getNpc()));
    }
}

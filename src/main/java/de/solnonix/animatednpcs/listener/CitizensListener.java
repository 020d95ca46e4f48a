/*
 * Forwards two Citizens events into the plugin. When Citizens reports that it has finished
 * enabling, the NPC manager registers every NPC. Each right-click on a Citizens NPC is wrapped in
 * a fresh adapter and passed to the shared NPC listener.
 */
package de.solnonix.animatednpcs.listener;

import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.integration.CitizensNpcAdapter;

import net.citizensnpcs.api.event.CitizensEnableEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Bridges Citizens events into the plugin, wrapping each NPC in a CitizensNpcAdapter so NPCListener
 * never handles Citizens types directly.
 */
public class CitizensListener implements Listener {

    private final AnimatedNPCsPlugin plugin;

    public CitizensListener(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onCitizensEnable(CitizensEnableEvent event) {
        plugin.getLogger().info("Citizens finished loading. Registering NPCs...");
        // Registration runs here, after Citizens announces it is loaded, and it runs again for
        // every enable event this listener receives.
        plugin.getNpcManager().loadAllNPCs();
    }

    @EventHandler
    public void onNpcRightClick(NPCRightClickEvent event) {
        // A new adapter is made per click; it holds only the NPC reference, so nothing has to be
        // released afterwards.
        plugin.getNpcListener().onNpcInteract(new CitizensNpcAdapter(event.getNPC()));
    }
}

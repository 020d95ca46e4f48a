/*
 * Adapts a Citizens NPC to NpcAdapter, so the plugin reads id, name and stored location through
 * one interface.
 */
package de.solnonix.animatednpcs.integration;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;

/**
 * Wraps a Citizens NPC; its numeric id becomes the string id.
 */
public class CitizensNpcAdapter implements NpcAdapter {

    private final NPC npc;

    public CitizensNpcAdapter(NPC npc) {
        this.npc = npc;
    }

    public NPC getNpc() {
        return npc;
    }

    @Override
    public String getId() {
        // Citizens ids are ints, so an NPC is addressed as "0" in commands and config keys such as
        // npc.0.
        return String.valueOf(npc.getId());
    }

    @Override
    public String getName() {
        return npc.getName();
    }

    @Override
    public Location getLocation() {
        return npc.getStoredLocation();
    }
}

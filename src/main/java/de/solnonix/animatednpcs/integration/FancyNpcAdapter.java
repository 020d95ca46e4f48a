package de.solnonix.animatednpcs.integration;

import de.oliver.fancynpcs.api.Npc;

import org.bukkit.Location;

/**
 * Wraps a FancyNpcs NPC. The name is the NPC's own name, which getNpcByName looks up, not its
 * display name, so a rainbow name tag never feeds back into it.
 */
public class FancyNpcAdapter implements NpcAdapter {

    private final Npc npc;

    public FancyNpcAdapter(Npc npc) {
        this.npc = npc;
    }

    public Npc getNpc() {
        return npc;
    }

    @Override
    public String getId() {
        return npc.getData().getId();
    }

    @Override
    public String getName() {
        return npc.getData().getName();
    }

    @Override
    public Location getLocation() {
        return npc.getData().getLocation();
    }

    @Override
    public int getEntityId() {
        return npc.getEntityId();
    }
}

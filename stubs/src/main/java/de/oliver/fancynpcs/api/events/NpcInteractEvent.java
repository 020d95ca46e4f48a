// Stand-in for the FancyNpcs API's NpcInteractEvent: a player clicked an NPC.
package de.oliver.fancynpcs.api.events;

import de.oliver.fancynpcs.api.Npc;

import org.bukkit.event.Event;

public class NpcInteractEvent extends Event {

    private final Npc npc;

    public NpcInteractEvent(Npc npc) {
        this.npc = npc;
    }

    public Npc getNpc() {
        return npc;
    }
}

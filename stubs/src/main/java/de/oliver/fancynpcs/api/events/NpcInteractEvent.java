// Stand-in for the FancyNpcs API's NpcInteractEvent: a player clicked an NPC.
package de.oliver.fancynpcs.api.events;

import de.oliver.fancynpcs.api.Npc;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class NpcInteractEvent extends Event {

    private final Npc npc;
    private final Player player;

    public NpcInteractEvent(Npc npc, Player player) {
        this.npc = npc;
        this.player = player;
    }

    public Npc getNpc() {
        return npc;
    }

    public Player getPlayer() {
        return player;
    }
}

// Stand-in for the Citizens API's NPCRightClickEvent: a player right-clicked an NPC.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.event.Event;

public class NPCRightClickEvent extends Event {

    private final NPC npc;

    public NPCRightClickEvent(NPC npc) {
        this.npc = npc;
    }

    public NPC getNPC() {
        return npc;
    }
}

// Stand-in for the Citizens API's NPCRegistry: every NPC, in creation order.
package net.citizensnpcs.api.npc;

public interface NPCRegistry extends Iterable<NPC> {

    NPC getById(int id);

    /** The NPCs ordered by id. */
    Iterable<NPC> sorted();
}

// Stand-in for the Citizens API's MetadataStore: an NPC's metadata values.
package net.citizensnpcs.api.npc;

public interface MetadataStore {

    void set(NPC.Metadata key, Object value);
}

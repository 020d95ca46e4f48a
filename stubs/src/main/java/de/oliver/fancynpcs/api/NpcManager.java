// Stand-in for the FancyNpcs API's NpcManager.
package de.oliver.fancynpcs.api;

import java.util.Collection;

public interface NpcManager {

    Npc getNpc(String name);

    Npc getNpcById(String id);

    Collection<Npc> getAllNpcs();
}

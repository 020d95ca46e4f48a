// Stand-in for the Citizens plug-in: its NPC registry, holding the NPCs created from the console
// with ids 0, 1, ..., and its right-click event when a player clicks one.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.citizensnpcs.api.CitizensPlugin;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

final class CitizensStandIn extends JavaPlugin implements CitizensPlugin, NPCRegistry, NpcHost {

    private final List<NPC> npcs = new ArrayList<>();

    @Override
    public NPCRegistry getNPCRegistry() {
        return this;
    }

    @Override
    public Iterator<NPC> iterator() {
        return new ArrayList<>(npcs).iterator();
    }

    @Override
    public NPC getById(int id) {
        for (NPC npc : npcs) {
            if (npc.getId() == id) return npc;
        }
        return null;
    }

    @Override
    public Iterable<NPC> sorted() {
        List<NPC> sorted = new ArrayList<>(npcs);
        sorted.sort(Comparator.comparingInt(NPC::getId));
        return sorted;
    }

    @Override
    public String create(String name, Location location) {
        NPC npc = new CitizensStandInNpc(npcs.size(), name, location);
        npcs.add(npc);
        return String.valueOf(npc.getId());
    }

    @Override
    public boolean click(String id) {
        NPC npc;
        try {
            npc = getById(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return false;
        }
        if (npc == null) return false;
        Bukkit.getPluginManager().callEvent(new NPCRightClickEvent(npc));
        return true;
    }

    @Override
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (NPC npc : npcs) {
            CitizensStandInNpc n = (CitizensStandInNpc) npc;
            lines.add(StandInServer.describe(String.valueOf(n.getId()), n.getName(), n.getName(), n.getStoredLocation(),
                    n.isGlowing(), null));
        }
        return lines;
    }
}

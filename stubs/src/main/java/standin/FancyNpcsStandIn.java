// Stand-in for the FancyNpcs plug-in: holds the NPCs created from the console, with ids f1, f2, ...
// in order of creation, and fires its interact event when a player clicks one.
package standin;

import de.oliver.fancynpcs.api.FancyNpcsPlugin;
import de.oliver.fancynpcs.api.Npc;
import de.oliver.fancynpcs.api.NpcData;
import de.oliver.fancynpcs.api.NpcManager;
import de.oliver.fancynpcs.api.events.NpcInteractEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

final class FancyNpcsStandIn extends JavaPlugin implements FancyNpcsPlugin, NpcManager, NpcHost {

    private final Map<String, Npc> npcs = new LinkedHashMap<>();
    private int nextEntityId = 1000;

    @Override
    public NpcManager getNpcManager() {
        return this;
    }

    @Override
    public JavaPlugin getPlugin() {
        return this;
    }

    @Override
    public Npc getNpc(String name) {
        for (Npc npc : npcs.values()) {
            if (npc.getData().getName().equals(name)) return npc;
        }
        return null;
    }

    @Override
    public Npc getNpcById(String id) {
        return npcs.get(id);
    }

    @Override
    public Collection<Npc> getAllNpcs() {
        return new ArrayList<>(npcs.values());
    }

    @Override
    public String create(String name, Location location) {
        String id = "f" + (npcs.size() + 1);
        npcs.put(id, new Npc(new NpcData(id, name, location), nextEntityId++));
        return id;
    }

    @Override
    public boolean click(String id) {
        Npc npc = npcs.get(id);
        if (npc == null) return false;
        Bukkit.getPluginManager().callEvent(new NpcInteractEvent(npc));
        return true;
    }

    @Override
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (Npc npc : npcs.values()) {
            NpcData seen = npc.getViewed();
            lines.add(StandInServer.describe(seen.getId(), seen.getName(), seen.getDisplayName(), seen.getLocation(),
                    seen.isGlowing(), seen.getGlowingColor()));
        }
        return lines;
    }
}

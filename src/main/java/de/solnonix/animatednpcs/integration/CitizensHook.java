/*
 * Adapts the Citizens NPC registry to NPCProvider by wrapping each Citizens NPC in a
 * CitizensNpcAdapter. The constructor reads the registry once, and only if a Citizens
 * implementation is present; while it is null, lookups return null, an empty list or false.
 * Methods that take an NpcAdapter act only on CitizensNpcAdapter instances and silently ignore any
 * other adapter. IDs are decimal strings of Citizens' integer ids, so a non-numeric id gives null
 * or false.
 */
package de.solnonix.animatednpcs.integration;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Citizens NPC integration.
 * 
 * Limitations compared to FancyNPCs:
 * - Look direction applies to all viewers (player parameter is ignored)
 * - No glow color (only binary glow)
 */
public class CitizensHook implements NPCProvider {

    /**
     * Set only when the constructor finds a Citizens implementation; otherwise it stays null for
     * the life of the hook.
     */
    private NPCRegistry registry;
    private final String version;

    public CitizensHook() {
        // Without an implementation there is no plug-in to ask, and the version stays unknown.
        this.version = CitizensAPI.hasImplementation()
                ? CitizensAPI.getPlugin().getPluginMeta().getVersion() : "unknown";
        
        if (CitizensAPI.hasImplementation()) {
            this.registry = CitizensAPI.getNPCRegistry();
        }
    }

    @Override
    public boolean isValid() {
        // Both checks are needed: the implementation is checked at call time, but the registry was
        // captured at construction, so a hook built before Citizens was available stays invalid
        // even after Citizens appears.
        return CitizensAPI.hasImplementation() && registry != null;
    }

    @Override
    public String getProviderVersion() {
        return version;
    }

    @Override
    public NpcAdapter getNpcByName(String name) {
        if (registry == null) return null;
        
        // Linear search over the registry by name
        for (NPC npc : registry) {
            // Exact, case-sensitive match on getName(); the first NPC in registry iteration order
            // wins, so when names repeat, the later NPCs cannot be found by name.
            if (npc.getName().equals(name)) {
                return new CitizensNpcAdapter(npc);
            }
        }
        return null;
    }

    @Override
    public NpcAdapter getNpcById(String id) {
        if (registry == null) return null;
        
        try {
            // "12" parses to 12, while "abc" or an empty string throws NumberFormatException and
            // yields null below.
            int npcId = Integer.parseInt(id);
            NPC npc = registry.getById(npcId);
            return npc != null ? new CitizensNpcAdapter(npc) : null;
        } catch (NumberFormatException e) {
            return null; // Invalid ID format
        }
    }

    @Override
    public Collection<NpcAdapter> getAllNpcs() {
        if (registry == null) return Collections.emptyList();
        
        // Wraps every NPC from registry.sorted() in a new adapter and returns a new list on each
        // call.
        return StreamSupport.stream(registry.sorted().spliterator(), false)
            .<NpcAdapter>map(CitizensNpcAdapter::new)
            .collect(Collectors.toList());
    }

    @Override
    public void moveNpc(NpcAdapter npc, Location location) {
        if (!(npc instanceof CitizensNpcAdapter citizensNpc)) return;
        
        // Teleports to a copy, so the caller can keep reusing and changing its own Location
        // object.
        citizensNpc.getNpc().teleport(
            location.clone(),
            PlayerTeleportEvent.TeleportCause.PLUGIN
        );
    }

    @Override
    public void moveNpcRaw(NpcAdapter npc, Location location) {
        // No separate raw move for Citizens; delegate to moveNpc
        moveNpc(npc, location);
    }

    @Override
    public void updateNpc(NpcAdapter npc) {
        // No-op for Citizens
    }

    @Override
    public void lookAtPlayer(NpcAdapter npc, Player player, Location location) {
        if (!(npc instanceof CitizensNpcAdapter citizensNpc)) return;
        
        // Player is ignored; the NPC faces the location for everyone
        citizensNpc.getNpc().faceLocation(location);
    }

    @Override
    public void setGlowing(NpcAdapter npc, boolean glow) {
        if (!(npc instanceof CitizensNpcAdapter citizensNpc)) return;
        
        // Glow is stored as a plain on/off metadata flag with no colour, which is why
        // setGlowingColor does nothing here.
        citizensNpc.getNpc().data().set(NPC.Metadata.GLOWING, glow);
    }

    @Override
    public void setGlowingColor(NpcAdapter npc, NamedTextColor color) {
        // Glow colors are not supported here; no-op
    }

    @Override
    public void setDisplayName(NpcAdapter npc, String displayName) {
        if (!(npc instanceof CitizensNpcAdapter citizensNpc)) return;
        
        citizensNpc.getNpc().setName(displayName);
    }

    @Override
    public boolean isNpcLoaded(String npcId) {
        if (registry == null) return false;
        
        try {
            int id = Integer.parseInt(npcId);
            // Parses the id the same way as getNpcById; the result is true only when the registry
            // holds that numeric id.
            return registry.getById(id) != null;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

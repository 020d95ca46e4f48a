/*
 * Tracks the NPCs that animations may act on and records each one's adapter and a copy of its
 * starting location. loadAllNPCs pulls every NPC from the provider and registers it, which also
 * gets its config and applies glow and hologram settings. unregisterNPC, restoreAllLocations and
 * reload move NPCs back to their recorded start locations. reload then clears tracking, reloads
 * config, restarts the animation manager and engine, and registers everything again.
 */
package de.solnonix.animatednpcs.manager;

import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.config.NPCConfig;
import de.solnonix.animatednpcs.integration.NpcAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

public class NPCManager {

    private final AnimatedNPCsPlugin plugin;
    /**
     * NPC records by id. isTracked reads this map, so the listeners ignore any NPC not in it.
     */
    private final Map<String, NPCData> trackedNPCs = new ConcurrentHashMap<>();
    /**
     * Cleared at the start of each load, so it holds the ids registered since the latest clear.
     */
    private final Set<String> loadedNPCIds = ConcurrentHashMap.newKeySet();

    public NPCManager(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
        // Loading at construction reaches the NPC provider and config manager through the plugin,
        // so they should be available before this manager is built. Failures are logged, not
        // thrown.
        loadAllNPCs();
    }

    public void loadAllNPCs() {
        // trackedNPCs is not cleared here, so registering an id that is already tracked replaces
        // its entry and applies its config again.
        loadedNPCIds.clear();
        int count = 0;

        try {
            Collection<NpcAdapter> allNpcs = plugin.getNPCProvider().getAllNpcs();
            for (NpcAdapter npc : allNpcs) {
                // Catching Throwable per NPC logs and skips a failing NPC while the rest still
                // load, and count includes only successes.
                try {
                    registerNPC(npc.getId(), npc);
                    count++;
                } catch (Throwable t) {
                    plugin.getLogger().warning("Could not load NPC " + npc.getId() + ": " + t);
                }
            }
            plugin.getLogger().info("Loaded " + count + " NPCs");
        } catch (Exception e) {
            // A failure outside the per-NPC step, such as fetching the list, ends the load with a
            // warning.
            plugin.getLogger().warning("Could not load NPCs: " + e.getMessage());
        }
    }

    public void registerNPC(String id, NpcAdapter npc) {
        Location loc = npc.getLocation();
        // The location is cloned here and again in the NPCData constructor, so the stored start
        // point does not follow later changes to the NPC's own Location object.
        NPCData data = new NPCData(id, npc, loc != null ? loc.clone() : null);
        trackedNPCs.put(id, data);
        loadedNPCIds.add(id);

        NPCConfig config = plugin.getConfigManager().getOrCreateNPCConfig(id);
        applyConfigToNPC(npc, config);
    }

    public void unregisterNPC(String id) {
        // Tracking is removed first, and an NPC with no recorded location is only untracked.
        NPCData data = trackedNPCs.remove(id);
        loadedNPCIds.remove(id);
        if (data != null && data.originalLocation != null) {
            try {
                // Any exception from moving the NPC back is ignored, so unregistering still
                // completes.
                plugin.getNPCProvider().moveNpc(data.npc, data.originalLocation);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    public NPCData getNPCData(String id) {
        return trackedNPCs.get(id);
    }

    public NPCData getNPCDataByNpc(NpcAdapter npc) {
        for (NPCData data : trackedNPCs.values()) {
            // Scans tracked entries linearly using the adapter's equals and returns the first
            // match or null.
            if (data.npc.equals(npc)) {
                return data;
            }
        }
        return null;
    }

    public NpcAdapter getNpc(String id) {
        NPCData data = trackedNPCs.get(id);
        return data != null ? data.npc : null;
    }

    public Collection<NPCData> getAllNPCData() {
        // A read-only view that still reflects later registrations and removals.
        return Collections.unmodifiableCollection(trackedNPCs.values());
    }

    public boolean isTracked(String id) {
        return trackedNPCs.containsKey(id);
    }

    public void restoreAllLocations() {
        for (NPCData data : trackedNPCs.values()) {
            if (data.originalLocation != null) {
                try {
                    plugin.getNPCProvider().moveNpc(data.npc, data.originalLocation);
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    public void reload() {
        // Locations are restored while the old entries are still tracked, because clearing first
        // would leave NPCs wherever animations moved them.
        restoreAllLocations();
        trackedNPCs.clear();
        loadedNPCIds.clear();
        // Config is reloaded before loadAllNPCs below, so re-registration reads the new settings.
        plugin.getConfigManager().load();
        plugin.getAnimationManager().restart();
        plugin.getAnimationManager().getEngine().reload();
        loadAllNPCs();
    }

    private void applyConfigToNPC(NpcAdapter npc, NPCConfig config) {
        // Only enabled settings are applied, and nothing here turns glow off or removes a
        // hologram.
        if (config.getGlowConfig().isEnabled()) {
            plugin.getNPCProvider().setGlowing(npc, true);
        }

        if (config.getHologramConfig().isEnabled()) {
            plugin.getHologramManager().createHologram(npc, config.getHologramConfig());
        }
    }

    /**
     * Per-NPC record holding the fixed start location and the current animated location. The dirty
     * flag marks that the animated location was set since the flag was last cleared.
     */
    public static class NPCData {
        private final String id;
        private final NpcAdapter npc;
        private final Location originalLocation;
        private Location animatedLocation;
        private boolean dirty;

        public NPCData(String id, NpcAdapter npc, Location originalLocation) {
            this.id = id;
            this.npc = npc;
            this.originalLocation = originalLocation != null ? originalLocation.clone() : null;
            // The animated location starts as a separate copy of the start location and is null
            // when the NPC had none.
            this.animatedLocation = originalLocation != null ? originalLocation.clone() : null;
            this.dirty = false;
        }

        public String getId() {
            return id;
        }

        public NpcAdapter getNpc() {
            return npc;
        }

        public Location getOriginalLocation() {
            // Returns a new copy on each call, so callers cannot change the stored start point.
            return originalLocation != null ? originalLocation.clone() : null;
        }

        public Location getAnimatedLocation() {
            // Returns the stored object itself, not a copy.
            return animatedLocation;
        }

        public void setAnimatedLocation(Location loc) {
            // Any assignment marks the record dirty, including null or an unchanged location.
            this.animatedLocation = loc;
            this.dirty = true;
        }

        public boolean isDirty() {
            return dirty;
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        public void resetLocation() {
            // Does nothing when there is no start location. Otherwise the animated location
            // becomes a fresh copy of it and the record is marked dirty.
            if (originalLocation != null) {
                this.animatedLocation = originalLocation.clone();
                this.dirty = true;
            }
        }
    }
}

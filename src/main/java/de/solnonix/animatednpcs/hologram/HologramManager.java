package de.solnonix.animatednpcs.hologram;

import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.config.NPCConfig;
import de.solnonix.animatednpcs.integration.NpcAdapter;
import de.solnonix.animatednpcs.util.SchedulerUtil;
import de.solnonix.animatednpcs.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

/**
 * Manages holographic text displays above NPCs using armor stands.
 * Each NPC can have multiple lines of text displayed above them.
 */
public class HologramManager {

    private final AnimatedNPCsPlugin plugin;
    /**
     * One entry per NPC id, keyed by NpcAdapter.getId(). Each list holds that NPC's stands with
     * the top line at index 0. Stands are added from scheduled tasks, so a list can be shorter
     * than the configured lines until those tasks have run.
     */
    private final Map<String, List<ArmorStand>> holograms = new ConcurrentHashMap<>();

    // Spacing between hologram lines
    private static final double LINE_SPACING = 0.3;

    // Base height offset above NPC (adjust based on NPC height)
    // Player: eye=1.62, height=1.8, head top=1.8
    private static final double BASE_HEIGHT = 1.8;

    public HologramManager(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Creates a hologram above an NPC based on the given config.
     *
     * @param npc The NPC to create hologram for
     * @param config The hologram configuration
     */
    public void createHologram(NpcAdapter npc, NPCConfig.HologramConfig config) {
        // Remove existing hologram first
        removeHologram(npc);

        final String npcId = npc.getId();  // Final for lambda capture
        final List<String> lines = config.getLines();
        if (lines == null || lines.isEmpty()) return;

        final Location npcLoc = npc.getLocation();
        if (npcLoc == null || npcLoc.getWorld() == null) return;

        // Use CopyOnWriteArrayList for thread-safe access across region threads
        final List<ArmorStand> stands = new CopyOnWriteArrayList<>();
        // The list is registered before any stand spawns. hasHologram therefore reports true right
        // away, and later updates find the list that the spawn tasks append to.
        holograms.put(npcId, stands);

        // Calculate starting height (lines go downward from top)
        double startHeight = BASE_HEIGHT + (lines.size() - 1) * LINE_SPACING;

        // Create armor stands for each line
        for (int i = 0; i < lines.size(); i++) {
            // Lines run downward and the bottom line always sits at BASE_HEIGHT. Example with 3
            // lines: startHeight = 1.8 + 2 * 0.3 = 2.4, so the lines sit at 2.4, 2.1 and 1.8 above
            // the NPC.
            final Location standLoc = npcLoc.clone().add(0, startHeight - (i * LINE_SPACING), 0);
            final String line = lines.get(i);

            // Spawn entity on the correct region thread for this location
            SchedulerUtil.runAtLocation(plugin, standLoc, () -> {
                // If a spawn fails, spawnStand returns null and that line is left out, so the list
                // ends up shorter than the configured lines.
                ArmorStand stand = spawnStand(standLoc, line);
                if (stand != null) {
                    stands.add(stand);
                    // A hologram removed or recreated before this task ran no longer holds the
                    // list, so its late stand goes at once.
                    if (holograms.get(npcId) != stands) stand.remove();
                }
            });
        }
    }

    /**
     * Removes the hologram for an NPC.
     *
     * @param npc The NPC whose hologram should be removed
     */
    public void removeHologram(NpcAdapter npc) {
        // The entry leaves the map before any entity is removed, so other calls no longer find it.
        // The entity removals themselves are only scheduled, not done yet.
        List<ArmorStand> stands = holograms.remove(npc.getId());
        if (stands == null) return;

        // Remove entities on their respective region threads
        for (ArmorStand stand : stands) {
            if (stand == null) continue;
            SchedulerUtil.runAtEntity(plugin, stand, stand::remove);
        }
    }

    /**
     * Updates hologram position when NPC moves.
     *
     * @param npc The NPC whose hologram should be updated
     * @param newNpcPos The new NPC position
     * @param enableBob Whether to enable bobbing animation
     * @param bobSpeed Speed of bob animation
     */
    public void updateHologramPosition(NpcAdapter npc, Location newNpcPos, boolean enableBob, double bobSpeed) {
        List<ArmorStand> stands = holograms.get(npc.getId());
        if (stands == null || stands.isEmpty()) return;

        if (newNpcPos == null || newNpcPos.getWorld() == null) return;

        // Height comes from the stands that actually exist, not from the configured line count.
        // Positions therefore line up with what has spawned so far.
        double startHeight = BASE_HEIGHT + (stands.size() - 1) * LINE_SPACING;
        // bobSpeed scales wall-clock seconds. At bobSpeed 1 one bob cycle takes 2π ≈ 6.3 s, with
        // an amplitude of 0.05 blocks, and each line is shifted by 0.5 rad.
        double time = System.currentTimeMillis() / 1000.0 * bobSpeed;

        for (int i = 0; i < stands.size(); i++) {
            ArmorStand stand = stands.get(i);
            // A missing or dead stand is skipped but keeps its index, so the other lines keep
            // their slots.
            if (stand == null || !stand.isValid()) continue;

            // Calculate bob offset (different phase for each line)
            double bobOffset = 0;
            if (enableBob) {
                bobOffset = Math.sin(time + (i * 0.5)) * 0.05;  // Subtle bob
            }

            final Location targetLoc = newNpcPos.clone().add(0, startHeight - (i * LINE_SPACING) + bobOffset, 0);
            // Zeroing yaw and pitch stops the stands from taking on the NPC's rotation.
            targetLoc.setYaw(0);
            targetLoc.setPitch(0);

            // Teleport on entity's region thread (Folia-safe)
            SchedulerUtil.runAtEntity(plugin, stand, () -> stand.teleport(targetLoc));
        }
    }

    /**
     * Updates the text content of an existing hologram.
     * Existing lines are renamed in place; missing lines are spawned and excess lines removed.
     *
     * @param npc The NPC whose hologram text should be updated
     * @param newLines The new lines to display
     */
    public void updateHologramText(NpcAdapter npc, List<String> newLines) {
        String npcId = npc.getId();
        List<ArmorStand> stands = holograms.get(npcId);
        if (stands == null) return;

        // Update existing lines
        int minSize = Math.min(stands.size(), newLines.size());
        // Only indexes present in both the old and the new lines are renamed here. Extra or
        // missing lines are handled below.
        for (int i = 0; i < minSize; i++) {
            ArmorStand stand = stands.get(i);
            if (stand == null) continue;

            String newLine = newLines.get(i);

            // Update on entity's region thread (Folia-safe)
            SchedulerUtil.runAtEntity(plugin, stand, () -> {
                stand.customName(TextUtil.parse(newLine));
            });
        }

        // Handle added/removed lines
        if (newLines.size() > stands.size()) {
            // Need to add more stands
            Location npcLoc = npc.getLocation();
            // Without a usable NPC location the renames above are already scheduled, but the extra
            // lines are not spawned.
            if (npcLoc == null || npcLoc.getWorld() == null) return;

            // New lines are placed for the new line count. Existing stands keep their old heights
            // until updateHologramPosition recomputes them.
            double startHeight = BASE_HEIGHT + (newLines.size() - 1) * LINE_SPACING;

            for (int i = stands.size(); i < newLines.size(); i++) {
                final Location standLoc = npcLoc.clone().add(0, startHeight - (i * LINE_SPACING), 0);
                final String line = newLines.get(i);
                final int index = i;

                SchedulerUtil.runAtLocation(plugin, standLoc, () -> {
                    // A line that an earlier update's task has spawned meanwhile is renamed, not
                    // spawned twice.
                    if (stands.size() > index) {
                        stands.get(index).customName(TextUtil.parse(line));
                        return;
                    }
                    ArmorStand stand = spawnStand(standLoc, line);
                    if (stand != null) {
                        stands.add(stand);
                        if (holograms.get(npcId) != stands) stand.remove();
                    }
                });
            }
        } else if (newLines.size() < stands.size()) {
            // Need to remove excess stands
            List<ArmorStand> toRemove = new ArrayList<>(stands.subList(newLines.size(), stands.size()));
            // subList is a view, so it is copied before clearing. Clearing first takes the stands
            // out of the live list, so position updates stop moving them.
            stands.subList(newLines.size(), stands.size()).clear();

            for (ArmorStand stand : toRemove) {
                if (stand == null) continue;
                // Remove on entity's region thread (Folia-safe)
                SchedulerUtil.runAtEntity(plugin, stand, stand::remove);
            }
        }
    }

    /**
     * Removes all holograms.
     */
    public void removeAll() {
        for (Map.Entry<String, List<ArmorStand>> entry : holograms.entrySet()) {
            for (ArmorStand stand : entry.getValue()) {
                if (stand == null) continue;
                // Remove on entity's region thread (Folia-safe)
                SchedulerUtil.runAtEntity(plugin, stand, stand::remove);
            }
        }
        holograms.clear();
    }

    /**
     * Checks if an NPC has a hologram.
     *
     * @param npc The NPC to check
     * @return true if hologram exists
     */
    public boolean hasHologram(NpcAdapter npc) {
        return holograms.containsKey(npc.getId());
    }

    /**
     * Spawns a single armor stand with the given text.
     * Must be called on the appropriate region thread (use SchedulerUtil.runAtLocation).
     */
    private ArmorStand spawnStand(Location location, String text) {
        // Every failure is logged and turned into null, so one bad line does not abort the
        // caller's loop.
        try {
            ArmorStand stand = (ArmorStand) location.getWorld().spawnEntity(
                    location,
                    EntityType.ARMOR_STAND
            );

            // Configure armor stand properties
            stand.setInvisible(true);        // No model visible
            stand.setMarker(true);           // Smaller hitbox
            stand.setSmall(true);            // Smaller size
            stand.setGravity(false);         // Don't fall
            stand.setInvulnerable(true);     // Can't be damaged
            stand.setCanPickupItems(false);  // Can't pickup items
            stand.setPersistent(false);      // Not saved with the chunk

            // Set the hologram text using Adventure API
            stand.customName(TextUtil.parse(text));
            stand.setCustomNameVisible(true);

            return stand;
        } catch (Throwable t) {
            plugin.getLogger().warning("[HOLOGRAM] Failed to spawn hologram line: " + t.getMessage());
            return null;
        }
    }
}

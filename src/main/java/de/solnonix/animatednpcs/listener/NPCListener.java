/*
 * Triggers configured animations and sounds on tracked NPCs when players join or interact with
 * them. On join, an NPC from the provider gets its join animation if it is tracked, has a config
 * with that animation enabled, and stands in the player's world within range. Interactions arrive
 * through onNpcInteract, which keeps a per-NPC timestamp map to enforce the interaction animation
 * cooldown.
 */
package de.solnonix.animatednpcs.listener;

import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.animation.AnimationEngine;
import de.solnonix.animatednpcs.animation.AnimationType;
import de.solnonix.animatednpcs.config.NPCConfig;
import de.solnonix.animatednpcs.integration.NpcAdapter;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class NPCListener implements Listener {

    private final AnimatedNPCsPlugin plugin;

    public NPCListener(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // The warning goes only to players holding the admin permission.
        if (plugin.isBothNPCPluginsDetected() && player.hasPermission("animatednpcs.admin")) {
            player.sendMessage("§c[AnimatedNPCs] §eBoth FancyNpcs and Citizens are installed!");
            player.sendMessage("§c[AnimatedNPCs] §ePlease remove one to avoid conflicts.");
        }

        for (NpcAdapter npc : plugin.getNPCProvider().getAllNpcs()) {
            String id = npc.getId();
            if (!plugin.getNpcManager().isTracked(id)) continue;

            NPCConfig config = plugin.getConfigManager().getNPCConfig(id);
            if (config == null) continue;

            NPCConfig.PlayerJoinAnimationConfig pjac = config.getPlayerJoinAnimationConfig();
            if (!pjac.isEnabled()) continue;

            Location npcLoc = npc.getLocation();
            // Skips NPCs with no location or world and those in another world, since Bukkit's
            // distanceSquared rejects points in different worlds.
            if (npcLoc == null || npcLoc.getWorld() == null || !npcLoc.getWorld().equals(player.getWorld())) {
                continue;
            }

            double distanceSq = npcLoc.distanceSquared(player.getLocation());
            // Compares squared values to avoid a square root: a range of 10 admits squared
            // distances up to 100, which is 10 blocks.
            if (distanceSq <= pjac.getRange() * pjac.getRange()) {
                // An unknown type key yields null and is skipped without a message.
                AnimationType type = AnimationType.fromConfigKey(pjac.getType());
                if (type != null) {
                    plugin.getAnimationManager().getEngine().triggerAnimation(id, type);
                }
            }
        }
    }

    /**
     * Does the same as the FancyNpcs load handler and re-registers all NPCs through the NPC
     * manager.
     */
    public void onFancyNpcsLoaded() {
        plugin.getLogger().info("FancyNpcs finished loading. Registering NPCs...");
        plugin.getNpcManager().loadAllNPCs();
    }

    public void onNpcInteract(NpcAdapter npc) {
        String id = npc.getId();
        if (!plugin.getNpcManager().isTracked(id)) return;

        NPCConfig config = plugin.getConfigManager().getNPCConfig(id);
        if (config == null) return;

        long now = System.currentTimeMillis();
        AnimationEngine engine = plugin.getAnimationManager().getEngine();

        NPCConfig.InteractionAnimationConfig iac = config.getInteractionAnimationConfig();
        // The cooldown is in ticks, converted at 50 ms each, so a cooldown of 20 needs 1000 ms
        // since the last accepted interaction. An NPC with no entry defaults to 0, so its first
        // interaction always passes.
        if (iac.isEnabled() && now - getLastInteraction(id) >= iac.getCooldown() * 50L) {
            AnimationType type = AnimationType.fromConfigKey(iac.getType());
            if (type != null) {
                engine.triggerAnimation(id, type);
            }
            // The timestamp is stored even when the type key is unknown, so the cooldown still
            // starts.
            setLastInteraction(id, now);
        }

        // Sound ignores the animation cooldown and needs both the overall sound switch and the
        // interaction switch on.
        if (config.getSoundConfig().isEnabled() && config.getSoundConfig().getInteraction().isEnabled()) {
            plugin.getSoundManager().playInteraction(config, id, npc.getLocation());
        }
    }

    /**
     * Epoch-millisecond times of the last accepted interaction, keyed by NPC id and kept for the
     * life of the listener.
     */
    private final Map<String, Long> lastInteractions = new HashMap<>();

    private long getLastInteraction(String id) {
        return lastInteractions.getOrDefault(id, 0L);
    }

    private void setLastInteraction(String id, long time) {
        lastInteractions.put(id, time);
    }
}

/*
 * Plays configured ambient and interaction sounds for NPCs, throttled per NPC id. Ambient sounds
 * are rate-limited against the animation engine's tick counter and interaction sounds against
 * wall-clock milliseconds. Both paths then schedule a task at the location that plays the sound to
 * each player in that world within range. The two maps hold the last play time per NPC id and are
 * emptied by clear, or for a single interaction entry by resetInteractionCooldown.
 */
package de.solnonix.animatednpcs.sound;

import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.config.NPCConfig;
import de.solnonix.animatednpcs.util.SchedulerUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class SoundManager {

    private final AnimatedNPCsPlugin plugin;

    /**
     * Last engine tick at which each NPC's ambient sound played; an absent entry counts as tick 0.
     */
    private final Map<String, Integer> ambientTickTracker = new ConcurrentHashMap<>();
    private final Map<String, Long> interactionCooldowns = new ConcurrentHashMap<>();

    public SoundManager(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    public void playAmbient(NPCConfig config, String npcId, Location location) {
        NPCConfig.SoundConfig sc = config.getSoundConfig();
        if (!sc.isEnabled() || !sc.getAmbient().isEnabled()) return;

        int interval = sc.getAmbient().getInterval();
        int lastTick = ambientTickTracker.getOrDefault(npcId, 0);
        int currentTick = plugin.getAnimationManager().getEngine().getTick();

        // With interval 40 and no prior entry, tick 30 is skipped, while tick 40 plays and records
        // 40, so the next play comes at tick 80.
        if (currentTick - lastTick < interval) return;
        ambientTickTracker.put(npcId, currentTick);

        playSoundAt(location, sc.getAmbient().getType(),
                (float) sc.getAmbient().getVolume(), (float) sc.getAmbient().getPitch(),
                sc.getAmbient().getRange());
    }

    public void playInteraction(NPCConfig config, String npcId, Location location) {
        NPCConfig.SoundConfig sc = config.getSoundConfig();
        if (!sc.isEnabled() || !sc.getInteraction().isEnabled()) return;

        long now = System.currentTimeMillis();
        long lastInteract = interactionCooldowns.getOrDefault(npcId, 0L);

        // The cooldown is configured in ticks and converted at 50 ms per tick, so a cooldown of 20
        // means 1000 ms between plays.
        if (now - lastInteract < sc.getInteraction().getCooldown() * 50L) return;
        interactionCooldowns.put(npcId, now);

        // Interaction sounds use a fixed 10-block range, whereas ambient sounds take their range
        // from config.
        playSoundAt(location, sc.getInteraction().getType(),
                (float) sc.getInteraction().getVolume(), (float) sc.getInteraction().getPitch(),
                10.0);
    }

    private void playSoundAt(Location location, String soundName, float volume, float pitch, double range) {
        if (location == null || location.getWorld() == null) return;

        SchedulerUtil.runAtLocation(plugin, location, () ->
            playSoundAtSync(location, soundName, volume, pitch, range)
        );
    }

    private void playSoundAtSync(Location location, String soundName, float volume, float pitch, double range) {
        Sound sound = resolveSound(soundName);
        // Unknown sound names resolve to null and play nothing.
        if (sound == null || location == null || location.getWorld() == null) return;

        // Comparing squared distances avoids a square root per player; range 10 admits players
        // with a squared distance up to 100.
        double rangeSq = range * range;
        for (Player player : location.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(location) <= rangeSq) {
                player.playSound(location, sound, volume, pitch);
            }
        }
    }

    private Sound resolveSound(String soundName) {
        try {
            return Sound.valueOf(soundName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void clear() {
        ambientTickTracker.clear();
        interactionCooldowns.clear();
    }

    public void resetInteractionCooldown(String npcId) {
        interactionCooldowns.remove(npcId);
    }
}

/*
 * Spawns a named particle effect at a location by handing the work to SchedulerUtil.runAtLocation,
 * then resolving the particle name and spawning it in the location's world from inside the
 * scheduled task. Particles that need dust data get fixed aqua colouring, and names that match no
 * Particle constant fall back to END_ROD.
 */
package de.solnonix.animatednpcs.particle;

import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.util.SchedulerUtil;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

public class ParticleManager {

    private final AnimatedNPCsPlugin plugin;

    public ParticleManager(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    public void spawnParticle(Location location, String particleType, int count,
                               double offsetX, double offsetY, double offsetZ, double speed) {
        // Checked before scheduling so nothing is queued for a location without a world; the task
        // checks the world again when it runs.
        if (location == null || location.getWorld() == null) return;

        SchedulerUtil.runAtLocation(plugin, location, () ->
            spawnParticleSync(location, particleType, count, offsetX, offsetY, offsetZ, speed)
        );
    }

    private void spawnParticleSync(Location location, String particleType, int count,
                                    double offsetX, double offsetY, double offsetZ, double speed) {
        World world = location.getWorld();
        if (world == null) return;

        Particle particle = getParticleType(particleType);
        if (particle == null) return;

        Object data = null;
        // DustOptions and DustTransition particles need a data object to spawn, so they get aqua
        // (fading to white for transitions) at size 1.0, while other types spawn without data.
        if (particle.getDataType().equals(Particle.DustOptions.class)) {
            data = new Particle.DustOptions(Color.AQUA, 1.0f);
        } else if (particle.getDataType().equals(Particle.DustTransition.class)) {
            data = new Particle.DustTransition(Color.AQUA, Color.WHITE, 1.0f);
        }

        if (data != null) {
            world.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ,
                    speed, data);
        } else {
            world.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ,
                    speed);
        }
    }

    private Particle getParticleType(String particleName) {
        try {
            // Matching ignores case, so "flame" resolves to FLAME.
            return Particle.valueOf(particleName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return Particle.END_ROD;
        }
    }
}

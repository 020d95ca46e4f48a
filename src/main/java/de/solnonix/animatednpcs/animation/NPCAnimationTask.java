/*
 * Drives per-tick procedural animation for every managed NPC that has a config. Each run builds a
 * short-lived worker per NPC, which applies the enabled continuous effects and at most one active
 * one-shot gesture to a fresh clone of the NPC's original location, then sends the result to the
 * NPC provider. Per-NPC phases, gesture flags, the queue and the loop progress live in an
 * AnimationState map keyed by NPC id, so they survive between ticks while the location itself is
 * rebuilt every tick. After moving, each worker runs look-at, particles, hologram, glow, nametag,
 * sound, and the random, idle and loop triggers. Triggers only set flags, which the movement step
 * consumes on the next run; external callers write into the same state through the public trigger,
 * queue, clear and stop methods.
 */
package de.solnonix.animatednpcs.animation;

import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.config.NPCConfig;
import de.solnonix.animatednpcs.integration.NpcAdapter;
import de.solnonix.animatednpcs.manager.NPCManager;
import de.solnonix.animatednpcs.util.ColorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Every timing in this class is counted in calls to run, and the tick field is that count;
 * scheduling is left to the caller.
 */
public class NPCAnimationTask implements Runnable {

    private final AnimatedNPCsPlugin plugin;
    /**
     * Entries are created lazily by the worker constructor or by queueAnimation, and only reload
     * removes them. An NPC whose config lookup returns null for a tick keeps its state untouched.
     */
    private final Map<String, AnimationState> states = new HashMap<>();
    /**
     * Holds the last location that hasLocationChanged accepted for each NPC id. It is consulted
     * only on the dirty path with no animation; animated sends never update it.
     */
    private final Map<String, Location> lastSentLocations = new HashMap<>();
    /**
     * One counter shared by all NPCs, so interval checks such as tick % n fire on the same ticks
     * for every NPC with the same interval.
     */
    private int tick = 0;

    /**
     * Squared distance, so the real threshold is sqrt(0.000001) = 0.001 blocks.
     */
    private static final double LOCATION_THRESHOLD_SQ = 0.000001;
    /**
     * Applies to yaw and pitch alike, in degrees.
     */
    private static final double ROTATION_THRESHOLD = 0.5;

    public NPCAnimationTask(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    public int getTick() {
        return tick;
    }

    /**
     * Peak vertical offset of the float effect in blocks. With the phase step of 0.06 per tick,
     * one rise and fall takes 2π / 0.06 ≈ 105 ticks.
     */
    private static final double FLOAT_AMPLITUDE = 0.12;
    /**
     * Breathing advances its phase by BREATHING_FREQUENCY (0.06 rad) per tick, the same period as
     * float, but with a peak of only 0.008 blocks.
     */
    private static final double BREATHING_AMPLITUDE = 0.008;
    private static final double BREATHING_FREQUENCY = 0.06;
    /**
     * Micro-movement targets are drawn uniformly in ±0.6 degrees of yaw and ±0.003 blocks of
     * height.
     */
    private static final double MICRO_AMPLITUDE_YAW = 0.6;
    private static final double MICRO_AMPLITUDE_BODY = 0.003;

    @Override
    public void run() {
        tick++;
        // Wrap around before the counter overflows
        if (tick >= Integer.MAX_VALUE - 1) tick = 1;

        // When there are no NPCs the run returns right after the counter has advanced, so tick
        // keeps counting even then.
        Collection<NPCManager.NPCData> allData = plugin.getNpcManager().getAllNPCData();
        if (allData.isEmpty()) return;

        // All workers are built before any is processed. Construction fetches each config, creates
        // missing state and refreshes basePitch, and an NPC with no config is skipped for this
        // tick only.
        List<NPCWorker> workers = new ArrayList<>(allData.size());
        for (NPCManager.NPCData data : allData) {
            NPCConfig config = plugin.getConfigManager().getNPCConfig(data.getId());
            if (config == null) continue;
            workers.add(new NPCWorker(data, config));
        }

        for (NPCWorker w : workers) {
            w.process();
        }
    }

    /**
     * Holds one NPC's data, config and state for a single tick and is discarded once process
     * returns, so only AnimationState carries values into the next tick.
     */
    private class NPCWorker {
        final NPCManager.NPCData data;
        final NPCConfig config;
        final String id;
        final NpcAdapter npc;
        /**
         * base is the stored original location. animated starts as a clone of it every tick, so
         * offsets never pile up from tick to tick and every effect adds to the base rather than to
         * the last sent position.
         */
        final Location base;
        final Location animated;
        final AnimationState state;

        NPCWorker(NPCManager.NPCData data, NPCConfig config) {
            this.data = data;
            this.config = config;
            this.id = data.getId();
            this.npc = data.getNpc();
            this.base = data.getOriginalLocation();
            this.animated = base != null ? base.clone() : null;
            // basePitch is reloaded from the original location each tick. Pitch gestures therefore
            // oscillate around the current base pitch, and finishOneShot restores exactly that
            // value.
            this.state = states.computeIfAbsent(id, k -> new AnimationState());
            if (base != null) {
                state.basePitch = base.getPitch();
            }
        }

        void process() {
            // With no original location the method returns before any handler runs, so look-at,
            // particles, sounds and all triggers are skipped for this NPC as well.
            if (base == null || animated == null) return;

            // moved turns true whenever a continuous effect is enabled, even if its offset happens
            // to be zero this tick. Any NPC with such an effect is therefore sent to the provider
            // every tick.
            boolean moved = false;

            // Effects stack in this order: float, idle, breathing and micro add height; rotate
            // sets yaw outright; idle, micro and some one-shots add to the yaw already set. Rotate
            // must come first, or it would overwrite their yaw offsets.
            if (config.isAnimationEnabled(AnimationType.FLOAT)) {
                applyFloat();
                moved = true;
            }
            if (config.isAnimationEnabled(AnimationType.ROTATE)) {
                applyRotate();
                moved = true;
            }
            if (config.isAnimationEnabled(AnimationType.IDLE)) {
                applyIdle();
                moved = true;
            }
            if (config.isAnimationEnabled(AnimationType.BREATHING)) {
                applyBreathing();
                moved = true;
            }
            if (config.isAnimationEnabled(AnimationType.MICRO_MOVEMENTS)) {
                applyMicroMovements();
                moved = true;
            }
            // Sit needs both the config switch and the toggled state flag; toggling happens
            // through triggerAnimation or triggerInWorker.
            if (config.isAnimationEnabled(AnimationType.SIT) && state.sitActive) {
                applySit();
                moved = true;
            }

            // The one-shot runs after the continuous effects, so its offsets stack on top of them,
            // and a finished gesture's pitch reset lands in this same send.
            if (handleOneShotAnimations()) {
                moved = true;
            }

            // On a successful send dirty is cleared. If the provider throws, the exception is
            // swallowed and dirty keeps its value.
            if (moved) {
                data.setAnimatedLocation(animated);
                try {
                    plugin.getNPCProvider().moveNpc(npc, animated);
                    // Logged only on ticks divisible by 100 to keep the log volume down.
                    if (tick % 100 == 0) plugin.getLogger().info("[DEBUG] moveSENT npc=" + id + " y=" + String.format("%.4f", animated.getY()) + " pitch=" + String.format("%.1f", animated.getPitch()) + " yaw=" + String.format("%.1f", animated.getYaw()));
                    data.setDirty(false);
                } catch (Exception ignored) {}
            } else if (data.isDirty()) {
                // With nothing animating, animated still equals the base. A dirty NPC is resent
                // only if that differs from the last accepted location by more than the
                // thresholds; otherwise the flag is simply cleared.
                if (hasLocationChanged(id, animated)) {
                    data.setAnimatedLocation(animated);
                    try {
                        plugin.getNPCProvider().moveNpc(npc, animated);
                        data.setDirty(false);
                    } catch (Exception ignored) {}
                } else {
                    data.setDirty(false);
                }
            }

            // These handlers run every tick whether or not the NPC moved. The trigger handlers at
            // the end only set flags, which the movement step above plays from the next tick on.
            handleLookAt();
            handleParticles();
            handleAuraParticles();
            handleProximityParticles();
            handleHologramUpdates();
            handleGlowEffects();
            handleNametagEffects();
            handleSounds();
            handleRandomTriggers();
            handleRandomIdleAnimations();
            handleLoopAnimations();
        }

        private void applyFloat() {
            // Example: at floatPhase 0 the offset is 0; near tick 26 the phase reaches about π/2
            // and the offset is +0.12 blocks.
            double offset = Math.sin(state.floatPhase) * FLOAT_AMPLITUDE;
            animated.add(0, offset, 0);
            state.floatPhase += 0.06;
        }

        private void applyRotate() {
            // Yaw is set, not added, so the original yaw is replaced. At 0.8 degrees per tick a
            // full turn takes 360 / 0.8 = 450 ticks, and subtracting 360 keeps the counter in [0,
            // 360).
            animated.setYaw((float) (state.rotationYaw % 360));
            state.rotationYaw += 0.8;
            if (state.rotationYaw >= 360) state.rotationYaw -= 360;
        }

        private void applyIdle() {
            // Yaw sways ±1.2 degrees with a period of 2π / 0.03 ≈ 209 ticks, and height bobs
            // ±0.015 blocks at 1.5 times that frequency.
            double sway = Math.sin(state.idlePhase) * 1.2;
            animated.setYaw((float) ((animated.getYaw() + sway) % 360));
            double bob = Math.sin(state.idlePhase * 1.5) * 0.015;
            animated.add(0, bob, 0);
            state.idlePhase += 0.03;
        }

        private void applyBreathing() {
            double offset = Math.sin(state.breathingPhase) * BREATHING_AMPLITUDE;
            animated.add(0, offset, 0);
            state.breathingPhase += BREATHING_FREQUENCY;
        }

        private void applyMicroMovements() {
            // The configured interval must not be zero, because tick % 0 throws
            // ArithmeticException. On matching ticks fresh targets are drawn, and the current
            // offsets then chase them.
            if (tick % config.getBehaviorConfig().getRandomMicroInterval() == 0) {
                state.microTargetYaw = (Math.random() - 0.5) * MICRO_AMPLITUDE_YAW * 2;
                state.microTargetBody = (Math.random() - 0.5) * MICRO_AMPLITUDE_BODY * 2;
            }
            // Ease the current offsets towards their targets
            state.microCurrentYaw += (state.microTargetYaw - state.microCurrentYaw) * 0.1;
            // Each tick closes 10% of the remaining gap. Example: moving from 0 towards a target
            // of 0.5, the offset goes 0.05, 0.095, 0.1355.
            state.microCurrentBody += (state.microTargetBody - state.microCurrentBody) * 0.1;
            animated.setYaw((float) ((animated.getYaw() + state.microCurrentYaw) % 360));
            animated.add(0, state.microCurrentBody, 0);
        }

        private void applySit() {
            // The half-block drop is applied to the fresh clone each tick, so it never
            // accumulates.
            animated.add(0, -0.5, 0);
        }

        /**
         * At most one gesture plays per tick, chosen by this fixed order; any other set flags
         * wait. All gestures share one oneShotTick, and starting any gesture resets it to 0. A
         * true result counts as movement for the send in process.
         */
        private boolean handleOneShotAnimations() {
            if (config.isAnimationEnabled(AnimationType.WAVE) && state.waveActive) {
                oneShotWave();
                return true;
            }
            if (config.isAnimationEnabled(AnimationType.NOD) && state.nodActive) {
                oneShotNod();
                return true;
            }
            if (config.isAnimationEnabled(AnimationType.JUMP) && state.jumpActive) {
                oneShotJump();
                return true;
            }
            if (config.isAnimationEnabled(AnimationType.CLAP) && state.clapActive) {
                oneShotClap();
                return true;
            }
            if (config.isAnimationEnabled(AnimationType.FACEPALM) && state.facepalmActive) {
                oneShotFacepalm();
                return true;
            }
            if (config.isAnimationEnabled(AnimationType.CELEBRATE) && state.celebrateActive) {
                oneShotCelebrate();
                return true;
            }
            if (config.isAnimationEnabled(AnimationType.POINT) && state.pointActive) {
                oneShotPoint();
                return true;
            }
            if (config.isAnimationEnabled(AnimationType.SALUTE) && state.saluteActive) {
                oneShotSalute();
                return true;
            }
            if (config.isAnimationEnabled(AnimationType.WAVE2) && state.wave2Active) {
                oneShotWave2();
                return true;
            }
            if (config.isAnimationEnabled(AnimationType.THINK) && state.thinkActive) {
                oneShotThink();
                return true;
            }
            if (config.isAnimationEnabled(AnimationType.LAUGH) && state.laughActive) {
                oneShotLaugh();
                return true;
            }
            // Every flag still set belongs to a type disabled in config. It does not play: the
            // flags are dropped and the queue or loop moves on.
            if (isAnyOneShotActive()) {
                state.waveActive = state.nodActive = state.jumpActive = state.clapActive = false;
                state.facepalmActive = state.celebrateActive = state.pointActive = state.saluteActive = false;
                state.wave2Active = state.thinkActive = state.laughActive = false;
                advanceToNextInQueue();
            }
            return false;
        }

        /**
         * Clears only the finished type's flag, resets the shared counter and puts the clone's
         * pitch back to base for this tick's send. It then starts the next queued or looped entry,
         * which first plays on the next tick.
         */
        private void finishOneShot(AnimationType type) {
            switch (type) {
                case WAVE -> state.waveActive = false;
                case NOD -> state.nodActive = false;
                case JUMP -> state.jumpActive = false;
                case CLAP -> state.clapActive = false;
                case FACEPALM -> state.facepalmActive = false;
                case CELEBRATE -> state.celebrateActive = false;
                case POINT -> state.pointActive = false;
                case SALUTE -> state.saluteActive = false;
                case WAVE2 -> state.wave2Active = false;
                case THINK -> state.thinkActive = false;
                case LAUGH -> state.laughActive = false;
                default -> {}
            }
            state.oneShotTick = 0;
            animated.setPitch(state.basePitch);
            plugin.getLogger().info("[DEBUG] anim END npc=" + id + " type=" + type.getConfigKey());
            advanceToNextInQueue();
        }

        /**
         * currentQueuedIndex points at the entry now playing; entry 0 is started by
         * queueAnimation, or here from index -1 when it was queued behind a running one-shot.
         * When the last entry finishes, the queue is cleared and control falls through to the
         * loop queue. The loop index wraps with modulo, so the loop repeats until
         * cleared. A key that fromConfigKey does not recognise starts nothing.
         */
        private void advanceToNextInQueue() {
            if (!state.animationQueue.isEmpty()) {
                state.currentQueuedIndex++;
                // Example: with queue [wave, nod] and index 0, the end of wave moves the index to
                // 1 and starts nod. When nod ends the index is 2, equal to the size, so the queue
                // is cleared and the index reset.
                if (state.currentQueuedIndex < state.animationQueue.size()) {
                    String next = state.animationQueue.get(state.currentQueuedIndex);
                    AnimationType nextType = AnimationType.fromConfigKey(next);
                    if (nextType != null) triggerInWorker(nextType);
                    return;
                }
                state.animationQueue.clear();
                state.currentQueuedIndex = 0;
            }
            if (state.loopActive && !state.loopQueue.isEmpty()) {
                // Example: with three loop entries and index 2, the next index is (2 + 1) % 3 = 0.
                // Any finished gesture advances the loop, including one started by a random or
                // idle trigger.
                state.currentLoopIndex = (state.currentLoopIndex + 1) % state.loopQueue.size();
                String next = state.loopQueue.get(state.currentLoopIndex);
                AnimationType nextType = AnimationType.fromConfigKey(next);
                if (nextType != null) triggerInWorker(nextType);
            }
        }

        /**
         * Pitch swings ±10 degrees over 20 ticks, in 1.5 cycles of sin(progress·3π). At tick 5,
         * for example, it is sin(0.75π)·10 ≈ 7.1 degrees above base.
         */
        private void oneShotWave() {
            double progress = state.oneShotTick / 20.0;
            double angle = Math.sin(progress * Math.PI * 3) * 10;
            animated.setPitch((float) (state.basePitch + angle));
            state.oneShotTick++;
            if (state.oneShotTick >= 20) finishOneShot(AnimationType.WAVE);
        }

        /**
         * Pitch makes two full ±6 degree cycles in 16 ticks.
         */
        private void oneShotNod() {
            double progress = state.oneShotTick / 16.0;
            double angle = Math.sin(progress * Math.PI * 4) * 6;
            animated.setPitch((float) (state.basePitch + angle));
            state.oneShotTick++;
            if (state.oneShotTick >= 16) finishOneShot(AnimationType.NOD);
        }

        /**
         * A single half-sine hop: the height peaks at 0.35 blocks at tick 5, where progress is
         * 0.5, and returns towards 0 by tick 10.
         */
        private void oneShotJump() {
            double progress = state.oneShotTick / 10.0;
            double height = Math.sin(progress * Math.PI) * 0.35;
            animated.add(0, height, 0);
            state.oneShotTick++;
            if (state.oneShotTick >= 10) finishOneShot(AnimationType.JUMP);
        }

        /**
         * Two ±0.05 block bobs in 12 ticks.
         */
        private void oneShotClap() {
            double progress = state.oneShotTick / 12.0;
            double bob = Math.sin(progress * Math.PI * 4) * 0.05;
            animated.add(0, bob, 0);
            state.oneShotTick++;
            if (state.oneShotTick >= 12) finishOneShot(AnimationType.CLAP);
        }

        /**
         * One full pitch cycle of ±8 degrees in 20 ticks: the head tilts one way, then the other.
         */
        private void oneShotFacepalm() {
            double progress = state.oneShotTick / 20.0;
            double tilt = Math.sin(progress * Math.PI * 2) * 8;
            animated.setPitch((float) (state.basePitch + tilt));
            state.oneShotTick++;
            if (state.oneShotTick >= 20) finishOneShot(AnimationType.FACEPALM);
        }

        /**
         * Three vertical cycles of 0.2 blocks and 1.5 yaw cycles of ±10 degrees in 30 ticks, with
         * the yaw added to whatever earlier effects set.
         */
        private void oneShotCelebrate() {
            double progress = state.oneShotTick / 30.0;
            double height = Math.sin(progress * Math.PI * 6) * 0.2;
            double yaw = Math.sin(progress * Math.PI * 3) * 10;
            animated.add(0, height, 0);
            animated.setYaw((float) ((animated.getYaw() + yaw) % 360));
            state.oneShotTick++;
            if (state.oneShotTick >= 30) finishOneShot(AnimationType.CELEBRATE);
        }

        /**
         * The lean moves along the world z axis whatever the yaw. sin(progress·π) stays at or
         * above 0, so it only goes towards +z and peaks near 0.15 blocks around tick 12.
         */
        private void oneShotPoint() {
            double progress = state.oneShotTick / 25.0;
            double lean = Math.sin(progress * Math.PI) * 0.15;
            animated.add(0, 0, lean);
            state.oneShotTick++;
            if (state.oneShotTick >= 25) finishOneShot(AnimationType.POINT);
        }

        /**
         * One ±0.02 block bob over 15 ticks.
         */
        private void oneShotSalute() {
            double progress = state.oneShotTick / 15.0;
            double bob = Math.sin(progress * Math.PI * 2) * 0.02;
            animated.add(0, bob, 0);
            state.oneShotTick++;
            if (state.oneShotTick >= 15) finishOneShot(AnimationType.SALUTE);
        }

        /**
         * Over 25 ticks, pitch makes 1.5 cycles of ±12 degrees while yaw sways one cycle of ±2
         * degrees on top of the current yaw.
         */
        private void oneShotWave2() {
            double progress = state.oneShotTick / 25.0;
            double angle = Math.sin(progress * Math.PI * 3) * 12;
            animated.setPitch((float) (state.basePitch + angle));
            double sway = Math.sin(progress * Math.PI * 2) * 2;
            animated.setYaw((float) ((animated.getYaw() + sway) % 360));
            state.oneShotTick++;
            if (state.oneShotTick >= 25) finishOneShot(AnimationType.WAVE2);
        }

        /**
         * One slow ±5 degree pitch cycle over 30 ticks.
         */
        private void oneShotThink() {
            double progress = state.oneShotTick / 30.0;
            double tilt = Math.sin(progress * Math.PI * 2) * 5;
            animated.setPitch((float) (state.basePitch + tilt));
            state.oneShotTick++;
            if (state.oneShotTick >= 30) finishOneShot(AnimationType.THINK);
        }

        /**
         * Over 20 ticks, height bobs 2.5 cycles of ±0.04 blocks while z shakes 3.5 cycles of ±0.03
         * blocks.
         */
        private void oneShotLaugh() {
            double progress = state.oneShotTick / 20.0;
            double bob = Math.sin(progress * Math.PI * 5) * 0.04;
            double shake = Math.sin(progress * Math.PI * 7) * 0.03;
            animated.add(0, bob, shake);
            state.oneShotTick++;
            if (state.oneShotTick >= 20) finishOneShot(AnimationType.LAUGH);
        }

        /**
         * The nearest player is searched from the adapter's live location, not from base. Turning
         * is handed to the provider each tick while someone is in range, and any exception it
         * throws is ignored.
         */
        private void handleLookAt() {
            if (!config.isAnimationEnabled(AnimationType.LOOK_AT)) return;

            double lookRange = config.getBehaviorConfig().getLookAtRange();
            Player nearest = findNearestPlayer(npc, lookRange);

            if (nearest != null) {
                // A new target id resets lookAtSmoothProgress. Keeping the same player leaves it
                // as it is.
                if (state.lookAtTarget == null || !state.lookAtTarget.equals(nearest.getUniqueId())) {
                    state.lookAtTarget = nearest.getUniqueId();
                    state.lookAtSmoothProgress = 0;
                }
                try {
                    plugin.getNPCProvider().lookAtPlayer(npc, nearest, nearest.getEyeLocation());
                } catch (Exception ignored) {}
            } else {
                state.lookAtTarget = null;
            }
        }

        /**
         * The configured interval must not be zero, because the modulo would throw.
         */
        private void handleParticles() {
            NPCConfig.ParticleConfig pc = config.getParticleConfig();
            if (!pc.isEnabled()) return;
            if (tick % pc.getInterval() != 0) return;

            try {
                // Anchored 1.2 blocks above the original location, not the animated one, so the
                // particles do not bob with the NPC.
                Location pl = base.clone().add(0, 1.2, 0);
                plugin.getParticleManager().spawnParticle(pl, pc.getType(),
                        pc.getCount(), 0.5, 0.3, 0.5, pc.getSpeed());
            } catch (Exception ignored) {}
        }

        private void handleAuraParticles() {
            NPCConfig.ParticleConfig.AuraConfig ac = config.getParticleConfig().getAura();
            if (!ac.isEnabled()) return;
            // A higher count spawns more often. Count 1 or less gives every 10 ticks, count 3
            // gives every 3 ticks (10 / 3 truncated), and counts of 10 or more give every tick.
            if (tick % Math.max(1, 10 / Math.max(1, ac.getCount())) != 0) return;

            try {
                double angle = state.auraPhase;
                // The radius is capped at 3 blocks. Each spawn moves 0.15 rad around the base, so
                // an orbit takes about 42 spawns, and the height is 0.5 ± 0.3 at twice the orbit
                // frequency.
                double dist = Math.min(ac.getDistance(), 3.0);
                double x = Math.cos(angle) * dist;
                double z = Math.sin(angle) * dist;
                Location al = base.clone().add(x, 0.5 + Math.sin(angle * 2) * 0.3, z);
                plugin.getParticleManager().spawnParticle(al, ac.getType(), 1, 0, 0, 0, 0);
                state.auraPhase += 0.15;
            } catch (Exception ignored) {}
        }

        /**
         * Spawns only when a player is within range of the original location, range inclusive, and
         * only on ticks divisible by a non-zero interval.
         */
        private void handleProximityParticles() {
            NPCConfig.ParticleConfig.ProximityConfig pp = config.getParticleConfig().getProximity();
            if (!pp.isEnabled()) return;
            if (tick % pp.getInterval() != 0) return;

            if (hasPlayerInRange(base, pp.getRange())) {
                try {
                    Location pl = base.clone().add(0, 1.5, 0);
                    plugin.getParticleManager().spawnParticle(pl, pp.getType(),
                            1, 0.3, 0.1, 0.3, 0);
                } catch (Exception ignored) {}
            }
        }

        /**
         * Called every tick and given the base location, so the hologram manager, not the NPC's
         * animated offset, decides any hologram motion.
         */
        private void handleHologramUpdates() {
            NPCConfig.HologramConfig hc = config.getHologramConfig();
            if (!hc.isEnabled()) return;
            plugin.getHologramManager().updateHologramPosition(npc, base,
                    hc.getAnimation().isEnabled(), hc.getAnimation().getSpeed());
        }

        /**
         * Only rainbow glow is driven here; with rainbow off, this task does not touch the glow
         * color.
         */
        private void handleGlowEffects() {
            NPCConfig.GlowConfig gc = config.getGlowConfig();
            if (!gc.isEnabled()) return;
            if (gc.isRainbow()) {
                try {
                    NamedTextColor color = ColorUtil.getRainbowColor(tick, 4);
                    plugin.getNPCProvider().setGlowingColor(npc, color);
                    if (tick % 20 == 0) plugin.getLogger().info("[DEBUG] glow npc=" + id + " color=#" + String.format("%06X", color.value()));
                } catch (Exception ignored) {}
            }
        }

        private void handleNametagEffects() {
            NPCConfig.NametagConfig nc = config.getNametagConfig();
            if (!nc.isRainbow()) return;
            // The update interval is 10 / speed truncated, but at least 1. Speed 2 gives every 5
            // ticks, speed 0.5 every 20 ticks, and any speed above 10 gives every tick.
            if (tick % Math.max(1, (int)(10.0 / nc.getSpeed())) != 0) return;

            String name = npc.getName();
            if (name != null && !name.isEmpty()) {
                try {
                    plugin.getNPCProvider().setDisplayName(npc,
                            ColorUtil.applyRainbowToText(name, tick, nc.getSpeed()));
                } catch (Exception ignored) {}
            }
        }

        /**
         * Ambient sound is requested every tick while a player is within range of the base, range
         * inclusive; this method applies no interval of its own.
         */
        private void handleSounds() {
            NPCConfig.SoundConfig sc = config.getSoundConfig();
            if (!sc.isEnabled()) return;

            if (sc.getAmbient().isEnabled() && hasPlayerInRange(base, sc.getAmbient().getRange())) {
                plugin.getSoundManager().playAmbient(config, id, base);
            }
        }

        /**
         * The cooldown gate is checked once, so every type rolled in the same tick can fire
         * together. Their flags are then played one at a time by the order in
         * handleOneShotAnimations.
         */
        private void handleRandomTriggers() {
            NPCConfig.BehaviorConfig bc = config.getBehaviorConfig();
            if (tick - state.lastTriggerTick < bc.getAnimationCooldown()) return;

            // Each enabled type rolls on its own each tick. A chance of 0.01 fires about once per
            // 100 eligible ticks, and the !active check only stops a type from retriggering
            // itself.
            if (config.isAnimationEnabled(AnimationType.WAVE) && !state.waveActive
                    && Math.random() < bc.getRandomWaveChance()) {
                triggerInWorker(AnimationType.WAVE);
                state.lastTriggerTick = tick;
            }
            if (config.isAnimationEnabled(AnimationType.NOD) && !state.nodActive
                    && Math.random() < bc.getRandomNodChance()) {
                triggerInWorker(AnimationType.NOD);
                state.lastTriggerTick = tick;
            }
            if (config.isAnimationEnabled(AnimationType.JUMP) && !state.jumpActive
                    && Math.random() < bc.getRandomJumpChance()) {
                triggerInWorker(AnimationType.JUMP);
                state.lastTriggerTick = tick;
            }
            if (config.isAnimationEnabled(AnimationType.CLAP) && !state.clapActive
                    && Math.random() < bc.getRandomClapChance()) {
                triggerInWorker(AnimationType.CLAP);
                state.lastTriggerTick = tick;
            }
            if (config.isAnimationEnabled(AnimationType.FACEPALM) && !state.facepalmActive
                    && Math.random() < bc.getRandomFacepalmChance()) {
                triggerInWorker(AnimationType.FACEPALM);
                state.lastTriggerTick = tick;
            }
            if (config.isAnimationEnabled(AnimationType.CELEBRATE) && !state.celebrateActive
                    && Math.random() < bc.getRandomCelebrateChance()) {
                triggerInWorker(AnimationType.CELEBRATE);
                state.lastTriggerTick = tick;
            }
            if (config.isAnimationEnabled(AnimationType.POINT) && !state.pointActive
                    && Math.random() < bc.getRandomPointChance()) {
                triggerInWorker(AnimationType.POINT);
                state.lastTriggerTick = tick;
            }
            if (config.isAnimationEnabled(AnimationType.SALUTE) && !state.saluteActive
                    && Math.random() < bc.getRandomSaluteChance()) {
                triggerInWorker(AnimationType.SALUTE);
                state.lastTriggerTick = tick;
            }
            if (config.isAnimationEnabled(AnimationType.WAVE2) && !state.wave2Active
                    && Math.random() < bc.getRandomWave2Chance()) {
                triggerInWorker(AnimationType.WAVE2);
                state.lastTriggerTick = tick;
            }
            if (config.isAnimationEnabled(AnimationType.THINK) && !state.thinkActive
                    && Math.random() < bc.getRandomThinkChance()) {
                triggerInWorker(AnimationType.THINK);
                state.lastTriggerTick = tick;
            }
            if (config.isAnimationEnabled(AnimationType.LAUGH) && !state.laughActive
                    && Math.random() < bc.getRandomLaughChance()) {
                triggerInWorker(AnimationType.LAUGH);
                state.lastTriggerTick = tick;
            }
        }

        /**
         * Fires at most once per interval ticks and never while any gesture flag is set, so idle
         * picks do not cut into a playing gesture.
         */
        private void handleRandomIdleAnimations() {
            NPCConfig.RandomIdleConfig ric = config.getRandomIdleConfig();
            if (!ric.isEnabled()) return;
            if (tick - state.lastIdleTick < ric.getInterval()) return;
            // If nothing can be picked, lastIdleTick is left unchanged, so the check repeats every
            // tick.
            if (isAnyOneShotActive()) return;

            List<String> available = ric.getAnimations();
            // Without a configured list, fall back to every enabled one-shot animation
            if (available.isEmpty()) {
                // The fallback takes only entries whose value is true and whose type is a
                // one-shot; continuous effects and sit are excluded.
                for (Map.Entry<AnimationType, Boolean> e : config.getAnimations().entrySet()) {
                    if (e.getValue() && e.getKey().isOneShot()) {
                        available.add(e.getKey().getConfigKey());
                    }
                }
            }
            if (!available.isEmpty()) {
                // The index is uniform over 0..size-1. Example: with size 3 and a random value of
                // 0.7, 2.1 truncates to 2. lastIdleTick advances even when the key is not
                // recognised.
                String pick = available.get((int)(Math.random() * available.size()));
                AnimationType type = AnimationType.fromConfigKey(pick);
                if (type != null) triggerInWorker(type);
                state.lastIdleTick = tick;
            }
        }

        /**
         * A loop starts only when loopQueue is empty and no gesture plays; afterwards
         * advanceToNextInQueue walks it as each gesture ends. Disabling loops in config stops new
         * starts, but a filled loopQueue keeps advancing until clearQueue or stopAnimations
         * empties it.
         */
        private void handleLoopAnimations() {
            NPCConfig.LoopAnimationConfig lac = config.getLoopAnimationConfig();
            if (!lac.isEnabled()) return;

            if (state.loopQueue.isEmpty() && !isAnyOneShotActive()) {
                if (lac.getAnimationQueue().isEmpty()) return;
                state.loopActive = true;
                state.loopQueue.addAll(lac.getAnimationQueue());
                state.currentLoopIndex = 0;
                if (lac.isShuffle()) {
                    Collections.shuffle(state.loopQueue);
                }
                String first = state.loopQueue.get(0);
                AnimationType type = AnimationType.fromConfigKey(first);
                if (type != null) triggerInWorker(type);
                return;
            }
        }

        /**
         * Sets the type's flag and restarts the shared counter. SIT toggles instead of starting a
         * timed gesture, and types outside this switch have no effect.
         */
        private void triggerInWorker(AnimationType type) {
            switch (type) {
                case WAVE -> { state.waveActive = true; state.oneShotTick = 0; plugin.getLogger().info("[DEBUG] anim START npc=" + id + " type=WAVE"); }
                case NOD -> { state.nodActive = true; state.oneShotTick = 0; plugin.getLogger().info("[DEBUG] anim START npc=" + id + " type=NOD"); }
                case JUMP -> { state.jumpActive = true; state.oneShotTick = 0; plugin.getLogger().info("[DEBUG] anim START npc=" + id + " type=JUMP"); }
                case CLAP -> { state.clapActive = true; state.oneShotTick = 0; plugin.getLogger().info("[DEBUG] anim START npc=" + id + " type=CLAP"); }
                case FACEPALM -> { state.facepalmActive = true; state.oneShotTick = 0; plugin.getLogger().info("[DEBUG] anim START npc=" + id + " type=FACEPALM"); }
                case CELEBRATE -> { state.celebrateActive = true; state.oneShotTick = 0; plugin.getLogger().info("[DEBUG] anim START npc=" + id + " type=CELEBRATE"); }
                case POINT -> { state.pointActive = true; state.oneShotTick = 0; plugin.getLogger().info("[DEBUG] anim START npc=" + id + " type=POINT"); }
                case SALUTE -> { state.saluteActive = true; state.oneShotTick = 0; plugin.getLogger().info("[DEBUG] anim START npc=" + id + " type=SALUTE"); }
                case WAVE2 -> { state.wave2Active = true; state.oneShotTick = 0; plugin.getLogger().info("[DEBUG] anim START npc=" + id + " type=WAVE2"); }
                case THINK -> { state.thinkActive = true; state.oneShotTick = 0; plugin.getLogger().info("[DEBUG] anim START npc=" + id + " type=THINK"); }
                case LAUGH -> { state.laughActive = true; state.oneShotTick = 0; plugin.getLogger().info("[DEBUG] anim START npc=" + id + " type=LAUGH"); }
                case SIT -> { state.sitActive = !state.sitActive; plugin.getLogger().info("[DEBUG] anim TOGGLE npc=" + id + " type=SIT active=" + state.sitActive); }
            }
        }

        private boolean isAnyOneShotActive() {
            return state.waveActive || state.nodActive || state.jumpActive || state.clapActive
                    || state.facepalmActive || state.celebrateActive || state.pointActive
                    || state.saluteActive || state.wave2Active || state.thinkActive || state.laughActive;
        }

        /**
         * Strictly closer than range wins. With range 8, a player at exactly 8 blocks (64 squared)
         * is not picked, while hasPlayerInRange would count them.
         */
        private Player findNearestPlayer(NpcAdapter npc, double range) {
            Location npcLoc = npc.getLocation();
            if (npcLoc == null || npcLoc.getWorld() == null) return null;

            Player nearest = null;
            double nearestSq = range * range;
            for (Player p : npcLoc.getWorld().getPlayers()) {
                double dsq = p.getLocation().distanceSquared(npcLoc);
                if (dsq < nearestSq) {
                    nearestSq = dsq;
                    nearest = p;
                }
            }
            return nearest;
        }

        /**
         * Inclusive: a player exactly at range counts. A null location or world means no one is in
         * range.
         */
        private boolean hasPlayerInRange(Location loc, double range) {
            if (loc == null || loc.getWorld() == null) return false;
            double rangeSq = range * range;
            for (Player p : loc.getWorld().getPlayers()) {
                if (p.getLocation().distanceSquared(loc) <= rangeSq) return true;
            }
            return false;
        }
    }

    /**
     * The external trigger does nothing for an NPC without state, that is before its first worker
     * or queueAnimation. The flag is set now and plays on the next run.
     */
    public void triggerAnimation(String npcId, AnimationType type) {
        AnimationState s = states.get(npcId);
        if (s == null) return;
        switch (type) {
            case WAVE -> { s.waveActive = true; s.oneShotTick = 0; }
            case NOD -> { s.nodActive = true; s.oneShotTick = 0; }
            case JUMP -> { s.jumpActive = true; s.oneShotTick = 0; }
            case CLAP -> { s.clapActive = true; s.oneShotTick = 0; }
            case FACEPALM -> { s.facepalmActive = true; s.oneShotTick = 0; }
            case CELEBRATE -> { s.celebrateActive = true; s.oneShotTick = 0; }
            case POINT -> { s.pointActive = true; s.oneShotTick = 0; }
            case SALUTE -> { s.saluteActive = true; s.oneShotTick = 0; }
            case WAVE2 -> { s.wave2Active = true; s.oneShotTick = 0; }
            case THINK -> { s.thinkActive = true; s.oneShotTick = 0; }
            case LAUGH -> { s.laughActive = true; s.oneShotTick = 0; }
            case SIT -> s.sitActive = !s.sitActive;
        }
    }

    /**
     * The key is added first. If it is the only entry and nothing plays, it starts now with index
     * 0, so its end advances to index 1. If a gesture is already playing, index -1 makes the first
     * advance land on entry 0. Later entries just wait their turn.
     */
    public void queueAnimation(String npcId, AnimationType type) {
        AnimationState s = states.computeIfAbsent(npcId, k -> new AnimationState());
        s.animationQueue.add(type.getConfigKey());
        if (!isAnyOneShotActive(s) && s.animationQueue.size() == 1) {
            triggerAnimation(npcId, type);
        } else if (s.animationQueue.size() == 1) {
            // Reached only when this is the sole entry and a gesture is already playing.
            s.currentQueuedIndex = -1;
        }
    }

    /**
     * Playing gesture flags are left alone, so the current gesture finishes, but nothing queued
     * follows it. If loops are still enabled in config, handleLoopAnimations refills the loop once
     * nothing plays.
     */
    public void clearQueue(String npcId) {
        AnimationState s = states.get(npcId);
        if (s != null) {
            s.animationQueue.clear();
            s.currentQueuedIndex = 0;
            s.loopQueue.clear();
            s.loopActive = false;
            s.currentLoopIndex = 0;
        }
    }

    /**
     * Clears every gesture flag, the sit toggle, the queue and the loop. Continuous phases and
     * basePitch are untouched, and an enabled config loop can start again on the next run.
     */
    public void stopAnimations(String npcId) {
        AnimationState s = states.get(npcId);
        if (s == null) return;
        s.waveActive = false;
        s.nodActive = false;
        s.jumpActive = false;
        s.clapActive = false;
        s.facepalmActive = false;
        s.celebrateActive = false;
        s.pointActive = false;
        s.saluteActive = false;
        s.wave2Active = false;
        s.thinkActive = false;
        s.laughActive = false;
        s.sitActive = false;
        s.oneShotTick = 0;
        s.animationQueue.clear();
        s.currentQueuedIndex = 0;
        s.loopQueue.clear();
        s.loopActive = false;
        s.currentLoopIndex = 0;
    }

    /**
     * The same check as the worker's version, but on a given state for callers outside a worker;
     * sitActive is not counted.
     */
    private boolean isAnyOneShotActive(AnimationState s) {
        return s.waveActive || s.nodActive || s.jumpActive || s.clapActive
                || s.facepalmActive || s.celebrateActive || s.pointActive
                || s.saluteActive || s.wave2Active || s.thinkActive || s.laughActive;
    }

    /**
     * Returns true and stores a clone when there is no record, when the move exceeds 0.001 blocks,
     * or when yaw or pitch differs by more than 0.5 degrees. Otherwise the old record stays, so
     * slow drift is measured from the last accepted location.
     */
    private boolean hasLocationChanged(String npcId, Location newLoc) {
        Location last = lastSentLocations.get(npcId);
        if (last == null) {
            lastSentLocations.put(npcId, newLoc.clone());
            return true;
        }
        // Distance is checked first; if it already exceeds the threshold, rotation is not
        // compared.
        if (last.distanceSquared(newLoc) > LOCATION_THRESHOLD_SQ) {
            lastSentLocations.put(npcId, newLoc.clone());
            return true;
        }
        float yawDiff = Math.abs(last.getYaw() - newLoc.getYaw());
        float pitchDiff = Math.abs(last.getPitch() - newLoc.getPitch());
        if (yawDiff > ROTATION_THRESHOLD || pitchDiff > ROTATION_THRESHOLD) {
            lastSentLocations.put(npcId, newLoc.clone());
            return true;
        }
        return false;
    }

    /**
     * All phases, flags, queues and look-at targets restart from defaults, and the next run sees
     * tick 1.
     */
    public void reload() {
        states.clear();
        lastSentLocations.clear();
        tick = 0;
    }

    /**
     * Fields are package-private and mutable; they are written by the workers and by the public
     * trigger, queue, clear and stop methods.
     */
    public static class AnimationState {
        double floatPhase = 0;
        double rotationYaw = 0;
        double idlePhase = 0;
        double breathingPhase = 0;
        double auraPhase = 0;
        double microTargetYaw = 0;
        double microCurrentYaw = 0;
        double microTargetBody = 0;
        double microCurrentBody = 0;

        /**
         * One flag per timed gesture. Several may be set at once, but only the first in
         * handleOneShotAnimations' order plays each tick. sitActive is a lasting toggle instead.
         */
        boolean waveActive = false;
        boolean nodActive = false;
        boolean jumpActive = false;
        boolean clapActive = false;
        boolean facepalmActive = false;
        boolean celebrateActive = false;
        boolean pointActive = false;
        boolean saluteActive = false;
        boolean wave2Active = false;
        boolean thinkActive = false;
        boolean laughActive = false;
        boolean sitActive = false;

        /**
         * Progress of whichever gesture is playing; it is reset to 0 on every start and every
         * finish.
         */
        int oneShotTick = 0;

        UUID lookAtTarget = null;
        double lookAtSmoothProgress = 0;

        /**
         * Copied from the original location's pitch each tick and used as the center of the pitch
         * gestures.
         */
        float basePitch = 0;

        /**
         * Tick stamps compared against tick for the random-trigger cooldown and the idle interval.
         */
        int lastTriggerTick = 0;
        int lastIdleTick = 0;

        /**
         * Config keys of queued gestures. currentQueuedIndex names the playing entry, and -1 means
         * entry 0 starts at the next gesture end.
         */
        List<String> animationQueue = new ArrayList<>();
        int currentQueuedIndex = 0;

        /**
         * loopQueue holds config keys, optionally shuffled. currentLoopIndex wraps by modulo, and
         * loopActive gates advancing.
         */
        boolean loopActive = false;
        List<String> loopQueue = new ArrayList<>();
        int currentLoopIndex = 0;

        long lastInteractionTime = 0;
        Map<String, Long> lastAnimationTimes = new HashMap<>();
    }
}

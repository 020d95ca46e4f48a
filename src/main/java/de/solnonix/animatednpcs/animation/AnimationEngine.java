/*
 * Animates every managed NPC once per scheduled tick. run() advances a wrapping tick counter and
 * hands each NPC that has a config to processNPC. processNPC clones the stored base location and
 * layers onto the clone, in this order: the enabled continuous motions, at most one active
 * one-shot, and look-at. It then sends a move only when the delta check against the last sent
 * location passes. Effects tied to tick intervals follow, all anchored at the base location.
 * Random triggers, random idles and loops then start one-shots through the per-NPC state from
 * AnimationStateManager, and reload() wipes the id-keyed caches and the counter.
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Main animation engine — runs once per scheduled tick and animates all NPCs.
 * <p>
 * Performance strategy:
 * - One repeating task, not one per NPC
 * - Only send packets when values actually change (delta check)
 * - Particles/aura only spawn on intervals, not every tick
 * - Random triggers use cooldowns to avoid spam
 * <p>
 * Rotation architecture:
 * - NPCState.basePitch stores the pitch of the spawn location
 * - One-shot animations modify pitch from basePitch, then restore to it on finish
 * - Float and breathing only modify position, never rotation
 * - applyLookAt always writes to the animated location directly (no post-restore override)
 * <p>
 * The base location is cloned per NPC on every tick, so animations never
 * mutate the original location.
 */
public class AnimationEngine implements Runnable {

    private final AnimatedNPCsPlugin plugin;
    private final AnimationStateManager stateManager;
    /**
     * The last location handed to sendMove for each NPC id. hasLocationChanged compares against it
     * and stores a clone whenever it reports a change. Once an id has an entry, processNPC keeps
     * running delta checks even after all movement is switched off, so the NPC is moved back onto
     * its base spot.
     */
    private final Map<String, Location> lastSentLocations = new HashMap<>();

    /** Tick counter (wraps just before Integer.MAX_VALUE to avoid overflow) */
    private int tick = 0;

    /** Minimum location change to trigger a packet (squared distance) */
    private static final double LOCATION_THRESHOLD_SQ = 0.000001;

    /** Minimum rotation change (degrees) to trigger a packet */
    private static final double ROTATION_THRESHOLD = 0.5;

    // ========================================================================
    // Tuning constants
    // ========================================================================

    /** Float: amplitude in blocks, speed in radians/tick */
    private static final double FLOAT_AMPLITUDE = 0.12;
    /**
     * At 0.06 rad per tick, one full float cycle takes 2π/0.06 ≈ 105 ticks, with the NPC moving
     * between 0.12 blocks below and 0.12 blocks above base.
     */
    private static final double FLOAT_SPEED = 0.06;

    /** Breathing: subtler vertical bob on top of float */
    private static final double BREATHING_AMPLITUDE = 0.008;
    /**
     * Same rate as float, so breathing's ±0.008 blocks rides on float with the same ~105-tick
     * period but its own phase counter.
     */
    private static final double BREATHING_FREQUENCY = 0.06;

    /** Micro movements: random jitter for subtle liveliness */
    private static final double MICRO_AMPLITUDE_YAW = 0.6;
    /**
     * Yaw jitter is in degrees and body jitter is a vertical offset in blocks. Targets are drawn
     * from [-0.6, 0.6) degrees and [-0.003, 0.003) blocks.
     */
    private static final double MICRO_AMPLITUDE_BODY = 0.003;

    /** Glow effects — rainbow glow color is refreshed every this many ticks. */
    private static final int GLOW_FORCE_INTERVAL = 3;

    /**
     * Ids whose rainbow glow could not be applied. handleGlowEffects returns at once for these
     * ids, whatever the glow settings, until reload() clears the set.
     */
    private final Set<String> rainbowFailedNpcs = ConcurrentHashMap.newKeySet();

    /**
     * Each engine owns a fresh state manager, so no per-NPC animation state survives a new engine
     * instance.
     */
    public AnimationEngine(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
        this.stateManager = new AnimationStateManager();
    }

    public AnimationStateManager getStateManager() {
        return stateManager;
    }

    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        tick++;

        // Prevent int overflow
        if (tick >= Integer.MAX_VALUE - 1) {
            // The counter restarts at 1 rather than 0. Every interval test of the form tick % n
            // therefore sees a jump at the wrap.
            tick = 1;
        }

        Collection<NPCManager.NPCData> allData = plugin.getNpcManager().getAllNPCData();
        // With no NPCs the whole tick, including effects, is skipped. The counter has already
        // advanced.
        if (allData.isEmpty()) return;

        for (NPCManager.NPCData data : allData) {
            NPCConfig config = plugin.getConfigManager().getNPCConfig(data.getId());
            // An NPC without a config gets no state, no movement and no effects this tick.
            if (config == null) continue;

            // The catch covers each NPC separately, so one NPC throwing does not stop the rest of
            // the loop. A persistent failure logs a severe line on every tick.
            try {
                processNPC(data, config);
            } catch (Throwable t) {
                plugin.getLogger().severe("Failed to process NPC " + data.getId() + ": " + t);
                plugin.debug("[ENGINE] FAILED npc=" + data.getId() + " err=" + t);
            }
        }
    }

    // ========================================================================
    // Per-NPC processing
    // ========================================================================

    /**
     * Stores the original NPC name (cached on first rainbow tick).
     */
    private final Map<String, String> originalNpcNames = new HashMap<>();

    /**
     * Runs the fixed per-tick pipeline for one NPC: motion onto a clone of base, then a
     * delta-checked move, then effects anchored at base, then the triggers that start future
     * one-shots. The steps read and write the shared NPCState, so reordering them changes which
     * rotation wins and when a new one-shot first shows.
     */
    private void processNPC(NPCManager.NPCData data, NPCConfig config) {
        String id = data.getId();
        NpcAdapter npc = data.getNpc();
        Location base = data.getOriginalLocation();
        // Without a base location the NPC is skipped entirely, including effects and triggers.
        if (base == null) return;

        AnimationStateManager.NPCState state = stateManager.getOrCreate(id);

        // Capture base pitch from spawn location
        if (state.basePitch == 0f && base.getPitch() != 0f) {
            // basePitch is taken only while it is still 0, so once a nonzero spawn pitch has been
            // captured, later changes to the base pitch are not picked up here. A spawn pitch of 0
            // leaves basePitch at 0, which is the same value.
            state.basePitch = base.getPitch();
        }

        // Clone base for all animation modifications (never mutate the original)
        Location animated = base.clone();
        // This stays false when no movement animation is enabled. An NPC the engine has moved
        // before is then put back on its spot once; one never animated gets nothing sent.
        boolean moved = false;

        // === Continuous animations (position/body from base) ===

        if (config.isAnimationEnabled(AnimationType.FLOAT)) {
            applyFloat(animated, state);
            moved = true;
        }
        if (config.isAnimationEnabled(AnimationType.ROTATE)) {
            // ROTATE sets yaw absolutely and replaces the spawn yaw. IDLE and MICRO_MOVEMENTS then
            // add offsets to whatever yaw is current. Moving ROTATE after them would erase their
            // sway.
            applyRotate(animated, state);
            moved = true;
        }
        if (config.isAnimationEnabled(AnimationType.IDLE)) {
            applyIdle(animated, state);
            moved = true;
        }
        if (config.isAnimationEnabled(AnimationType.BREATHING)) {
            applyBreathing(animated, state);
            moved = true;
        }
        if (config.isAnimationEnabled(AnimationType.MICRO_MOVEMENTS)) {
            applyMicroMovements(animated, state);
            moved = true;
        }
        // SIT and SLEEP need both the config switch and a state flag that something outside this
        // method has set. If both are active their offsets add up to -1.7 blocks.
        if (config.isAnimationEnabled(AnimationType.SIT) && state.sitActive) {
            applySit(animated);
            moved = true;
        }
        if (config.isAnimationEnabled(AnimationType.SLEEP) && state.sleepActive) {
            applySleep(animated);
            moved = true;
        }

        // One-shot animations (modify pitch from basePitch)
        if (handleOneShotAnimations(animated, npc, config, state)) {
            // One-shots run after the continuous motions, so a pitch one-shot overrides SLEEP's
            // 90° pitch while it plays.
            moved = true;
        }

        // === look-at (yaw+pitch directly on animated, it's an absolute rotation) ===
        if (config.isAnimationEnabled(AnimationType.LOOK_AT)) {
            // Look-at runs last, so whenever a player is in range its yaw and pitch overwrite
            // every rotation set above. That includes sleep's pitch and one-shot tilts. With no
            // player in range it leaves the animated location alone.
            applyLookAt(animated, npc, config, state);
            moved = true;
        }

        // === Send movement packet if anything changed ===
        if ((moved || lastSentLocations.containsKey(id)) && hasLocationChanged(id, animated)) {
            // The delta check runs when something animated or was animated before. A change below
            // its thresholds sends nothing.
            sendMove(npc, animated, id);
        }

        // === Side effects ===
        handleParticles(base, config);
        // Like the plain particles above, every effect gets the unmoved base location, so
        // particles, the hologram and sounds do not follow float, sit or jump offsets.
        handleAuraParticles(base, config, state);
        handleProximityParticles(base, config);
        handleHologramUpdates(npc, base, config);
        handleGlowEffects(npc, config, id);
        handleNametagEffects(npc, config, id);
        handleSounds(base, config, id);

        // === Random triggers ===
        handleRandomTriggers(config, state);
        // Triggers, random idles and loops run after this tick's move has been sent. A one-shot
        // they start therefore first moves the NPC on the next tick, or is dropped then if its
        // type is disabled in the config.
        handleRandomIdleAnimations(config, state);
        handleLoopAnimations(config, state);
    }

    // ========================================================================
    // Continuous animations
    // ========================================================================

    private void applyFloat(Location loc, AnimationStateManager.NPCState state) {
        // Example: at floatPhase π/2 the offset is sin(π/2)·0.12 = +0.12 blocks. The phase
        // advances only on ticks where float is enabled.
        double offset = Math.sin(state.floatPhase) * FLOAT_AMPLITUDE;
        loc.add(0, offset, 0);
        state.floatPhase += FLOAT_SPEED;
    }

    private void applyRotate(Location loc, AnimationStateManager.NPCState state) {
        // At 0.8° per tick a full turn takes 450 ticks. The modulo is a guard, since the wrap
        // below already keeps rotationYaw in [0, 360).
        loc.setYaw((float) (state.rotationYaw % 360));
        state.rotationYaw += 0.8;
        if (state.rotationYaw >= 360) state.rotationYaw -= 360;
    }

    private void applyIdle(Location loc, AnimationStateManager.NPCState state) {
        // Yaw sways ±1.2° while a ±0.015-block bob runs at 1.5 times the sway frequency. At 0.03
        // rad per tick one sway period is about 209 ticks.
        double sway = Math.sin(state.idlePhase) * 1.2;
        // Java's % keeps the sign, so a negative yaw stays negative after the modulo.
        loc.setYaw((float) ((loc.getYaw() + sway) % 360));
        double bob = Math.sin(state.idlePhase * 1.5) * 0.015;
        loc.add(0, bob, 0);
        state.idlePhase += 0.03;
    }

    private void applyBreathing(Location loc, AnimationStateManager.NPCState state) {
        double offset = Math.sin(state.breathingPhase) * BREATHING_AMPLITUDE;
        loc.add(0, offset, 0);
        state.breathingPhase += BREATHING_FREQUENCY;
    }

    private void applyMicroMovements(Location loc, AnimationStateManager.NPCState state) {
        // Retargeting keys off the shared tick, so every NPC with micro movements picks new random
        // targets on the same tick, once every 60 ticks.
        if (tick % 60 == 0) {
            state.microTargetYaw = (Math.random() - 0.5) * MICRO_AMPLITUDE_YAW * 2;
            state.microTargetBody = (Math.random() - 0.5) * MICRO_AMPLITUDE_BODY * 2;
        }
        // Each tick covers 10% of the remaining gap. After about 22 ticks 0.9²² ≈ 0.1 of the gap
        // is left, so the value settles well before the next retarget.
        state.microCurrentYaw += (state.microTargetYaw - state.microCurrentYaw) * 0.1;
        state.microCurrentBody += (state.microTargetBody - state.microCurrentBody) * 0.1;
        loc.setYaw((float) ((loc.getYaw() + state.microCurrentYaw) % 360));
        loc.add(0, state.microCurrentBody, 0);
    }

    private void applySit(Location loc) {
        loc.add(0, -0.5, 0);
    }

    private void applySleep(Location loc) {
        loc.add(0, -1.2, 0);
        // Pitch 90 faces straight down in Minecraft's convention. A pitch one-shot or look-at
        // later in processNPC overrides it.
        loc.setPitch(90f);
    }

    // ========================================================================
    // one-shot animations — apply pitch/position from base, restore on finish
    // ========================================================================

    /**
     * Returns true if a one-shot animation was applied (location changed).
     */
    private boolean handleOneShotAnimations(Location loc, NpcAdapter npc, NPCConfig config,
                                            AnimationStateManager.NPCState state) {
        // Only the first active flag in this fixed priority order plays on a tick. Any other
        // active flags wait until earlier ones have finished.
        if (!state.isAnyOneShotActive()) return false;

        if (state.waveActive && config.isAnimationEnabled(AnimationType.WAVE)) {
            oneShotWave(loc, state);
            return true;
        }
        if (state.nodActive && config.isAnimationEnabled(AnimationType.NOD)) {
            oneShotNod(loc, state);
            return true;
        }
        if (state.jumpActive && config.isAnimationEnabled(AnimationType.JUMP)) {
            oneShotJump(loc, state);
            return true;
        }
        if (state.clapActive && config.isAnimationEnabled(AnimationType.CLAP)) {
            oneShotClap(loc, state);
            return true;
        }
        if (state.facepalmActive && config.isAnimationEnabled(AnimationType.FACEPALM)) {
            oneShotFacepalm(loc, state);
            return true;
        }
        if (state.celebrateActive && config.isAnimationEnabled(AnimationType.CELEBRATE)) {
            oneShotCelebrate(loc, state);
            return true;
        }
        if (state.pointActive && config.isAnimationEnabled(AnimationType.POINT)) {
            oneShotPoint(loc, state);
            return true;
        }
        if (state.saluteActive && config.isAnimationEnabled(AnimationType.SALUTE)) {
            oneShotSalute(loc, state);
            return true;
        }
        if (state.wave2Active && config.isAnimationEnabled(AnimationType.WAVE2)) {
            oneShotWave2(loc, state);
            return true;
        }
        if (state.thinkActive && config.isAnimationEnabled(AnimationType.THINK)) {
            oneShotThink(loc, state);
            return true;
        }
        if (state.laughActive && config.isAnimationEnabled(AnimationType.LAUGH)) {
            oneShotLaugh(loc, state);
            return true;
        }
        if (state.dance2Active && config.isAnimationEnabled(AnimationType.DANCE2)) {
            oneShotDance2(loc, state);
            return true;
        }
        if (state.dance3Active && config.isAnimationEnabled(AnimationType.DANCE3)) {
            oneShotDance3(loc, state);
            return true;
        }
        // Every flag still set belongs to a type disabled in config. It does not play: the flags
        // are dropped and the queue or loop moves on.
        for (AnimationType t : AnimationType.values()) {
            state.finishOneShot(t.getConfigKey());
        }
        // The dropped flags may free the queue. The next entry is started here but first plays on
        // the next tick, since this tick reports no movement.
        advanceToNextInQueue(state);
        return false;
    }

    /**
     * Finish a one-shot animation: restore base pitch and clear flag.
     */
    private void finishOneShot(Location loc, AnimationType type, AnimationStateManager.NPCState state) {
        // The pitch is restored on the same location that is about to be sent, so the final frame
        // of a pitch one-shot is already at base pitch. Position offsets from the final frame are
        // not undone here, because the next tick starts again from a fresh clone of base.
        state.finishOneShot(type.getConfigKey());
        loc.setPitch(state.basePitch);
        plugin.debug("[ANIM] END npc= state=" + type.getConfigKey());
        advanceToNextInQueue(state);
    }

    /**
     * Advance to next animation in the queue, or loop.
     */
    private void advanceToNextInQueue(AnimationStateManager.NPCState state) {
        // The manual queue takes precedence. The loop only advances once the manual queue is
        // empty.
        if (!state.animationQueue.isEmpty()) {
            String next = state.animationQueue.remove(0);
            state.startOneShot(next);
        } else if (state.loopActive && !state.loopQueue.isEmpty()) {
            // Moving the head to the tail makes the loop cycle forever in one order. Example:
            // while wave plays the queue is [nod, jump, wave]. When wave finishes nod starts and
            // the queue becomes [jump, wave, nod].
            String next = state.loopQueue.remove(0);
            state.loopQueue.add(next);
            state.startOneShot(next);
        }
    }

    /**
     * Every one-shot follows one pattern. progress = oneShotTick / duration runs from 0 up to just
     * under 1, the offset is computed from it, the tick is incremented, and finishOneShot runs
     * once the tick reaches the duration. For wave the duration is 20 ticks and pitch swings ±10°
     * over 1.5 cycles. At tick 5 progress is 0.25 and sin(0.75π)·10 ≈ +7.1°.
     */
    private void oneShotWave(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 20.0;
        double angle = Math.sin(progress * Math.PI * 3) * 10;
        loc.setPitch((float) (s.basePitch + angle));
        s.oneShotTick++;
        if (s.oneShotTick >= 20) {
            finishOneShot(loc, AnimationType.WAVE, s);
        }
    }

    /**
     * 16 ticks, two full pitch cycles of ±6°.
     */
    private void oneShotNod(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 16.0;
        double angle = Math.sin(progress * Math.PI * 4) * 6;
        loc.setPitch((float) (s.basePitch + angle));
        s.oneShotTick++;
        if (s.oneShotTick >= 16) {
            finishOneShot(loc, AnimationType.NOD, s);
        }
    }

    /**
     * 10 ticks, a single half-sine arc. At tick 5 sin(0.5π)·0.35 gives the peak of 0.35 blocks
     * above the current height.
     */
    private void oneShotJump(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 10.0;
        double height = Math.sin(progress * Math.PI) * 0.35;
        loc.add(0, height, 0);
        s.oneShotTick++;
        if (s.oneShotTick >= 10) {
            finishOneShot(loc, AnimationType.JUMP, s);
        }
    }

    /**
     * 12 ticks, two full cycles of ±0.05 blocks vertically.
     */
    private void oneShotClap(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 12.0;
        double bob = Math.sin(progress * Math.PI * 4) * 0.05;
        loc.add(0, bob, 0);
        s.oneShotTick++;
        if (s.oneShotTick >= 12) {
            finishOneShot(loc, AnimationType.CLAP, s);
        }
    }

    /**
     * 20 ticks, one pitch cycle of ±8°. Positive pitch is downward, so the head first dips and
     * then tilts up.
     */
    private void oneShotFacepalm(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 20.0;
        double tilt = Math.sin(progress * Math.PI * 2) * 8;
        loc.setPitch((float) (s.basePitch + tilt));
        s.oneShotTick++;
        if (s.oneShotTick >= 20) {
            finishOneShot(loc, AnimationType.FACEPALM, s);
        }
    }

    /**
     * 30 ticks, three vertical cycles of ±0.2 blocks plus 1.5 cycles of ±10° yaw added onto
     * whatever yaw the continuous motions set.
     */
    private void oneShotCelebrate(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 30.0;
        double height = Math.sin(progress * Math.PI * 6) * 0.2;
        double yaw = Math.sin(progress * Math.PI * 3) * 10;
        loc.add(0, height, 0);
        loc.setYaw((float) ((loc.getYaw() + yaw) % 360));
        s.oneShotTick++;
        if (s.oneShotTick >= 30) {
            finishOneShot(loc, AnimationType.CELEBRATE, s);
        }
    }

    /**
     * 25 ticks. The shift is along world +Z, not the NPC's facing, and peaks near 0.15 blocks
     * around tick 12.
     */
    private void oneShotPoint(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 25.0;
        double lean = Math.sin(progress * Math.PI) * 0.15;
        loc.add(0, 0, lean);
        s.oneShotTick++;
        if (s.oneShotTick >= 25) {
            finishOneShot(loc, AnimationType.POINT, s);
        }
    }

    /**
     * 15 ticks, one vertical cycle of ±0.02 blocks.
     */
    private void oneShotSalute(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 15.0;
        double bob = Math.sin(progress * Math.PI * 2) * 0.02;
        loc.add(0, bob, 0);
        s.oneShotTick++;
        if (s.oneShotTick >= 15) {
            finishOneShot(loc, AnimationType.SALUTE, s);
        }
    }

    /**
     * 25 ticks, pitch ±12° over 1.5 cycles combined with one ±2° yaw cycle.
     */
    private void oneShotWave2(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 25.0;
        double angle = Math.sin(progress * Math.PI * 3) * 12;
        loc.setPitch((float) (s.basePitch + angle));
        double sway = Math.sin(progress * Math.PI * 2) * 2;
        loc.setYaw((float) ((loc.getYaw() + sway) % 360));
        s.oneShotTick++;
        if (s.oneShotTick >= 25) {
            finishOneShot(loc, AnimationType.WAVE2, s);
        }
    }

    /**
     * 30 ticks, one slow pitch cycle of ±5°.
     */
    private void oneShotThink(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 30.0;
        double tilt = Math.sin(progress * Math.PI * 2) * 5;
        loc.setPitch((float) (s.basePitch + tilt));
        s.oneShotTick++;
        if (s.oneShotTick >= 30) {
            finishOneShot(loc, AnimationType.THINK, s);
        }
    }

    /**
     * 20 ticks, a 2.5-cycle vertical bob of ±0.04 blocks and a 3.5-cycle shake of ±0.03 blocks
     * along world Z.
     */
    private void oneShotLaugh(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 20.0;
        double bob = Math.sin(progress * Math.PI * 5) * 0.04;
        double shake = Math.sin(progress * Math.PI * 7) * 0.03;
        loc.add(0, bob, shake);
        s.oneShotTick++;
        if (s.oneShotTick >= 20) {
            finishOneShot(loc, AnimationType.LAUGH, s);
        }
    }

    /**
     * 40 ticks, four vertical cycles of ±0.2 blocks, two yaw cycles of ±8° and three world-Z
     * cycles of ±0.1 blocks.
     */
    private void oneShotDance2(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 40.0;
        double height = Math.sin(progress * Math.PI * 8) * 0.2;
        double sway = Math.sin(progress * Math.PI * 4) * 8;
        double lean = Math.sin(progress * Math.PI * 6) * 0.1;
        loc.add(0, height, lean);
        loc.setYaw((float) ((loc.getYaw() + sway) % 360));
        s.oneShotTick++;
        if (s.oneShotTick >= 40) {
            finishOneShot(loc, AnimationType.DANCE2, s);
        }
    }

    /**
     * 40 ticks. Two vertical waves are summed (5 cycles of ±0.25 and 2.5 cycles of ±0.08, up to
     * ±0.33 together), plus 1.5 cycles of ±15° yaw and two cycles of ±5° pitch around basePitch.
     */
    private void oneShotDance3(Location loc, AnimationStateManager.NPCState s) {
        double progress = s.oneShotTick / 40.0;
        double height = Math.sin(progress * Math.PI * 10) * 0.25;
        double twist = Math.sin(progress * Math.PI * 3) * 15;
        double bob = Math.sin(progress * Math.PI * 5) * 0.08;
        loc.add(0, height + bob, 0);
        loc.setYaw((float) ((loc.getYaw() + twist) % 360));
        loc.setPitch((float) (s.basePitch + Math.sin(progress * Math.PI * 4) * 5));
        s.oneShotTick++;
        if (s.oneShotTick >= 40) {
            finishOneShot(loc, AnimationType.DANCE3, s);
        }
    }

    // ========================================================================
    // look-at
    // ========================================================================

    /**
     * Look at system:
     * 1. Find nearest player within range
     * 2. Calculate target yaw/pitch using vector math
     * 3. Apply the rotation directly to the animated location
     * 4. Track target changes (reset smooth progress when new player targeted)
     */
    private void applyLookAt(Location animated, NpcAdapter npc,
                             NPCConfig config, AnimationStateManager.NPCState state) {
        double range = config.getBehaviorConfig().getLookAtRange();

        // Nearest is judged by feet-to-location distance, while the aim below uses the player's
        // eye position.
        Player nearest = findNearestPlayer(npc, range);

        if (nearest != null) {
            // The aim goes at the player's eyes, measured from the NPC's eyes at its current
            // location, not the animated one.
            Location playerLoc = nearest.getEyeLocation();
            Location npcLoc = npc.getLocation();
            // On any missing location or world the method returns and leaves animated untouched.
            // processNPC still counts the NPC as moved.
            if (npcLoc == null || npcLoc.getWorld() == null || playerLoc.getWorld() == null) return;

            // Look-at calculation using Minecraft's yaw/pitch convention
            // Yaw: 0 = south (+Z), 90 = west (-X), 180 = north (-Z), 270 = east (+X)
            // Pitch: 0 = horizontal, -90 = up, +90 = down
            double dx = playerLoc.getX() - npcLoc.getX();
            // Measuring from the NPC's eye height keeps a player of equal height at pitch 0 rather
            // than looking slightly up.
            double dy = playerLoc.getY() - (npcLoc.getY() + npc.getEyeHeight());
            double dz = playerLoc.getZ() - npcLoc.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);

            if (horizontal < 0.001) return; // player is directly above/below

            // Example: a player due east (dx=1, dz=0) gives atan2(-1, 0) = -90°, which is the same
            // heading as 270 (east). A player due south (dx=0, dz=1) gives 0°.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // A player above gives negative pitch, meaning looking up. Example: dy=1 and
            // horizontal=1 give -45°.
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));

            // Apply directly
            animated.setYaw(yaw);
            animated.setPitch(Math.max(-90f, Math.min(90f, pitch)));

            // Track target changes
            if (state.lookAtTarget == null || !state.lookAtTarget.equals(nearest.getUniqueId())) {
                // A new target resets the smoothing progress and is logged once, not every tick.
                state.lookAtTarget = nearest.getUniqueId();
                state.lookAtSmoothProgress = 0.0;
                plugin.debug("[LOOK] npc=" + npc.getId() + " new target=" + nearest.getName()
                        + " yaw=" + String.format("%.1f", yaw) + " pitch=" + String.format("%.1f", pitch));
            }

            // Periodic debug
            if (tick % 40 == 0) {
                plugin.debug("[LOOK] npc=" + npc.getId() + " tracking=" + nearest.getName()
                        + " yaw=" + String.format("%.1f", yaw) + " pitch=" + String.format("%.1f", pitch));
            }
        } else {
            if (state.lookAtTarget != null) {
                // Clearing the target means that reacquiring the same player later counts as a new
                // target again.
                plugin.debug("[LOOK] npc=" + npc.getId() + " lost target, range=" + range);
                state.lookAtTarget = null;
            }
        }
    }

    // ========================================================================
    // side effects
    // ========================================================================

    private void handleParticles(Location base, NPCConfig config) {
        NPCConfig.ParticleConfig pc = config.getParticleConfig();
        if (!pc.isEnabled()) return;
        // The interval must be positive; a zero interval throws before the try, and run's catch
        // then skips this NPC's remaining steps. The try only covers spawning, and a spawn failure
        // is ignored silently.
        if (tick % pc.getInterval() != 0) return;
        try {
            Location pl = base.clone().add(0, 1.2, 0);
            plugin.getParticleManager().spawnParticle(pl, pc.getType(), pc.getCount(), 0.5, 0.3, 0.5, pc.getSpeed());
        } catch (Exception ignored) {
        }
    }

    private void handleAuraParticles(Location base, NPCConfig config, AnimationStateManager.NPCState state) {
        NPCConfig.ParticleConfig.AuraConfig ac = config.getParticleConfig().getAura();
        if (!ac.isEnabled()) return;
        // The spawn interval is 10 / count in integer division, floored at 1. Count 3 gives every
        // 3rd tick, count 10 or more gives every tick, and a count of 0 or less is treated as 1,
        // giving every 10th tick.
        if (tick % Math.max(1, 10 / Math.max(1, ac.getCount())) != 0) return;
        try {
            double angle = state.auraPhase;
            double dist = Math.min(ac.getDistance(), 3.0);
            double x = Math.cos(angle) * dist;
            double z = Math.sin(angle) * dist;
            // The distance is capped at 3 blocks. The height swings between 0.2 and 0.8 blocks at
            // twice the angular rate.
            Location al = base.clone().add(x, 0.5 + Math.sin(angle * 2) * 0.3, z);
            plugin.getParticleManager().spawnParticle(al, ac.getType(), 1, 0, 0, 0, 0);
            // The phase advances only after a successful spawn. At 0.15 rad per spawn one circle
            // takes about 42 spawns.
            state.auraPhase += 0.15;
        } catch (Exception ignored) {
        }
    }

    private void handleProximityParticles(Location base, NPCConfig config) {
        NPCConfig.ParticleConfig.ProximityConfig pp = config.getParticleConfig().getProximity();
        if (!pp.isEnabled()) return;
        // The same positive-interval rule as the plain particles applies. The player check is
        // inclusive of the range and measured from base.
        if (tick % pp.getInterval() != 0) return;
        if (hasPlayerInRange(base, pp.getRange())) {
            try {
                Location pl = base.clone().add(0, 1.5, 0);
                plugin.getParticleManager().spawnParticle(pl, pp.getType(), 1, 0.3, 0.1, 0.3, 0);
            } catch (Exception ignored) {
            }
        }
    }

    private void handleHologramUpdates(NpcAdapter npc, Location base, NPCConfig config) {
        NPCConfig.HologramConfig hc = config.getHologramConfig();
        if (!hc.isEnabled()) return;
        // Called on every tick while holograms are enabled, always with the base location rather
        // than the animated one.
        plugin.getHologramManager().updateHologramPosition(
                npc, base, hc.getAnimation().isEnabled(), hc.getAnimation().getSpeed()
        );
    }

    private void handleGlowEffects(NpcAdapter npc, NPCConfig config, String id) {
        NPCConfig.GlowConfig gc = config.getGlowConfig();
        if (!gc.isEnabled()) return;
        // Once a rainbow failure is recorded, all glow handling for this id stops until reload().
        if (rainbowFailedNpcs.contains(id)) return;

        // The rainbow colour is refreshed every 3 ticks. Non-rainbow glow does nothing on any tick
        // here.
        if (gc.isRainbow() && tick % GLOW_FORCE_INTERVAL == 0) {
            try {
                if (plugin.getNPCProvider().supportsGlowColor()) {
                    NamedTextColor color = ColorUtil.getRainbowColor(tick, 4);
                    plugin.getNPCProvider().setGlowingColor(npc, color);
                    if (tick % 20 == 0) {
                        plugin.debug("[GLOW] npc=" + id + " color=#" + String.format("%06X", color.value()));
                    }
                } else {
                    // A provider without glow colour support is treated the same as a thrown
                    // failure.
                    disableRainbowGlow(config, id, "provider does not support glow colors");
                }
            } catch (Throwable t) {
                disableRainbowGlow(config, id, t);
            }
        }
    }

    /**
     * The id is always added to the failed set. The config flip, the save and the severe log
     * happen only while rainbow is still set, so repeated calls for one NPC save and log once.
     */
    private void disableRainbowGlow(NPCConfig config, String id, Object reason) {
        rainbowFailedNpcs.add(id);
        if (config.getGlowConfig().isRainbow()) {
            config.getGlowConfig().setRainbow(false);
            plugin.getConfigManager().save();
            plugin.getLogger().severe("[GLOW] Rainbow glow disabled for NPC " + id
                    + " because it could not be applied (" + reason + "). Use a solid color instead: /npcs glow "
                    + id + " on");
        }
    }

    private void handleNametagEffects(NpcAdapter npc, NPCConfig config, String id) {
        NPCConfig.NametagConfig nc = config.getNametagConfig();
        // The rainbow name is always built from the cached plain name. Colouring the current
        // display name would colour text that is already coloured.
        if (!nc.isRainbow()) {
            // Rainbow switched off: the cached original name is set back once and forgotten.
            String cached = originalNpcNames.remove(id);
            if (cached != null) plugin.getNPCProvider().setDisplayName(npc, cached);
            return;
        }
        // The update interval is 10 / speed truncated, with a minimum of 1. Speed 2 updates every
        // 5 ticks, speed 0.5 every 20, and any speed above 10 every tick.
        if (tick % Math.max(1, (int) (10.0 / nc.getSpeed())) != 0) return;

        String originalName = originalNpcNames.get(id);
        if (originalName == null || originalName.isEmpty()) {
            originalName = npc.getName();
            // An NPC with no usable name gets no rainbow, and nothing is cached, so the lookup is
            // retried on the next due tick.
            if (originalName == null || originalName.isEmpty()) return;
            originalNpcNames.put(id, originalName);
            plugin.debug("[NAMETAG] npc=" + id + " cached original name: " + originalName);
        }

        try {
            String rainbow = ColorUtil.applyRainbowToText(originalName, tick, nc.getSpeed());
            plugin.getNPCProvider().setDisplayName(npc, rainbow);
            if (tick % 20 == 0) {
                plugin.debug("[NAMETAG] npc=" + id + " rainbow update tick=" + tick);
            }
        } catch (Throwable e) {
            // Failures are only debug-logged. The cached name stays, so the next due tick tries
            // again.
            plugin.debug("[NAMETAG] FAILED npc=" + id + " err=" + e.getMessage());
        }
    }

    private void handleSounds(Location base, NPCConfig config, String id) {
        NPCConfig.SoundConfig sc = config.getSoundConfig();
        if (!sc.isEnabled()) return;
        // Ambient sound is only requested while a player stands within range of base. Its timing
        // is left to the sound manager.
        if (sc.getAmbient().isEnabled() && hasPlayerInRange(base, sc.getAmbient().getRange())) {
            plugin.getSoundManager().playAmbient(config, id, base);
        }
    }

    // ========================================================================
    // random triggers
    // ========================================================================

    private void handleRandomTriggers(NPCConfig config, AnimationStateManager.NPCState state) {
        // Example: with a cooldown of 100 and lastTriggerTick 200, rolls resume at tick 300.
        if (tick - state.lastTriggerTick < config.getBehaviorConfig().getAnimationCooldown()) return;
        if (state.isAnyOneShotActive()) return;

        NPCConfig.BehaviorConfig bc = config.getBehaviorConfig();
        // Each enabled type rolls independently on every eligible tick, so one tick can make
        // several startOneShot calls. A chance of 0.01 gives on average one success per 100
        // eligible ticks. DANCE2 and DANCE3 have no random roll here.
        if (config.isAnimationEnabled(AnimationType.WAVE) && Math.random() < bc.getRandomWaveChance()) {
            state.startOneShot("wave");
            state.lastTriggerTick = tick;
            plugin.debug("[RANDOM] wave triggered");
        }
        if (config.isAnimationEnabled(AnimationType.NOD) && Math.random() < bc.getRandomNodChance()) {
            state.startOneShot("nod");
            state.lastTriggerTick = tick;
            plugin.debug("[RANDOM] nod triggered");
        }
        if (config.isAnimationEnabled(AnimationType.JUMP) && Math.random() < bc.getRandomJumpChance()) {
            state.startOneShot("jump");
            state.lastTriggerTick = tick;
        }
        if (config.isAnimationEnabled(AnimationType.CLAP) && Math.random() < bc.getRandomClapChance()) {
            state.startOneShot("clap");
            state.lastTriggerTick = tick;
        }
        if (config.isAnimationEnabled(AnimationType.FACEPALM) && Math.random() < bc.getRandomFacepalmChance()) {
            state.startOneShot("facepalm");
            state.lastTriggerTick = tick;
        }
        if (config.isAnimationEnabled(AnimationType.CELEBRATE) && Math.random() < bc.getRandomCelebrateChance()) {
            state.startOneShot("celebrate");
            state.lastTriggerTick = tick;
        }
        if (config.isAnimationEnabled(AnimationType.POINT) && Math.random() < bc.getRandomPointChance()) {
            state.startOneShot("point");
            state.lastTriggerTick = tick;
        }
        if (config.isAnimationEnabled(AnimationType.SALUTE) && Math.random() < bc.getRandomSaluteChance()) {
            state.startOneShot("salute");
            state.lastTriggerTick = tick;
        }
        if (config.isAnimationEnabled(AnimationType.WAVE2) && Math.random() < bc.getRandomWave2Chance()) {
            state.startOneShot("wave2");
            state.lastTriggerTick = tick;
        }
        if (config.isAnimationEnabled(AnimationType.THINK) && Math.random() < bc.getRandomThinkChance()) {
            state.startOneShot("think");
            state.lastTriggerTick = tick;
        }
        if (config.isAnimationEnabled(AnimationType.LAUGH) && Math.random() < bc.getRandomLaughChance()) {
            state.startOneShot("laugh");
            state.lastTriggerTick = tick;
        }
    }

    /**
     * random idle animations — triggers one-shot animations from the randomIdle config at intervals
     */
    private void handleRandomIdleAnimations(NPCConfig config, AnimationStateManager.NPCState state) {
        NPCConfig.RandomIdleConfig ric = config.getRandomIdleConfig();
        if (!ric.isEnabled()) return;

        // check interval (ticks since last idle trigger)
        if (tick - state.lastIdleTick < ric.getInterval()) return;
        if (state.isAnyOneShotActive()) return;

        // The list is copied, so the fallback below never adds keys to the config's own list.
        List<String> available = new ArrayList<>(ric.getAnimations());
        if (available.isEmpty()) {
            // fallback: use all enabled one-shot animations from config
            for (Map.Entry<AnimationType, Boolean> e : config.getAnimations().entrySet()) {
                if (e.getValue() && e.getKey().isOneShot()) {
                    available.add(e.getKey().getConfigKey());
                }
            }
        }

        if (!available.isEmpty()) {
            // Math.random()·size is floored to an index from 0 to size-1, so each entry is equally
            // likely. A configured key whose type is disabled is later dropped by
            // handleOneShotAnimations.
            String pick = available.get((int) (Math.random() * available.size()));
            state.startOneShot(pick);
            state.lastIdleTick = tick;
            plugin.debug("[IDLE] random idle: " + pick);
        }
    }

    /**
     * loop animations: continuously loop through a configured animation queue
     */
    private void handleLoopAnimations(NPCConfig config, AnimationStateManager.NPCState state) {
        NPCConfig.LoopAnimationConfig lac = config.getLoopAnimationConfig();
        if (!lac.isEnabled()) {
            // A loop switched off in the config is dropped; the one-shot playing may finish, and
            // switching it on again starts afresh from the config.
            state.loopActive = false;
            state.loopQueue.clear();
            return;
        }

        // start loop if idle and nothing playing
        if (state.loopQueue.isEmpty() && !state.isAnyOneShotActive()) {
            // An empty configured queue starts nothing and leaves loopActive false.
            if (lac.getAnimationQueue().isEmpty()) return;

            state.loopActive = true;
            state.loopQueue.addAll(lac.getAnimationQueue());

            // shuffle if configured
            if (lac.isShuffle()) {
                // The order is shuffled once at start and then rotates unchanged.
                Collections.shuffle(state.loopQueue);
            }

            // start first animation
            String first = state.loopQueue.remove(0);
            state.loopQueue.add(first); // re-add for continuous looping
            state.startOneShot(first);
            plugin.debug("[LOOP] started loop: " + first);
        }
    }

    // ========================================================================
    // programmatic API for commands/API users
    // ========================================================================

    /**
     * trigger a one-shot animation immediately (runtime-only)
     */
    public void triggerAnimation(String npcId, AnimationType type) {
        // The animation starts regardless of the queue or a one-shot already playing. It shows on
        // the next tick only if its type is enabled in the config; otherwise
        // handleOneShotAnimations drops it. State is created even for an id the engine has not yet
        // seen.
        AnimationStateManager.NPCState s = stateManager.getOrCreate(npcId);
        s.startOneShot(type.getConfigKey());
    }

    /**
     * add an animation to the queue
     */
    public void queueAnimation(String npcId, AnimationType type) {
        AnimationStateManager.NPCState s = stateManager.getOrCreate(npcId);
        // It starts at once only when nothing is queued or playing. Otherwise it waits in the
        // manual queue until advanceToNextInQueue reaches it.
        if (s.animationQueue.isEmpty() && !s.isAnyOneShotActive()) {
            s.startOneShot(type.getConfigKey());
        } else {
            s.animationQueue.add(type.getConfigKey());
        }
    }

    /**
     * clear animation queue
     */
    public void clearQueue(String npcId) {
        // get rather than getOrCreate, so an unknown id creates no state. The one-shot currently
        // playing still finishes. A loop still enabled in the config is restarted by
        // handleLoopAnimations once nothing plays.
        AnimationStateManager.NPCState s = stateManager.get(npcId);
        if (s != null) {
            s.animationQueue.clear();
            s.loopQueue.clear();
            s.loopActive = false;
        }
    }

    /**
     * stop and clear all animation state for one NPC.
     */
    public void stopAnimations(String npcId) {
        AnimationStateManager.NPCState s = stateManager.get(npcId);
        if (s == null) return;
        // lastSentLocations keeps its entry, so the following ticks' delta check moves the NPC
        // back to its base spot if nothing else moves it.
        s.stopAll();
    }

    // ========================================================================
    // helpers
    // ========================================================================

    private boolean hasLocationChanged(String npcId, Location newLoc) {
        // The first call for an id always reports a change and stores the location. After that,
        // more than 0.001 blocks of movement (the square root of the threshold) or more than 0.5°
        // of yaw or pitch counts as a change. The stored value updates only on a reported change,
        // so slow drift accumulates until it crosses a threshold. Rotate's 0.8° per tick passes on
        // every tick.
        Location last = lastSentLocations.get(npcId);
        if (last == null) {
            lastSentLocations.put(npcId, newLoc.clone());
            return true;
        }
        if (last.distanceSquared(newLoc) > LOCATION_THRESHOLD_SQ) {
            lastSentLocations.put(npcId, newLoc.clone());
            return true;
        }
        // The raw difference is used, so a yaw step from 359.2 to 0.0 counts as 359.2° and is
        // sent.
        float yawDiff = Math.abs(last.getYaw() - newLoc.getYaw());
        float pitchDiff = Math.abs(last.getPitch() - newLoc.getPitch());
        if (yawDiff > ROTATION_THRESHOLD || pitchDiff > ROTATION_THRESHOLD) {
            lastSentLocations.put(npcId, newLoc.clone());
            return true;
        }
        return false;
    }

    /**
     * lastSentLocations already holds this location. A failed send is therefore only debug-logged
     * and is not repeated until the location changes again past the thresholds.
     */
    private void sendMove(NpcAdapter npc, Location loc, String id) {
        try {
            plugin.getNPCProvider().moveNpc(npc, loc);
            if (tick % 100 == 0) {
                plugin.debug("[MOVE] npc=" + id + " y=" + String.format("%.4f", loc.getY())
                        + " pitch=" + String.format("%.1f", loc.getPitch())
                        + " yaw=" + String.format("%.1f", loc.getYaw()));
            }
        } catch (Exception e) {
            plugin.debug("[MOVE] FAILED npc=" + id + " err=" + e.getMessage());
        }
    }

    /**
     * The comparison is strict: a player exactly at the range limit is excluded, range 0 finds
     * nobody, and on equal distances the first player the world lists wins.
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
     * Unlike findNearestPlayer, the range is inclusive. The method returns on the first match.
     */
    private boolean hasPlayerInRange(Location loc, double range) {
        if (loc == null || loc.getWorld() == null) return false;
        double rangeSq = range * range;
        for (Player p : loc.getWorld().getPlayers()) {
            if (p.getLocation().distanceSquared(loc) <= rangeSq) return true;
        }
        return false;
    }

    /**
     * Clears every per-NPC cache and restarts the tick at 0. Cooldown and interval baselines start
     * again along with the fresh state, and names cached for rainbow are dropped without being
     * written back.
     */
    public void reload() {
        stateManager.clear();
        lastSentLocations.clear();
        originalNpcNames.clear();
        rainbowFailedNpcs.clear();
        tick = 0;
    }
}

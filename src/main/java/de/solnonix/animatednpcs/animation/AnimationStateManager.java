/*
 * Holds mutable animation state for each NPC, keyed by NPC id string. getOrCreate creates a state
 * the first time an id is seen and then returns that same object until remove or clear drops it.
 * NPCState groups phase counters, one-shot flags, the sit and sleep pose toggles, queues and
 * timestamps. Its fields are package-private, so code in the same package can read and write them
 * directly, and the few getters cover the rest. startOneShot keeps at most one one-shot flag set,
 * while sit and sleep toggle independently of the one-shots.
 */
package de.solnonix.animatednpcs.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AnimationStateManager {

    /**
     * The concurrent map makes lookups and inserts thread-safe, but the NPCState objects it
     * returns have no synchronization of their own.
     */
    private final Map<String, NPCState> states = new ConcurrentHashMap<>();

    public NPCState getOrCreate(String npcId) {
        return states.computeIfAbsent(npcId, k -> new NPCState());
    }

    /**
     * Returns null for an unknown id and never creates an entry, unlike getOrCreate.
     */
    public NPCState get(String npcId) {
        return states.get(npcId);
    }

    public void remove(String npcId) {
        states.remove(npcId);
    }

    public void clear() {
        states.clear();
    }

    public boolean hasState(String npcId) {
        return states.containsKey(npcId);
    }

    public static class NPCState {
        double floatPhase = 0;
        double rotationYaw = 0;
        double idlePhase = 0;
        double breathingPhase = 0;
        double auraPhase = 0;

        double microTargetYaw = 0;
        double microCurrentYaw = 0;
        double microTargetBody = 0;
        double microCurrentBody = 0;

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
        boolean dance2Active = false;
        boolean dance3Active = false;
        boolean sitActive = false;
        boolean sleepActive = false;
        /**
         * Reset to 0 by startOneShot, finishOneShot and stopAll.
         */
        int oneShotTick = 0;

        UUID lookAtTarget = null;
        double lookAtSmoothProgress = 0;

        float basePitch = 0;
        int lastTriggerTick = 0;
        int lastIdleTick = 0;

        List<String> animationQueue = new ArrayList<>();
        boolean loopActive = false;
        List<String> loopQueue = new ArrayList<>();

        long lastInteractionTime = 0;

        /**
         * stopAll does not clear this map or lastInteractionTime, so these timestamps survive a
         * stop.
         */
        Map<String, Long> lastAnimationTimes = new HashMap<>();

        public double getFloatPhase() {
            return floatPhase;
        }

        public boolean isSitActive() {
            return sitActive;
        }

        public boolean isSleepActive() {
            return sleepActive;
        }

        public boolean isLoopActive() {
            return loopActive;
        }

        public int getAnimationQueueSize() {
            return animationQueue.size();
        }

        /**
         * Covers the same thirteen types as AnimationType.isOneShot. The sit and sleep poses are
         * not counted.
         */
        public boolean isAnyOneShotActive() {
            return waveActive || nodActive || jumpActive || clapActive
                    || facepalmActive || celebrateActive || pointActive
                    || saluteActive || wave2Active || thinkActive
                    || laughActive || dance2Active || dance3Active;
        }

        /**
         * Clears every one-shot and pose flag, both queues and the loop flag. Phases,
         * micro-movement values, the look-at target and timestamps are kept.
         */
        public void stopAll() {
            waveActive = false;
            nodActive = false;
            jumpActive = false;
            clapActive = false;
            facepalmActive = false;
            celebrateActive = false;
            pointActive = false;
            saluteActive = false;
            wave2Active = false;
            thinkActive = false;
            laughActive = false;
            dance2Active = false;
            dance3Active = false;
            sitActive = false;
            sleepActive = false;
            oneShotTick = 0;
            animationQueue.clear();
            loopQueue.clear();
            loopActive = false;
        }

        /**
         * An unknown key does nothing. Sit and sleep flip their own flag and return without
         * touching the one-shots or oneShotTick. Any other known key clears all thirteen one-shot
         * flags first, so starting NOD while WAVE runs leaves only nodActive true. Keys are
         * matched case-insensitively. A known type that is not a one-shot, such as "float",
         * reaches the default case and still clears all one-shots and resets the tick.
         */
        public void startOneShot(String typeKey) {
            AnimationType type = AnimationType.fromConfigKey(typeKey);
            if (type == null) return;

            if (type == AnimationType.SIT) {
                sitActive = !sitActive;
                return;
            }
            if (type == AnimationType.SLEEP) {
                sleepActive = !sleepActive;
                return;
            }

            waveActive = false;
            nodActive = false;
            jumpActive = false;
            clapActive = false;
            facepalmActive = false;
            celebrateActive = false;
            pointActive = false;
            saluteActive = false;
            wave2Active = false;
            thinkActive = false;
            laughActive = false;
            dance2Active = false;
            dance3Active = false;

            switch (type) {
                case WAVE: waveActive = true; break;
                case NOD: nodActive = true; break;
                case JUMP: jumpActive = true; break;
                case CLAP: clapActive = true; break;
                case FACEPALM: facepalmActive = true; break;
                case CELEBRATE: celebrateActive = true; break;
                case POINT: pointActive = true; break;
                case SALUTE: saluteActive = true; break;
                case WAVE2: wave2Active = true; break;
                case THINK: thinkActive = true; break;
                case LAUGH: laughActive = true; break;
                case DANCE2: dance2Active = true; break;
                case DANCE3: dance3Active = true; break;
                default: break;
            }
            oneShotTick = 0;
        }

        /**
         * Clears only the flag for the given key. Sit, sleep and other non-one-shot keys reach the
         * default case and only reset the tick, which is reset even if the flag was already false.
         */
        public void finishOneShot(String typeKey) {
            AnimationType type = AnimationType.fromConfigKey(typeKey);
            if (type == null) return;

            switch (type) {
                case WAVE: waveActive = false; break;
                case NOD: nodActive = false; break;
                case JUMP: jumpActive = false; break;
                case CLAP: clapActive = false; break;
                case FACEPALM: facepalmActive = false; break;
                case CELEBRATE: celebrateActive = false; break;
                case POINT: pointActive = false; break;
                case SALUTE: saluteActive = false; break;
                case WAVE2: wave2Active = false; break;
                case THINK: thinkActive = false; break;
                case LAUGH: laughActive = false; break;
                case DANCE2: dance2Active = false; break;
                case DANCE3: dance3Active = false; break;
                default: break;
            }
            oneShotTick = 0;
        }
    }
}

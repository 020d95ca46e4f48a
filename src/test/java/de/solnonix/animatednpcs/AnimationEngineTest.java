/*
 * Drives the plugin through the Console harness. The harness accepts plugin commands plus scripted
 * joins, teleports and tick counts, and returns what was printed. Each animation is then checked
 * by reading back NPC position, rotation, glow and display text, and the printed particle, sound
 * and entity lines. Console.withNpcs creates NPCs f1, f2, … named A, B, …, with NPC k standing at
 * x 10·(k-1), y 64, z 0. Most assertions fix an exact engine tick by counting from the first
 * engine tick.
 */
package de.solnonix.animatednpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * After reload the engine's first tick comes 20 server ticks later, so "tick 19 + n" reaches engine
 * tick n.
 */
class AnimationEngineTest {

    /**
     * The thirteen one-shots checked one by one; index i drives NPC f(i+1), which eachOneShotPlays
     * creates at x 10·i.
     */
    private static final List<String> ONE_SHOTS = List.of("wave", "nod", "jump", "clap", "facepalm", "celebrate",
            "point", "salute", "wave2", "think", "laugh", "dance2", "dance3");

    /**
     * JUnit supplies a new empty directory per test, so config, message files and saved groups
     * never carry over between tests.
     */
    @TempDir
    File root;

    /**
     * Counts occurrences of part. Limit -1 keeps trailing empty pieces, so "aXbX" split on "X"
     * gives three pieces and a count of 2. Pattern.quote makes the brackets and dots in particle
     * lines match literally.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void continuousAnimationsMoveAroundTheRegisteredSpot() {
        Console console = Console.withNpcs(root, "FancyNpcs", 5);
        // Tick 40 reaches engine tick 21; Steve at x 23 is 17 blocks from f5.
        console.run("anpc animate f1 float on", "anpc animate f2 rotate on", "anpc animate f3 idle on",
                "anpc animate f4 breathing on", "anpc animate f5 look-at on", "join Steve 23 64 0", "tick 40");

        // At this tick float has lifted f1 above its spot, by at most 0.12 blocks.
        double floatOffset = console.npc("f1").y() - 64;
        assertTrue(floatOffset > 0 && floatOffset <= 0.12, "float " + floatOffset);
        // Rotate has turned f2 to exactly 16 degrees of yaw by engine tick 21.
        assertEquals(16.0f, console.npc("f2").yaw());
        // Idle sways yaw either way, so only its size is bounded: more than 0.5 and at most 1.2
        // degrees.
        assertTrue(Math.abs(console.npc("f3").yaw()) > 0.5 && Math.abs(console.npc("f3").yaw()) <= 1.2);
        double breath = console.npc("f4").y() - 64;
        // Breathing raises the NPC by at most 0.008 blocks, far less than float.
        assertTrue(breath > 0 && breath <= 0.008, "breathing " + breath);
        // f5 stands at x 40, Steve at x 23: out of range, so no turn.
        assertEquals(0.0f, console.npc("f5").yaw());

        // Steve at x 33 is 7 blocks from f5 on the negative x side, and facing negative x is yaw
        // 90 in Minecraft.
        console.run("tp Steve 33 64 0", "tick 1");
        assertEquals(90.0f, console.npc("f5").yaw());
        // Look-at only turns the NPC; x stays on the registered 40.
        assertEquals(40.0, console.npc("f5").x());

        // Switching float off puts f1 back on y 64 within one tick, instead of leaving it at its
        // last offset.
        console.run("anpc animate f1 float off", "tick 1");
        assertEquals(64.0, console.npc("f1").y(), "back on the spot");
    }

    @Test
    void lookAtTurnsOnlyToPlayersStrictlyInsideTheRange() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Steve at z 8 is exactly 8 blocks away, and that distance does not count as in range, so
        // the NPC does not tilt.
        console.run("anpc animate f1 look-at on", "join Steve 0 64 8", "tick 20");
        assertEquals(0.0f, console.npc("f1").pitch());

        // At 7.9 Steve is inside the range. Straight ahead along +z is yaw 0, and equal eye
        // heights give pitch 0.
        console.run("tp Steve 0 64 7.9", "tick 1");
        assertEquals(0.0f, console.npc("f1").yaw(), 0.01f);
        assertEquals(0.0f, console.npc("f1").pitch(), 0.01f, "eye to eye on the same ground");

        // Two blocks up and two ahead: atan(2/2) gives 45 degrees, negative because looking up is
        // negative pitch.
        console.run("tp Steve 0 66 2", "tick 1");
        assertEquals(-45.0f, console.npc("f1").pitch(), 0.01f, "looks up to Steve's eyes");

        // Alex is 2 blocks away on the -x side; Steve is about 2.83 (2 across, 2 up). Alex is
        // nearer, so yaw becomes 90.
        console.run("join Alex -2 64 0", "tick 1");
        assertEquals(90.0f, console.npc("f1").yaw(), "the nearest player wins");
    }

    @Test
    void microMovementsJitterAroundTheSpot() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Tick 20 reaches engine tick 1; each of the 12 cycles then samples after another 60
        // ticks.
        console.run("anpc animate f1 micro-movements on", "tick 20");
        Set<String> seen = new HashSet<>();
        for (int cycle = 0; cycle < 12; cycle++) {
            console.run("tick 60");
            Console.Npc npc = console.npc("f1");
            // The bounds are the code's amplitudes plus half the last digit npcs prints.
            assertTrue(Math.abs(npc.y() - 64) <= 0.0035 && Math.abs(npc.yaw()) <= 0.65, npc.toString());
            seen.add(npc.y() + "/" + npc.yaw());
        }
        // More than one distinct reading shows the jitter keeps changing rather than settling on
        // one offset.
        assertTrue(seen.size() > 1, seen.toString());
    }

    @Test
    void sitAndSleepNeedTheConfigSwitchAndTheRuntimeToggle() {
        Console console = Console.withNpcs(root, "FancyNpcs", 3);
        // f1 has only the config switch, f2 only the runtime toggle, and f3 both; tick 22 reaches
        // engine tick 3.
        console.run("anpc animate f1 sit on", "anpc animation f2 sit", "anpc animate f3 sleep on", "anpc animation f3 sleep",
                "tick 22");
        assertEquals(64.0, console.npc("f1").y(), "switch without toggle");
        assertEquals(64.0, console.npc("f2").y(), "toggle without switch");
        // Sleep lowers the NPC 1.2 blocks to 62.8 and tilts pitch to 90.
        assertEquals(62.8, console.npc("f3").y());
        assertEquals(90.0f, console.npc("f3").pitch());

        console.run("anpc animation f1 sit", "tick 1");
        // A second trigger toggles sit on for f1, which now has both, lowering it 0.5 blocks.
        assertEquals(63.5, console.npc("f1").y());

        // Triggering sit and sleep again toggles them off, so both NPCs return to y 64 and f3's
        // pitch to 0.
        console.run("anpc animation f1 sit", "anpc animation f3 sleep", "tick 1");
        assertEquals(64.0, console.npc("f1").y(), "stands up");
        assertEquals(64.0, console.npc("f3").y(), "wakes up");
        assertEquals(0.0f, console.npc("f3").pitch());
    }

    @Test
    void eachOneShotPlaysWhenTriggeredThenRestsAtItsPitch() {
        // Starts without NPCs so each one-shot gets its own. The create arguments are name, x, y,
        // z, yaw and pitch, giving a rest pitch of 10. Reload registers the NPCs as f1 to f13.
        Console console = new Console(root, "FancyNpcs");
        for (int i = 0; i < ONE_SHOTS.size(); i++) {
            console.run("npc create N" + i + " " + (10 * i) + " 64 0 0 10");
        }
        console.run("anpc reload");
        for (int i = 0; i < ONE_SHOTS.size(); i++) {
            // Each one-shot is enabled and then triggered, since a one-shot disabled in the config
            // does not play.
            console.run("anpc animate f" + (i + 1) + " " + ONE_SHOTS.get(i) + " on", "anpc animation f" + (i + 1) + " " + ONE_SHOTS.get(i));
        }
        // Engine tick 6: each NPC must differ from its rest pose in y, z, yaw or pitch; x is not
        // part of this check.
        console.run("tick 25");
        for (int i = 0; i < ONE_SHOTS.size(); i++) {
            Console.Npc npc = console.npc("f" + (i + 1));
            assertTrue(npc.y() != 64 || npc.z() != 0 || npc.yaw() != 0 || npc.pitch() != 10, ONE_SHOTS.get(i) + " " + npc);
        }
        // Engine tick 46: all thirteen have finished and stand back at x 10·i, y 64, z 0 with
        // pitch 10.
        console.run("tick 40");
        for (int i = 0; i < ONE_SHOTS.size(); i++) {
            Console.Npc npc = console.npc("f" + (i + 1));
            assertEquals(List.of(10.0 * i, 64.0, 0.0, 10.0f), List.of(npc.x(), npc.y(), npc.z(), npc.pitch()), ONE_SHOTS.get(i));
            // A last yaw within the delta check's 0.5 degrees is not sent again.
            assertEquals(0.0f, npc.yaw(), 0.5f, ONE_SHOTS.get(i));
        }
    }

    @Test
    void aOneShotDisabledInTheConfigDoesNotPlay() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // The jump is triggered without being enabled. Engine tick 6 is a frame where an enabled
        // jump is above 64.3.
        console.run("anpc animation f1 jump", "tick 25");
        assertEquals(64.0, console.npc("f1").y());

        // Nor does it hold up what is queued next.
        console.run("anpc animate f1 wave on", "anpc queue f1 wave", "tick 6");
        // Pitch 7.1 within 0.05 is the value wave frame 5 gives in queuedOneShots.
        assertEquals(7.1f, console.npc("f1").pitch(), 0.05f);
    }

    @Test
    void queuedOneShotsPlayInOrder() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc animate f1 jump on", "anpc animate f1 wave on", "anpc queue f1 jump wave", "tick 24");
        // Engine tick 5: jump frame 4, wave still waiting.
        assertTrue(console.npc("f1").y() > 64.3);
        // Pitch 0 shows the wave has not begun while the jump plays.
        assertEquals(0.0f, console.npc("f1").pitch());

        console.run("tick 11");
        // Engine tick 16: wave frame 5, the jump is over.
        assertEquals(64.0, console.npc("f1").y());
        assertEquals(7.1f, console.npc("f1").pitch(), 0.05f);
    }

    @Test
    void loopPlaysItsQueueOverAndOver() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // The loop takes a comma-separated list, saved as its queue.
        console.run("anpc animate f1 jump on", "anpc animate f1 wave on", "anpc loop f1 on jump,wave", "tick 25");
        // Engine tick 6: the loop started the jump on tick 1.
        assertTrue(console.npc("f1").y() > 64.3);

        // Engine tick 21: the jump has ended and the wave is playing.
        console.run("tick 15");
        assertEquals(64.0, console.npc("f1").y());
        assertTrue(console.npc("f1").pitch() != 0, "wave follows");

        console.run("tick 15");
        // Engine tick 36: the jump again.
        assertTrue(console.npc("f1").y() > 64.3);

        // Switched off, the loop ends once the playing jump has; on again, it starts afresh.
        console.run("anpc loop f1 off", "tick 30");
        // Engine tick 66.
        assertEquals(64.0, console.npc("f1").y());
        assertEquals(0.0f, console.npc("f1").pitch());
        // The debug dump confirms the loop state was cleared, not just paused between entries.
        assertTrue(console.run("anpc debug f1").contains(" - Loop active: false"));
        // 'loop f1 on' with no list reuses the saved jump,wave queue, so the jump plays again six
        // ticks later.
        console.run("anpc loop f1 on", "tick 6");
        assertTrue(console.npc("f1").y() > 64.3);
    }

    @Test
    void stopEndsTheLoopAndThePlayingOneShot() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Tick 24 reaches engine tick 5, mid-nod.
        console.run("anpc animate f1 nod on", "anpc loop f1 on nod", "tick 24");
        assertNotEquals(0.0f, console.npc("f1").pitch());

        // Stop ends the running loop and the playing nod, and the NPC is back at once.
        console.run("anpc loop f1 off", "anpc stop f1", "tick 1");
        assertEquals(0.0f, console.npc("f1").pitch());
        // Another 40 ticks show nothing restarts the nod.
        console.run("tick 40");
        assertEquals(0.0f, console.npc("f1").pitch());
    }

    @Test
    void randomIdlePlaysFromItsListEveryInterval() throws Exception {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc animate f1 nod on");
        // An interval of 30 with only nod in the list makes the random pick certain. Reload
        // applies the edited file and restarts engine ticks, so tick 48 is engine tick 29.
        console.setConfig("npc.f1.random-idle.interval", 30);
        console.setConfig("npc.f1.random-idle.animations", List.of("nod"));
        console.run("anpc reload", "tick 48");
        // No nod yet by engine tick 29.
        assertEquals(0.0f, console.npc("f1").pitch());

        console.run("tick 5");
        // Engine tick 34: nod frame 3.
        assertNotEquals(0.0f, console.npc("f1").pitch());

        // With random idle off, reload and 54 ticks reach engine tick 35, just past the tick that
        // showed the nod, and pitch stays at rest.
        console.run("anpc randomidle f1 off", "anpc reload", "tick 54");
        assertEquals(0.0f, console.npc("f1").pitch());
    }

    @Test
    void randomTriggersRollTheirChanceAfterTheCooldown() throws Exception {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc animate f1 jump on");
        // A chance of 1.0 makes every roll succeed, so the jump's timing depends only on the
        // 30-tick cooldown.
        console.setConfig("npc.f1.behavior.random-jump-chance", 1.0);
        console.setConfig("npc.f1.behavior.animation-cooldown", 30);
        console.run("anpc reload", "tick 48");
        // Engine tick 29: no jump yet.
        assertEquals(64.0, console.npc("f1").y());

        // Engine tick 35.
        console.run("tick 6");
        double jumping = console.npc("f1").y();
        assertTrue(jumping > 64.3, "jump frame 4: " + jumping);

        console.run("tick 15");
        double resting = console.npc("f1").y();
        console.run("tick 9");
        assertEquals(resting, console.npc("f1").y(), "cooldown");
        // Engine tick 65 is 30 after tick 35. The jump stands at the same frame height as before,
        // so it began exactly one cooldown later.
        console.run("tick 6");
        assertEquals(jumping, console.npc("f1").y(), "next roll after 30 ticks");
    }

    @Test
    void particlesAuraAndProximity() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc particle f1 HEART", "anpc particle f1 aura on", "anpc particle f1 proximity on");
        // Tick 39 reaches engine tick 20.
        String alone = console.run("tick 39");
        // Two regular bursts of 5 hearts, 1.2 blocks above the NPC's feet.
        assertEquals(2, count(alone, "[particle] HEART at 0.000 65.200 0.000 count 5"), alone);
        // Four END_ROD lines from the aura.
        assertEquals(4, count(alone, "[particle] END_ROD"), alone);
        assertFalse(alone.contains("HEART at 0.000 65.500"), "proximity needs a player");

        // Steve joins 3 blocks away, and 20 more ticks pass.
        String near = console.run("join Steve 3 64 0", "tick 20");
        // One proximity heart appears 1.5 blocks above the feet.
        assertEquals(1, count(near, "[particle] HEART at 0.000 65.500 0.000 count 1"), near);
        Set<String> auraSpots = new HashSet<>();
        for (String line : near.split("\n")) {
            if (line.startsWith("[particle] END_ROD")) auraSpots.add(line);
        }
        // Four distinct END_ROD lines mean each aura emission comes from a different point.
        assertEquals(4, auraSpots.size(), "the aura orbits: " + near);
    }

    @Test
    void dustParticlesGetTheirColourAndUnknownTypesFallBackToEndRod() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Engine tick 10; the DUST line carries its colour and size.
        String out = console.run("anpc particle f1 dust", "tick 29");
        assertTrue(out.contains("[particle] DUST at 0.000 65.200 0.000 count 5 color=#00FFFF size=1.0"), out);
        out = console.run("anpc particle f1 sparkles", "tick 10");
        // The newline right after count shows the fallback line has no colour suffix.
        assertTrue(out.contains("[particle] END_ROD at 0.000 65.200 0.000 count 5\n"), out);
    }

    @Test
    void hologramLinesStandAboveTheNpcAndBob() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // The Java literal holds backslash and n, which the hologram command splits into lines.
        // The '&a' colour code does not appear in the stand name.
        String stands = console.run("anpc hologram f1 &aTop\\nMiddle\\nBottom", "entities");
        assertEquals("stand \"Top\" at 0.000 66.400 0.000\nstand \"Middle\" at 0.000 66.100 0.000\n"
                + "stand \"Bottom\" at 0.000 65.800 0.000\n", stands.substring(stands.indexOf("stand")));

        // Engine tick 1 after enabling the bob: the top and bottom stands are no longer both at
        // their start heights.
        console.run("anpc hologram f1 animation on", "tick 20");
        String bobbing = console.run("entities");
        assertFalse(bobbing.contains("66.400") && bobbing.contains("65.800"), bobbing);
    }

    @Test
    void glowSwitchesOnTheNpc() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc glow f1 on");
        assertTrue(console.npc("f1").glowing());
        // Plain glow uses white.
        assertEquals("white", console.npc("f1").color());
        console.run("anpc glow f1 off");
        assertFalse(console.npc("f1").glowing());
    }

    @Test
    void rainbowGlowCyclesColoursAndStaysOn() throws Exception {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc glow f1 rainbow on");
        Set<String> colours = new HashSet<>();
        // Ten samples, taken 20 ticks apart.
        for (int i = 0; i < 10; i++) {
            String out = console.run("tick 20");
            // No SEVERE log line appears while the colours cycle.
            assertFalse(out.contains("SEVERE"), out);
            colours.add(console.npc("f1").color());
        }
        assertTrue(colours.size() >= 3, colours.toString());
        // The rainbow flag is saved to the config.
        assertTrue(console.config().contains("rainbow: true"));
    }

    @Test
    void rainbowGlowFromTheFileIsSwitchedOffOnCitizens() throws Exception {
        Console console = Console.withNpcs(root, "Citizens", 1);
        // Citizens NPCs are addressed by the numeric id 0. The rainbow flag is written straight
        // into the file, since the command refuses it on Citizens.
        console.run("anpc glow 0 on");
        console.setConfig("npc.0.glow.rainbow", true);
        // Reload logs the refusal and writes rainbow false back, while the plain glow stays on.
        String out = console.run("anpc reload", "tick 23");
        assertTrue(out.contains("[GLOW] Rainbow glow disabled for NPC 0"), out);
        assertTrue(console.config().contains("rainbow: false"));
        assertTrue(console.npc("0").glowing());
    }

    @Test
    void rainbowNameTagCyclesAndKeepsTheText() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Tick 25 reaches engine tick 6.
        console.run("anpc nametag f1 rainbow on", "tick 25");
        String first = console.npc("f1").display();
        console.run("tick 5");
        String second = console.npc("f1").display();
        assertNotEquals(first, second);
        // Stripping angle-bracket tags leaves the plain name A, so the rainbow wraps the text in
        // tags rather than replacing it.
        assertEquals("A", second.replaceAll("<[^>]+>", ""));

        console.run("anpc reload", "tick 25");
        assertEquals("A", console.npc("f1").display().replaceAll("<[^>]+>", ""), "after reload");

        // Off restores the untagged name within one tick.
        console.run("anpc nametag f1 rainbow off", "tick 1");
        assertEquals("A", console.npc("f1").display());
    }

    @Test
    void ambientSoundPlaysToPlayersInRangeEveryInterval() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Near stands 4 blocks from the NPC, Far 6.
        console.run("anpc sound f1 ambient on", "join Near 4 64 0", "join Far 6 64 0");
        // Tick 219 reaches engine tick 200. Near hears two chimes at the NPC's feet and Far none,
        // so the range reaches 4 blocks but not 6.
        String out = console.run("tick 219");
        assertEquals(2, count(out, "[sound to Near] BLOCK_AMETHYST_BLOCK_CHIME at 0.000 64.000 0.000 volume 0.30"), out);
        assertFalse(out.contains("[sound to Far]"), out);
    }
}

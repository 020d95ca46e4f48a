/*
 * Drives clicks and joins through the console server and checks interaction and join animations
 * and sounds for both NPC plug-ins. Each animation is read from the NPC's pitch in the npcs line,
 * and each sound from a printed "[sound to ...]" line. The checks also cover cooldowns, timed both
 * in ticks and in wall-clock time, and a join range.
 */
package de.solnonix.animatednpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventsTest {

    @TempDir
    File root;

    @Test
    void clickingACitizensNpcPlaysTheInteractionOnceWithinTheCooldowns() {
        // With Citizens the one NPC is addressed by its number, 0, while the FancyNpcs tests below
        // use f1 and f2.
        Console console = Console.withNpcs(root, "Citizens", 1);
        console.run("anpc animate 0 wave on", "anpc sound 0 interaction on", "join Steve 1 64 0", "tick 20");

        String first = console.run("click Steve 0");
        // The sound is placed at the NPC, which withNpcs put at x 0, not at Steve, who stands at x
        // 1.
        assertTrue(first.contains("[sound to Steve] ENTITY_EXPERIENCE_ORB_PICKUP at 0.000 64.000 0.000"), first);
        console.run("tick 5");
        // Pitch leaves 0.0 only while the wave plays, so it serves as the sign that the animation
        // is running.
        assertNotEquals(0.0f, console.npc("0").pitch(), "waving");

        console.run("tick 20");
        // About 25 ticks after the click, the wave has finished and the head is back at rest.
        assertEquals(0.0f, console.npc("0").pitch(), "wave over");
        // This second click comes at least 25 ticks after the first, so the absence of both sound
        // and wave shows both cooldowns last longer than that.
        String second = console.run("click Steve 0", "tick 5");
        assertFalse(second.contains("[sound to Steve]"), second);
        assertEquals(0.0f, console.npc("0").pitch(), "no second wave within the cooldown");
    }

    @Test
    void clickingAFancyNpcPlaysTheInteractionAnimation() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc animate f1 wave on", "join Steve 1 64 0", "tick 20", "click Steve f1", "tick 5");
        assertNotEquals(0.0f, console.npc("f1").pitch());
    }

    @Test
    void interactionSoundWaitsForItsOwnCooldown() throws Exception {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc sound f1 interaction on");
        console.setConfig("npc.f1.sound.interaction.cooldown", 1);
        console.run("anpc reload", "join Steve 1 64 0");
        // The "anpc reload" above is what makes the edited cooldown take effect.
        assertTrue(console.run("click Steve f1").contains("[sound to Steve]"));
        // The test sleeps for real time and runs no ticks, so passing means this cooldown is
        // counted in time, not server ticks; 80 ms outlasts the 50 ms the message assumes.
        Thread.sleep(80);
        assertTrue(console.run("click Steve f1").contains("[sound to Steve]"), "after 50 ms");
    }

    @Test
    void joiningPlaysTheJoinAnimationOfNpcsInRange() throws Exception {
        Console console = Console.withNpcs(root, "FancyNpcs", 2);
        console.run("anpc animate f1 nod on", "anpc animate f2 nod on");
        console.setConfig("npc.f1.player-join-animation.enabled", true);
        console.setConfig("npc.f1.player-join-animation.type", "nod");
        console.setConfig("npc.f2.player-join-animation.enabled", true);
        console.setConfig("npc.f2.player-join-animation.type", "nod");
        // Steve at (0, 64, 5) is 5 blocks from f1 at (0, 64, 0) and √125 ≈ 11.2 blocks from f2 at
        // (10, 64, 0), so the join range lies between these two distances.
        console.run("anpc reload", "tick 20", "join Steve 0 64 5", "tick 3");

        assertNotEquals(0.0f, console.npc("f1").pitch(), "f1 is 5 blocks away");
        assertEquals(0.0f, console.npc("f2").pitch(), "f2 is 11 blocks away");
    }
}

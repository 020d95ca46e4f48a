/*
 * Checks three things. First, toggles set by command survive a stop and a new start on the same
 * folder. Second, the defaults section of config.yml fills in for NPCs that have no section of
 * their own. Third, code outside the commands can drive the animation engine through the plug-in's
 * static instance. Results are read from "anpc info", from the entities and npcs listings, and
 * from the NPC's height and pitch.
 */
package de.solnonix.animatednpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnonix.animatednpcs.animation.AnimationType;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {

    @TempDir
    File root;

    @Test
    void togglesAreReadBackAfterARestart() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc animate f1 float on", "anpc glow f1 on", "anpc particle f1 aura on", "anpc hologram f1 Hi",
                "anpc loop f1 on wave");
        // The same temporary root is reused below, so the saved data folder is what the restarted
        // plug-in reads.
        console.stop();

        Console restarted = new Console(root, "FancyNpcs");
        // A is created again at x 0 so that an NPC f1 exists for the saved settings to apply to;
        // the reload then attaches them.
        restarted.run("npc create A 0 64 0");
        String info = restarted.run("anpc reload", "anpc info f1");
        assertTrue(info.contains(" float:✔"), info);
        assertTrue(info.contains("Aura: ✔"), info);
        assertTrue(info.contains("Loop: ✔ | Queue: wave"), info);
        assertTrue(restarted.npc("f1").glowing());
        // The hologram stand sits at 65.8, that is, 1.8 above the NPC's y of 64.
        assertEquals("stand \"Hi\" at 0.000 65.800 0.000\n", restarted.run("entities"));
        restarted.run("tick 40");
        // After 40 ticks, the restored float toggle has moved the NPC off y 64.
        assertNotEquals(64.0, restarted.npc("f1").y());
    }

    @Test
    void theDefaultsSectionAppliesToNpcsWithoutTheirOwnSection() throws Exception {
        Console console = Console.withNpcs(root, "FancyNpcs", 2);
        console.setConfig("defaults.animations.float", true);
        console.setConfig("defaults.glow.enabled", true);
        console.setConfig("defaults.hologram.enabled", true);
        console.setConfig("defaults.hologram.lines", List.of("Welcome"));
        console.setConfig("defaults.particles.count", 8);
        // f2 gets its own section, which holds an explicit false for float.
        console.setConfig("npc.f2.animations.float", false);
        console.setConfig("npc.f2.particles.enabled", true);
        console.run("anpc reload", "tick 40");

        assertNotEquals(64.0, console.npc("f1").y());
        assertTrue(console.npc("f1").glowing());
        assertTrue(console.run("entities").contains("stand \"Welcome\" at 0.000 65.800 0.000"));
        // Because f2's section exists, its float false beats the default true.
        assertEquals(64.0, console.npc("f2").y(), "its own section wins");
        // A particles section of its own takes the literal fallbacks, not the defaults.
        assertTrue(console.run("tick 10").contains("[particle] END_ROD at 10.000 65.200 0.000 count 5"));
    }

    @Test
    void otherPluginsDriveTheEngine() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc animate f1 jump on", "anpc animate f1 wave on");
        // The engine is reached through the static instance, which here is the plug-in running
        // inside this console.
        var engine = AnimatedNPCsPlugin.getInstance().getAnimationManager().getEngine();

        engine.triggerAnimation("f1", AnimationType.JUMP);
        engine.queueAnimation("f1", AnimationType.WAVE);
        // Clearing the queue drops only the queued wave; the jump already triggered keeps playing.
        engine.clearQueue("f1");
        console.run("tick 24");
        assertTrue(console.npc("f1").y() > 64.3, "the playing jump goes on");
        console.run("tick 20");
        // After 44 ticks in all, the pitch is still 0.0, so the wave that was queued and then
        // cleared never started.
        assertEquals(0.0f, console.npc("f1").pitch(), "the cleared wave does not follow");

        engine.queueAnimation("f1", AnimationType.WAVE);
        console.run("tick 5");
        float waving = console.npc("f1").pitch();
        assertNotEquals(0.0f, waving);
        // stopAnimations ends the wave in the middle, and within 5 ticks the NPC is back at rest.
        engine.stopAnimations("f1");
        console.run("tick 5");
        assertEquals(0.0f, console.npc("f1").pitch(), "stopped and back at rest");
        // One further tick logs nothing SEVERE, so stopping left no task failing.
        assertFalse(console.run("tick 1").contains("SEVERE"));
    }
}

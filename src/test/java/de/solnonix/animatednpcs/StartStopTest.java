/*
 * Starts the plug-in with FancyNpcs, Citizens, both, or neither. Each test checks the log lines
 * written on enable, the provider chosen, and the notice sent to admins when they join. Stopping
 * is checked too: it must put animated NPCs back at rest and remove holograms. Each Console gets
 * its own temporary root, so config.yml and the message files are written fresh each time.
 */
package de.solnonix.animatednpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    @TempDir
    File root;

    @Test
    void enablesWithFancyNpcs() throws Exception {
        File data = new File(root, "plugins/AnimatedNPCs");
        data.mkdirs();
        // The config file is written before the start, so its groups section is read on enable
        // instead of the default one.
        Files.writeString(new File(data, "config.yml").toPath(), "groups:\n  Guards: [f1]\n");
        Console console = new Console(root, "FancyNpcs");

        String log = console.startLog;
        assertTrue(log.contains("Hooked into FancyNpcs v2.0-standin"), log);
        assertTrue(log.contains("FancyNpcs API v2.0-standin detected - compatibility OK"), log);
        assertTrue(log.contains("Registered event listeners for FancyNPCs"), log);
        assertTrue(log.contains("[BOOT] Provider: FancyNPCs v2.0-standin"), log);
        assertTrue(log.contains("[BOOT] GlowColor support: true"), log);
        assertTrue(log.contains("FancyNpcs finished loading. Registering NPCs..."), log);
        // The German messages file appears in the data folder at start, with nothing having asked
        // for it.
        assertTrue(new File(data, "messages_de.yml").exists());
        // The group named Guards is listed in lower case.
        assertTrue(console.run("anpc group list").contains("guards (1 NPCs)"));
        // The group lists f1, but no NPC was created, so a group counts ids whether or not the NPC
        // exists.
        assertTrue(console.run("anpc list").contains("NPCs (0)"));
    }

    @Test
    void enablesWithCitizensOnly() {
        Console console = new Console(root, "Citizens");

        String log = console.startLog;
        assertTrue(log.contains("Hooked into Citizens v2.0-standin"), log);
        assertTrue(log.contains("Registered event listeners for Citizens"), log);
        assertTrue(log.contains("Citizens finished loading. Registering NPCs..."), log);
        // Unlike the FancyNpcs start, the Citizens provider reports no support for glow colour.
        assertTrue(log.contains("[BOOT] GlowColor support: false"), log);
        assertFalse(log.contains("SEVERE"), log);
    }

    @Test
    void enablesWithBothPreferringFancyNpcsAndTellsAdmins() {
        Console console = new Console(root, "FancyNpcs", "Citizens");

        assertTrue(console.startLog.contains("Both FancyNpcs and Citizens detected! Using FancyNpcs as primary."));
        assertTrue(console.startLog.contains("[BOOT] Provider: FancyNPCs"));
        // The word after the coordinates gives Alex the permission animatednpcs.admin; Bo below
        // joins without it and gets no message.
        String admin = console.run("join Alex 0 64 0 animatednpcs.admin");
        assertTrue(admin.contains("[to Alex] [AnimatedNPCs] Both FancyNpcs and Citizens are installed!"), admin);
        assertFalse(console.run("join Bo 0 64 0").contains("[to Bo]"));
    }

    @Test
    void withoutNpcPluginDisablesItselfCleanly() {
        // No NPC plug-in is named, so the plug-in finds neither provider.
        Console console = new Console(root);

        String log = console.startLog;
        assertTrue(log.contains("[SEVERE] [AnimatedNPCs] No supported NPC plugin found (FancyNpcs or Citizens)!"), log);
        assertTrue(log.contains("[SEVERE] [AnimatedNPCs] Please install FancyNpcs or Citizens to use AnimatedNPCs."), log);
        assertTrue(log.contains("AnimatedNPCs disabled!"), log);
        // No "[BOOT]" lines appear, so the plug-in disables itself before its boot summary.
        assertFalse(log.contains("[BOOT]"), log);
        assertTrue(console.run("anpc list").contains("plug-in AnimatedNPCs is disabled"));
        // Stopping a plug-in that disabled itself on start must still log nothing SEVERE.
        assertFalse(console.stop().contains("SEVERE"));
    }

    @Test
    void stopRemovesHologramsAndRestoresNpcs() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc animate f1 float on", "anpc animate f1 rotate on", "anpc hologram f1 Hello", "tick 60");
        assertNotEquals(64.0, console.npc("f1").y());

        String out = console.stop();
        // The stop output's npcs line shows f1 back at its created spot, with yaw and pitch at
        // 0.0.
        assertTrue(out.contains("f1 name=A at 0.000 64.000 0.000 yaw 0.0 pitch 0.0"), out);
        // The hologram stand was removed, so the entity listing is empty.
        assertEquals("", console.run("entities"));
        console.run("tick 20");
        // Twenty ticks after the stop, nothing has moved the NPC from y 64 again.
        assertEquals(64.0, console.npc("f1").y());
    }
}

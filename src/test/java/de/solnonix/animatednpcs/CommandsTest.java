/*
 * Runs each /anpc subcommand end to end through the Console harness. Each test checks the exact
 * reply (German messages by default, each line prefixed with [AnimatedNPCs]), what is written to
 * the config, and the visible effect on the NPCs. It also covers the command aliases, tab
 * completion, per-command permissions, groups kept across a restart, and reload of the config and
 * message files.
 */
package de.solnonix.animatednpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {

    @TempDir
    File root;

    @Test
    void helpShowsTheFullListAndOtherwiseTheShortHelp() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // 'anpc help' gives the full English list, including the group commands.
        String full = console.run("anpc help");
        assertTrue(full.contains("AnimatedNPCs v1.2 - Commands"), full);
        assertTrue(full.contains("/npcs group animate <group> <type> - Animate whole group"), full);

        // Bare 'anpc' gives the German short help, whose last line points to the full list.
        String bare = console.run("anpc");
        assertTrue(bare.startsWith("AnimatedNPCs - Befehle\n/anpc animate <npc> [typ] [on/off]"), bare);
        assertTrue(bare.contains("/anpc help - Show full command list"), bare);
        // An unknown subcommand, the '/npcs' alias with its leading slash, and the bare 'animnpc'
        // alias all answer with the same short help.
        assertEquals(bare, console.run("/npcs nonsense"));
        assertEquals(bare, console.run("animnpc"));
    }

    @Test
    void animateListsAndTogglesAndSaves() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Listing an NPC's animations marks each with ✔ or ✘; float starts off.
        assertTrue(console.run("anpc animate f1").contains(" - float: ✘"));
        // Each reply is one prefixed line ending in a newline.
        assertEquals("[AnimatedNPCs] Animation float für f1 aktiviert.\n", console.run("anpc animate f1 float on"));
        assertEquals(true, console.configValue("npc.f1.animations.float"));
        assertTrue(console.run("anpc animate f1").contains(" - float: ✔"));

        // Without on/off the setting flips, and the type matches regardless of case.
        assertTrue(console.run("anpc animate f1 FLOAT").contains("deaktiviert"), "bare form toggles");
        console.run("anpc animate f1 float yes");
        assertEquals(false, console.configValue("npc.f1.animations.float"), "only 'on' switches on");

        // An unknown type and an unknown NPC each get their own message, and nothing is saved for
        // an NPC that was not found.
        assertEquals("[AnimatedNPCs] Unbekannte Animation: fly\n", console.run("anpc animate f1 fly on"));
        assertEquals("[AnimatedNPCs] NPC nicht gefunden: ghost\n", console.run("anpc animate ghost"));
        assertNull(console.configValue("npc.ghost"));
    }

    @Test
    void animationTriggersNowOrQueues() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc animate f1 jump on", "anpc animate f1 wave on");
        // A bare trigger plays at once; 'queue' waits behind whatever is playing.
        assertEquals("[AnimatedNPCs] jump wird auf f1 abgespielt.\n", console.run("anpc animation f1 jump"));
        assertEquals("[AnimatedNPCs] wave für f1 eingereiht.\n", console.run("anpc animation f1 wave queue"));
        // Tick 24 reaches engine tick 5, with the jump in the air.
        console.run("tick 24");
        assertTrue(console.npc("f1").y() > 64.3, "the jump goes on");

        // 'now' drops the playing jump so the wave starts; five ticks later y is back at 64 and
        // pitch has moved.
        console.run("anpc animation f1 wave now", "tick 5");
        assertEquals(64.0, console.npc("f1").y(), "now interrupts the jump");
        assertNotEquals(0.0f, console.npc("f1").pitch());
        assertEquals("[AnimatedNPCs] Unbekannte Animation: fly\n", console.run("anpc animation f1 fly"));
    }

    @Test
    void queueReportsAndSkipsUnknownTypes() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc animate f1 jump on");
        // Each unknown type is reported on its own line and left out, and the valid rest is queued
        // and listed.
        String out = console.run("anpc queue f1 fly jump");
        assertEquals("[AnimatedNPCs] Unbekannte Animation: fly\n[AnimatedNPCs] Für f1 eingereiht: jump\n", out);
        // With no types the command answers with its usage.
        assertTrue(console.run("anpc queue f1").contains("Usage: /npcs queue"));
        console.run("tick 24");
        assertTrue(console.npc("f1").y() > 64.3);
    }

    @Test
    void particleForms() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Bare 'particle' enables particles.
        assertTrue(console.run("anpc particle f1").contains("Partikel für f1 aktiviert"));
        assertEquals(true, console.configValue("npc.f1.particles.enabled"));
        // A type word is stored upper-cased, so 'flame' saves FLAME.
        console.run("anpc particle f1 flame");
        assertEquals("FLAME", console.configValue("npc.f1.particles.type"));
        console.run("anpc particle f1 off");
        assertEquals(false, console.configValue("npc.f1.particles.enabled"));
        assertEquals("[AnimatedNPCs] Partikel für f1 aktiviert.\n", console.run("anpc particle f1 on"));
        assertEquals("FLAME", console.configValue("npc.f1.particles.type"), "on keeps the type");

        // The aura and proximity sub-effects each take their own on/off and leave the type alone.
        assertTrue(console.run("anpc particle f1 aura").contains("Aura für f1 aktiviert"));
        assertEquals(true, console.configValue("npc.f1.particles.enabled"), "a sub-effect switches particles on");
        console.run("anpc particle f1 aura off", "anpc particle f1 proximity on");
        assertEquals(false, console.configValue("npc.f1.particles.aura.enabled"));
        assertEquals(true, console.configValue("npc.f1.particles.proximity.enabled"));
        assertEquals("FLAME", console.configValue("npc.f1.particles.type"));
    }

    @Test
    void hologramAppearsChangesAndGoes() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Free text after the NPC becomes one line, and a single line stands 1.8 above the feet.
        console.run("anpc hologram f1 Hello there");
        assertEquals("stand \"Hello there\" at 0.000 65.800 0.000\n", console.run("entities"));
        // Addressed by the name A, the two-line text shows on the same NPC but is saved under
        // npc.A, apart from npc.f1's text.
        console.run("anpc hologram A One\\nTwo");
        assertEquals(2, console.run("entities").split("\n").length, "looked up by name too");

        assertTrue(console.run("anpc hologram f1").contains("Hologramm für f1 deaktiviert"));
        assertEquals("", console.run("entities"));
        // The bare form toggles; switching back on via f1 reads f1's own saved text, not the two
        // lines set through A.
        console.run("anpc hologram f1");
        assertEquals("stand \"Hello there\" at 0.000 65.800 0.000\n", console.run("entities"), "f1's own text");
        console.run("anpc hologram f1 off");
        assertEquals("", console.run("entities"));
        assertTrue(console.run("anpc hologram f1 on").contains("Hologramm für f1 aktiviert"));
        assertEquals("stand \"Hello there\" at 0.000 65.800 0.000\n", console.run("entities"));

        // 'animation' toggles the bob and saves it under hologram.animation.
        assertTrue(console.run("anpc hologram f1 animation").contains("Hologramm-Animation für f1 aktiviert"));
        assertEquals(true, console.configValue("npc.f1.hologram.animation.enabled"));
        assertEquals(List.of("One", "Two"), console.configValue("npc.A.hologram.text"));
    }

    @Test
    void glowFormsApplyAtOnce() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Glow applies to the NPC at once, with no tick needed.
        console.run("anpc glow f1");
        assertTrue(console.npc("f1").glowing(), "bare form toggles on");
        // Rainbow on then off leaves the plain glow on and saves rainbow false.
        console.run("anpc glow f1 rainbow on", "anpc glow f1 rainbow off");
        assertTrue(console.npc("f1").glowing(), "rainbow off keeps the glow");
        assertEquals(false, console.configValue("npc.f1.glow.rainbow"));
        console.run("anpc glow f1");
        assertFalse(console.npc("f1").glowing());
    }

    @Test
    void rainbowGlowIsRefusedOnCitizens() {
        Console console = Console.withNpcs(root, "Citizens", 1);
        // Citizens NPCs cannot get a coloured glow, so the refusal leaves the plain glow off and
        // writes no glow section at all.
        String out = console.run("anpc glow 0 rainbow on");
        assertTrue(out.contains("kann das Leuchten nicht färben"), out);
        assertFalse(console.npc("0").glowing());
        assertNull(console.configValue("npc.0.glow"));
    }

    @Test
    void nametagRainbowToggles() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // 'rainbow' without on/off toggles.
        assertTrue(console.run("anpc nametag f1 rainbow").contains("Regenbogen-Namensschild für f1 aktiviert"));
        assertEquals(true, console.configValue("npc.f1.nametag.rainbow"));
        console.run("anpc nametag f1 rainbow off");
        assertEquals(false, console.configValue("npc.f1.nametag.rainbow"));
        // Without 'rainbow' the command answers with its usage.
        assertTrue(console.run("anpc nametag f1").contains("/anpc nametag <npc> rainbow [on/off]"));
    }

    @Test
    void soundForms() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Bare 'sound' enables sound.
        assertTrue(console.run("anpc sound f1").contains("Geräusche für f1 aktiviert"));
        // Switching a sub-sound on also sets sound.enabled back to true.
        console.run("anpc sound f1 off", "anpc sound f1 ambient on");
        assertEquals(true, console.configValue("npc.f1.sound.enabled"), "a sub-sound switches sound on");
        assertEquals(true, console.configValue("npc.f1.sound.ambient.enabled"));
        // The bare toggle on interaction flips its default, ending at false.
        console.run("anpc sound f1 interaction");
        assertEquals(false, console.configValue("npc.f1.sound.interaction.enabled"), "interaction starts on");
        // An unrecognised word is handled as off for the whole sound switch.
        console.run("anpc sound f1 maybe");
        assertEquals(false, console.configValue("npc.f1.sound.enabled"));
    }

    @Test
    void listAndInfo() {
        Console console = Console.withNpcs(root, "FancyNpcs", 2);
        // The list counts the NPCs and shows each name followed by its id.
        assertEquals("[AnimatedNPCs] NPCs (2):\n[AnimatedNPCs]  - A (ID: f1)\n[AnimatedNPCs]  - B (ID: f2)\n", console.run("anpc list"));

        console.run("anpc animate f2 float on");
        // Info accepts the name B; the position is the world name followed by block coordinates.
        String info = console.run("anpc info B");
        assertTrue(info.startsWith("[AnimatedNPCs] NPC B\n[AnimatedNPCs]  ├─ ID: f2\n[AnimatedNPCs]  ├─ Position: world 10 64 0\n"), info);
        // The animation summary shows float ticked after it was enabled.
        assertTrue(info.contains(" float:✔"), info);
        assertEquals("[AnimatedNPCs] NPC nicht gefunden: f9\n", console.run("anpc info f9"));
    }

    @Test
    void reloadReadsConfigAndMessagesAgainAndRegistersNpcsAgain() throws Exception {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Float moves f1 off 64 by tick 40.
        console.run("anpc animate f1 float on", "tick 40");
        assertNotEquals(64.0, console.npc("f1").y());

        File messages = console.file("messages_de.yml");
        // Reload reads the messages file saved in the data folder, so the edited reply text is
        // used.
        Files.writeString(messages.toPath(), Files.readString(messages.toPath()).replace("Konfiguration und Nachrichten neu geladen.", "Neu!"));
        // Config edited on disk: float off, rotate on.
        console.setConfig("npc.f1.animations.float", false);
        console.setConfig("npc.f1.animations.rotate", true);
        // INFO log lines are removed so only the reply remains.
        assertEquals("[AnimatedNPCs] Neu!\n", console.run("anpc reload").replaceAll("\\[INFO].*\n", ""));
        // Reload resets the NPC to its spot at once, before any tick.
        assertEquals(64.0, console.npc("f1").y(), "restored");
        console.run("tick 40");
        assertEquals(64.0, console.npc("f1").y());
        // Rotate from the edited file now turns the NPC while float stays off.
        assertNotEquals(0.0f, console.npc("f1").yaw());
    }

    @Test
    void updateIntervalTakesEffectOnReload() throws Exception {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // With the default interval, engine ticks 3 and 4 give different y values, so float moves
        // each tick.
        console.run("anpc animate f1 float on", "tick 22");
        double before = console.npc("f1").y();
        console.run("tick 1");
        assertNotEquals(before, console.npc("f1").y(), "moves every tick");

        // With update-interval 5, reload and 25 ticks reach engine tick 6. Ten single ticks then
        // see exactly two moves, one per 5 ticks.
        console.setConfig("update-interval", 5);
        console.run("anpc reload", "tick 25");
        int moves = 0;
        double last = console.npc("f1").y();
        for (int i = 0; i < 10; i++) {
            console.run("tick 1");
            double y = console.npc("f1").y();
            if (y != last) moves++;
            last = y;
        }
        assertEquals(2, moves);
    }

    @Test
    void randomIdleLoopAndStop() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Random idle starts enabled, so the bare toggle turns it off.
        assertTrue(console.run("anpc randomidle f1").contains("Zufällige Leerlauf-Animationen für f1 deaktiviert"));
        assertEquals(false, console.configValue("npc.f1.random-idle.enabled"));

        // The comma list is saved as a list in the order given.
        console.run("anpc loop f1 on wave,nod");
        assertEquals(List.of("wave", "nod"), console.configValue("npc.f1.loop-animations.queue"));
        // 'off' followed by a list keeps the saved queue and only clears enabled.
        console.run("anpc loop f1 off jump");
        assertEquals(List.of("wave", "nod"), console.configValue("npc.f1.loop-animations.queue"), "off keeps the queue");
        assertEquals(false, console.configValue("npc.f1.loop-animations.enabled"));
        // Bare 'loop' toggles enabled back on.
        console.run("anpc loop f1");
        assertEquals(true, console.configValue("npc.f1.loop-animations.enabled"));
        assertEquals("[AnimatedNPCs] Alle Animationen von f1 gestoppt.\n", console.run("anpc stop f1"));
    }

    @Test
    void groupsAnimateTogetherAndAreKeptAcrossARestart() {
        Console console = Console.withNpcs(root, "FancyNpcs", 3);
        console.run("anpc animate f1 jump on", "anpc animate f2 jump on", "anpc animate f3 jump on");
        assertTrue(console.run("anpc group create Guards").contains("Group Guards created!"));
        // Group names match regardless of case and are stored lower-cased, while members are kept
        // as typed, so B stays B.
        console.run("anpc group add f1 GUARDS", "anpc group add B guards", "anpc group add f3 guards");
        // Adding a member twice is refused.
        assertTrue(console.run("anpc group add f1 guards").contains("already in group"));
        assertTrue(console.run("anpc group remove f3 Guards").contains("removed from group"));
        // Info lists the members in the order they were added, once f3 is removed.
        assertEquals("Group guards (2 NPCs):\n - f1\n - B\n", console.run("anpc group info guards"));

        assertTrue(console.run("anpc group animate guards fly").contains("Unknown animation: fly"));
        // Animate replies with the group name as typed; only the two remaining members jump, and
        // f3 stays at 64.
        assertTrue(console.run("anpc group animate Guards jump").contains("Triggered jump for group Guards"));
        console.run("tick 24");
        assertTrue(console.npc("f1").y() > 64.3);
        assertTrue(console.npc("f2").y() > 64.3, "a member given by name");
        assertEquals(64.0, console.npc("f3").y());

        // Stopping and starting a new Console on the same root shows the saved groups survive a
        // restart.
        console.stop();
        Console restarted = new Console(root, "FancyNpcs");
        assertTrue(restarted.run("anpc group list").contains(" - guards (2 NPCs)"));
        assertTrue(restarted.run("anpc group delete guards").contains("deleted"));
        assertEquals("No groups defined.\n", restarted.run("anpc group list"));
        // After delete, stop on that name reports it not found.
        assertTrue(restarted.run("anpc group stop guards").contains("Group not found: guards"));
    }

    @Test
    void groupQueueAndStop() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        console.run("anpc animate f1 jump on", "anpc animate f1 wave on", "anpc group add f1 g");
        // The group queue adds the wave behind f1's playing jump.
        console.run("anpc animation f1 jump", "anpc group queue g wave", "tick 24");
        assertTrue(console.npc("f1").y() > 64.3, "the queued wave waits");
        // Group stop clears the queued wave before it plays, so 20 ticks later pitch is still 0.
        console.run("anpc group stop g", "tick 20");
        assertEquals(0.0f, console.npc("f1").pitch(), "stopped before the wave");
    }

    @Test
    void debugLogsAndDumpsAnNpc() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // The console sender is named CONSOLE in the debug log.
        assertTrue(console.run("anpc debug on").contains("[DEBUG] Debug mode enabled by CONSOLE"));
        // While debug is on, each command also logs a [DEBUG] [CMD] line with the resolved
        // boolean.
        assertTrue(console.run("anpc animate f1 float on").contains("[DEBUG] [CMD] animate f1 float=true"));

        // 'debug <npc>' toggles debug for one NPC and dumps its provider, id, entity id and
        // feature states; a name works as well as an id.
        String dump = console.run("anpc debug A");
        assertTrue(dump.contains("Debug on for NPC: A\n=== NPC: A ===\n - Provider: FancyNPCs v2.0-standin\n - ID: f1\n - Entity ID: 1000\n"), dump);
        assertTrue(dump.contains(" - Float enabled: true"), dump);
        assertTrue(console.run("anpc debug f1").contains("Debug off for NPC: A"));
        assertTrue(console.run("anpc debug ghost").contains("NPC not found: ghost"));

        assertTrue(console.run("anpc debug off").contains("Debug mode disabled"));
        // Once debug is off, commands log no debug lines.
        assertFalse(console.run("anpc animate f1 float off").contains("[DEBUG]"));
        assertTrue(console.run("anpc debug").contains("Debug mode enabled"), "bare form toggles");
    }

    @Test
    void tabCompletesEachArgument() {
        Console console = Console.withNpcs(root, "FancyNpcs", 2);
        console.run("anpc group create guards");
        // Subcommands complete by prefix: 'g' matches glow and group.
        assertEquals("[tab] glow group\n", console.run("tab anpc g"));
        // The second argument of animate completes NPC ids.
        assertEquals("[tab] f1 f2\n", console.run("tab anpc animate "));
        assertEquals("[tab] wave wave2\n", console.run("tab anpc animate f1 wa"));
        // After an animation name, 'animation' offers queue and now, and the npcs alias completes
        // the same way.
        assertEquals("[tab] queue now\n", console.run("tab npcs animation f1 wave "));
        // Queue keeps completing animation names for each further argument.
        assertEquals("[tab] dance2 dance3\n", console.run("tab anpc queue f1 wave da"));
        // Debug offers on and off, followed by the NPC ids.
        assertEquals("[tab] on off f1 f2\n", console.run("tab anpc debug "));
        assertEquals("[tab] f1 f2\n", console.run("tab anpc info f"));
        assertEquals("[tab] aura\n", console.run("tab anpc particle f1 a"));
        // Particle types complete from an upper-case prefix.
        assertEquals("[tab] FLAME\n", console.run("tab anpc particle f1 FL"));
        assertEquals("[tab] on off\n", console.run("tab anpc particle f1 proximity "));
        assertEquals("[tab] rainbow\n", console.run("tab anpc glow f1 r"));
        assertEquals("[tab] f1 f2 ambient interaction\n", console.run("tab anpc sound f1 "));
        assertEquals("[tab] guards\n", console.run("tab anpc group add f1 "));
        assertEquals("[tab] f1 f2\n", console.run("tab anpc group remove "));
        assertEquals("[tab] rainbow\n", console.run("tab anpc nametag f1 "));
        assertEquals("[tab] animation\n", console.run("tab anpc hologram f1 "));
        // A command that takes no arguments completes to nothing, printed as an empty list.
        assertEquals("[tab] \n", console.run("tab anpc list "));
    }

    @Test
    void eachCommandChecksItsPermission() {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // Bo joins at the origin holding only the animatednpcs.glow permission.
        console.run("join Bo 0 64 0 animatednpcs.glow");
        for (String command : List.of("animate f1 float on", "animation f1 wave", "queue f1 wave", "particle f1",
                "hologram f1 Hi", "nametag f1 rainbow", "sound f1", "list", "info f1", "reload", "randomidle f1",
                "loop f1", "stop f1", "group list", "debug on")) {
            // Each command is refused before it runs, and the reply goes to Bo.
            assertEquals("[to Bo] [AnimatedNPCs] Dazu hast du keine Berechtigung.\n", console.run("as Bo anpc " + command), command);
        }
        assertNull(console.configValue("npc.f1.animations"), "nothing was saved");
        // Glow, covered by Bo's permission, runs and switches the glow on.
        assertEquals("[to Bo] [AnimatedNPCs] Leuchten für f1 aktiviert.\n", console.run("as Bo anpc glow f1 on"));
        assertTrue(console.npc("f1").glowing());
    }

    @Test
    void englishRepliesAfterReload() throws Exception {
        Console console = Console.withNpcs(root, "FancyNpcs", 1);
        // The language is read from the config on reload, so the reload reply itself is already
        // English.
        console.setConfig("language", "en");
        assertTrue(console.run("anpc reload").contains("[AnimatedNPCs] Config and messages reloaded."));
        assertEquals("[AnimatedNPCs] Animation float enabled for f1.\n", console.run("anpc animate f1 float on"));
        // The English messages file is saved into the data folder when it is first loaded.
        assertTrue(console.file("messages_en.yml").exists());
    }
}

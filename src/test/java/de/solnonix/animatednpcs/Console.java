package de.solnonix.animatednpcs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plug-in in a folder of its own, and runs console lines as an
 * admin types them, returning what they printed.
 */
final class Console {

    private static final Pattern NPC_LINE = Pattern.compile(
            "(\\S+) name=\\S+ at (\\S+) (\\S+) (\\S+) yaw (\\S+) pitch (\\S+) glowing=(\\S+) color=(\\S+) display=(.*)");

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final StandInServer server;
    private final File root;
    /** What the start printed. */
    final String startLog;

    Console(File root, String... npcPlugins) {
        this.root = root;
        server = new StandInServer(root, new PrintStream(buffer, true, StandardCharsets.UTF_8));
        server.start(List.of(npcPlugins));
        startLog = take();
    }

    /** Starts with the NPC plug-in, creates NPCs named A, B, ... at x = 0, 10, 20 ... and reloads. */
    static Console withNpcs(File root, String npcPlugin, int count) {
        Console console = new Console(root, npcPlugin);
        for (int i = 0; i < count; i++) {
            console.run("npc create " + (char) ('A' + i) + " " + (10 * i) + " 64 0");
        }
        console.run("anpc reload");
        return console;
    }

    String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        return take();
    }

    private String take() {
        String text = buffer.toString(StandardCharsets.UTF_8);
        buffer.reset();
        return text;
    }

    /** The NPC as the npcs line shows it: x, y, z, yaw, pitch, glowing, colour, display name. */
    Npc npc(String id) {
        for (String line : run("npcs").split("\n")) {
            Matcher m = NPC_LINE.matcher(line);
            if (m.matches() && m.group(1).equals(id)) {
                return new Npc(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)),
                        Float.parseFloat(m.group(5)), Float.parseFloat(m.group(6)), Boolean.parseBoolean(m.group(7)),
                        m.group(8), m.group(9));
            }
        }
        throw new AssertionError("no NPC " + id);
    }

    File file(String name) {
        return new File(root, "plugins/AnimatedNPCs/" + name);
    }

    String config() throws IOException {
        return Files.readString(file("config.yml").toPath());
    }

    /** The value config.yml holds at the path. */
    Object configValue(String path) {
        return YamlConfiguration.loadConfiguration(file("config.yml")).get(path);
    }

    /** Sets one value in the data folder's config.yml, as an admin edits it; null removes it. */
    void setConfig(String path, Object value) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
        config.set(path, value);
        config.save(file("config.yml"));
    }

    String stop() {
        server.stop();
        return take();
    }

    record Npc(double x, double y, double z, float yaw, float pitch, boolean glowing, String color, String display) {
    }
}

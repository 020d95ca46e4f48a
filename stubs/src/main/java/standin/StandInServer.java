// Stand-in for the Paper server, the host program that loads the plug-in. It runs the NPC
// plug-ins named as its arguments (FancyNpcs, Citizens, both or none), loads the plug-in from the
// plugin.yml on its classpath, and reads console lines from standard input (see the README).
package standin;

import de.oliver.fancynpcs.api.events.NpcsLoadedEvent;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.citizensnpcs.api.event.CitizensEnableEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager {

    private final File root;
    private final PrintStream out;
    private final Thread mainThread = Thread.currentThread();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInWorld world;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<NpcHost> npcHosts = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(String message) { out.println(plain(message)); }
        @Override public void sendMessage(Component message) { out.println(plain(message)); }
    };
    private final Logger log = Logger.getLogger("Server");

    /** root holds plugins/NAME, each plug-in's data folder; out is the console. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.world = new StandInWorld("world", scheduler, out);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File("run"), System.out);
        server.start(Arrays.asList(args));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!server.handle(line)) return;
        }
        server.stop();
    }

    /** Enables the named NPC plug-ins, then the plug-in, then fires the NPC plug-ins' loaded events. */
    public void start(List<String> npcPlugins) {
        Bukkit.setServer(this);
        Logger rootLogger = Logger.getLogger("");
        for (Handler handler : rootLogger.getHandlers()) rootLogger.removeHandler(handler);
        rootLogger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                out.println("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + r.getMessage()
                        + (r.getThrown() != null ? ": " + r.getThrown() : ""));
            }
            @Override public void flush() { out.flush(); }
            @Override public void close() { }
        });
        for (String name : npcPlugins) {
            JavaPlugin npcPlugin = switch (name) {
                case "FancyNpcs" -> new FancyNpcsStandIn();
                case "Citizens" -> new CitizensStandIn();
                default -> null;
            };
            if (npcPlugin == null) {
                log.warning("Unknown NPC plug-in: " + name + " (FancyNpcs or Citizens)");
                continue;
            }
            npcPlugin.init(this, name, "2.0-standin", new File(root, "plugins/" + name), List.of());
            plugins.put(name, npcPlugin);
            npcHosts.add((NpcHost) npcPlugin);
        }
        JavaPlugin main = loadPlugin();
        plugins.put(main.getName(), main);
        for (JavaPlugin plugin : new ArrayList<>(plugins.values())) {
            log.info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Error while enabling " + plugin.getName(), t);
                disablePlugin(plugin);
            }
        }
        if (plugins.containsKey("FancyNpcs")) callEvent(new NpcsLoadedEvent());
        if (plugins.containsKey("Citizens")) callEvent(new CitizensEnableEvent());
        log.info("Done; type a command, or stop");
    }

    /** Reads plugin.yml from the classpath and creates the main class with its commands. */
    private JavaPlugin loadPlugin() {
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> yml = new Yaml().load(in);
            String name = (String) yml.get("name");
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
            List<PluginCommand> pluginCommands = new ArrayList<>();
            Map<?, ?> declared = yml.get("commands") instanceof Map<?, ?> map ? map : Map.of();
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Object aliases = entry.getValue() instanceof Map<?, ?> options ? options.get("aliases") : null;
                List<String> aliasList = new ArrayList<>();
                if (aliases instanceof List<?> list) list.forEach(alias -> aliasList.add(String.valueOf(alias)));
                PluginCommand command = new PluginCommand(String.valueOf(entry.getKey()), plugin);
                pluginCommands.add(command);
                commands.put(command.getName(), command);
                aliasList.forEach(alias -> commands.put(alias, command));
            }
            plugin.init(this, name, String.valueOf(yml.get("version")), new File(root, "plugins/" + name), pluginCommands);
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in from plugin.yml", e);
        }
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean handle(String line) {
        String trimmed = line.strip();
        String[] w = trimmed.split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "npc" -> createNpc(w);
                case "join" -> join(w);
                case "tp" -> player(w[1]).teleport(new Location(world, num(w[2]), num(w[3]), num(w[4])));
                case "click" -> {
                    player(w[1]);
                    if (npcHosts.stream().noneMatch(host -> host.click(w[2]))) out.println("No NPC with id " + w[2]);
                }
                case "as" -> dispatch(player(w[1]), trimmed.substring(2).strip().substring(w[1].length()).strip(), false);
                case "tab" -> dispatch(console, line.stripLeading().substring(3).stripLeading(), true);
                case "tick" -> {
                    int ticks = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                    // Time moves only through this command, one scheduler tick per loop pass. A
                    // real server advances about twenty ticks each second on its own.
                    for (int i = 0; i < ticks; i++) scheduler.tick();
                }
                default -> {
                    if (w.length == 1 && w[0].equals("stop")) {
                        stop();
                        return false;
                    } else if (w.length == 1 && w[0].equals("npcs")) {
                        listNpcs();
                    } else if (w.length == 1 && w[0].equals("entities")) {
                        for (StandInEntity entity : world.entities) {
                            out.println("stand \"" + plain(entity.customName()) + "\" at " + format(entity.getLocation()));
                        }
                    } else {
                        dispatch(console, trimmed, false);
                    }
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println("Cannot run '" + trimmed + "': " + e.getMessage());
        }
        return true;
    }

    private void createNpc(String[] w) {
        if (w.length < 6 || !w[1].equals("create")) throw new IllegalArgumentException("usage: npc create <name> <x> <y> <z> [yaw] [pitch]");
        if (npcHosts.isEmpty()) throw new IllegalArgumentException("no NPC plug-in is running");
        Location location = new Location(world, num(w[3]), num(w[4]), num(w[5]),
                w.length > 6 ? (float) num(w[6]) : 0f, w.length > 7 ? (float) num(w[7]) : 0f);
        out.println("Created NPC " + w[2] + " with id " + npcHosts.get(0).create(w[2], location));
    }

    private void join(String[] w) {
        if (findPlayer(w[1]).isPresent()) throw new IllegalArgumentException(w[1] + " is already online");
        StandInPlayer player = new StandInPlayer(w[1], world, new Location(world, num(w[2]), num(w[3]), num(w[4])),
                new HashSet<>(Arrays.asList(w).subList(5, w.length)), scheduler, out);
        world.players.add(player);
        log.info(w[1] + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    private Optional<Player> findPlayer(String name) {
        return world.players.stream().filter(p -> p.getName().equals(name)).findFirst();
    }

    private Player player(String name) {
        return findPlayer(name).orElseThrow(() -> new IllegalArgumentException("no player " + name + " is online"));
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }

    private void listNpcs() {
        List<String> lines = new ArrayList<>();
        npcHosts.forEach(host -> lines.addAll(host.describe()));
        if (lines.isEmpty()) out.println("(no NPCs)");
        lines.forEach(out::println);
    }

    /** Runs a command line, or prints the completions of its last word, as the sender. */
    private void dispatch(CommandSender sender, String commandLine, boolean tab) {
        if (commandLine.startsWith("/")) commandLine = commandLine.substring(1);
        String[] parts = commandLine.split(" ", tab ? -1 : 0);
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (command == null) {
            sender.sendMessage("Unknown command: " + label);
        } else if (tab) {
            out.println("[tab] " + String.join(" ", command.tabComplete(sender, label, args)));
        } else {
            try {
                command.execute(sender, label, args);
            } catch (RuntimeException e) {
                log.log(Level.SEVERE, "Command '" + commandLine + "' failed", e);
                sender.sendMessage("An internal error occurred while running this command");
            }
        }
    }

    /** Disables every plug-in, the plug-in first, and shows where the NPCs were left. */
    public void stop() {
        List<JavaPlugin> enabled = new ArrayList<>(plugins.values());
        for (int i = enabled.size() - 1; i >= 0; i--) {
            if (enabled.get(i).isEnabled()) disablePlugin(enabled.get(i));
        }
        log.info("Stopped; the NPCs are now at:");
        listNpcs();
    }

    static String format(Location l) {
        return String.format(Locale.ROOT, "%.3f %.3f %.3f", l.getX(), l.getY(), l.getZ());
    }

    static String describe(String id, String name, String display, Location l, boolean glowing, Object color) {
        return String.format(Locale.ROOT, "%s name=%s at %s yaw %.1f pitch %.1f glowing=%s color=%s display=%s",
                id, name, format(l), l.getYaw(), l.getPitch(), glowing, color != null ? color : "-", display);
    }

    /** Turns a location's yaw and pitch from its eye height towards the target. */
    public static void face(Location from, Location target) {
        double dx = target.getX() - from.getX();
        double dz = target.getZ() - from.getZ();
        from.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        from.setPitch((float) -Math.toDegrees(Math.atan2(target.getY() - from.getY() - 1.62, Math.sqrt(dx * dx + dz * dz))));
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    static String plain(String legacyText) {
        return plain(LegacyComponentSerializer.legacySection().deserialize(legacyText));
    }

    // ===== Server =====

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }

    /** The one server thread owns every region and entity. */
    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return Thread.currentThread() == mainThread;
    }

    // ===== PluginManager =====

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Each public @EventHandler method with one event parameter handles the events of that type. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit also registers handler methods that are not public but are declared in the
        // listener's own class, and it honours each handler's priority and ignoreCancelled
        // setting. Here only public methods count, ignoreCancelled is ignored, and callEvent runs
        // the handlers in the order they were registered.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                registrations.add(new Registration(plugin, listener, method));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // This only clears the enabled flag. Unlike Bukkit, it fires no PluginDisableEvent and
        // leaves the plug-in's listeners and tasks registered. callEvent skips disabled plug-ins,
        // and the scheduler cancels their tasks when those tasks fall due.
        log.info("Disabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(false);
    }

    @Override
    public void callEvent(Event event) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (!r.plugin().isEnabled() || !r.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                log.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + r.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private record Registration(Plugin plugin, Listener listener, Method method) {
    }
}

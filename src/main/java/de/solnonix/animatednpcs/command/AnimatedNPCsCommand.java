/*
 * Handles the plugin's chat command and its tab completion: onCommand dispatches on the first
 * argument to one handler per subcommand, and onTabComplete suggests values for the same
 * subcommands by argument position. Most handlers check a permission and read the NPC key from the
 * second argument. They then either change that NPC's stored settings through the config manager
 * and save at once, or pass the key straight to the animation engine, group manager or NPC
 * provider. Toggle handlers share one pattern: an explicit on/off word sets the state, where only
 * "on" enables, and a missing word flips the stored value. Replies come from the message manager
 * by key, except for hard-coded colour-coded text parsed by TextUtil.
 */
package de.solnonix.animatednpcs.command;

import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.animation.AnimationType;
import de.solnonix.animatednpcs.config.NPCConfig;
import de.solnonix.animatednpcs.integration.NpcAdapter;
import de.solnonix.animatednpcs.language.MessageManager;
import de.solnonix.animatednpcs.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Registered as both executor and tab completer; apart from the static suggestion lists it keeps
 * only the plugin reference, so every call reads live data from the plugin's managers.
 */
public class AnimatedNPCsCommand implements CommandExecutor, TabCompleter {

    private final AnimatedNPCsPlugin plugin;

    /**
     * First-word suggestions used only by tab completion; onCommand has its own switch, so a new
     * subcommand must be added in both places to be both runnable and suggested.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
        "animate", "animation", "queue", "particle", "hologram", "glow", "nametag",
        "sound", "list", "info", "reload", "randomidle", "loop", "stop", "group", "debug", "help"
    );
    /**
     * On/off suggestions for toggle arguments; the handlers compare case-insensitively against
     * "on" only, so any other word, not just "off", disables.
     */
    private static final List<String> BOOLEAN = Arrays.asList("on", "off");

    public AnimatedNPCsCommand(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never falls back to the usage text from the plugin
     * descriptor. Only the first word is lower-cased, so "Animate" and "ANIMATE" reach the same
     * handler; later arguments are passed on unchanged.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 0) { sendHelp(sender); return true; }
        switch (args[0].toLowerCase()) {
            case "animate"      -> handleAnimate(sender, args);
            case "animation"    -> handleAnimationTrigger(sender, args);
            case "particle"     -> handleParticle(sender, args);
            case "hologram"     -> handleHologram(sender, args);
            case "glow"         -> handleGlow(sender, args);
            case "nametag"      -> handleNametag(sender, args);
            case "sound"        -> handleSound(sender, args);
            case "list"         -> handleList(sender);
            case "info"         -> handleInfo(sender, args);
            case "reload"       -> handleReload(sender);
            case "randomidle"   -> handleRandomIdle(sender, args);
            case "loop"         -> handleLoop(sender, args);
            case "queue"        -> handleQueue(sender, args);
            case "group"        -> handleGroup(sender, args);
            case "stop"         -> handleStop(sender, args);
            case "debug"        -> handleDebug(sender, args);
            case "help"         -> sendFullHelp(sender);
            // Unknown first words show the short help rather than an error message.
            default             -> sendHelp(sender);
        }
        return true;
    }

    /**
     * Short help built from localized message keys in the listed order; the debug and help lines
     * after the loop are hard-coded and so are not translated.
     */
    private void sendHelp(CommandSender s) {
        MessageManager m = plugin.getMessageManager();
        for (String key : List.of(
            "help.header",
            "help.animate",
            "help.animation",
            "help.queue",
            "help.particle",
            "help.particle-aura",
            "help.particle-proximity",
            "help.hologram",
            "help.hologram-animation",
            "help.glow",
            "help.glow-rainbow",
            "help.nametag-rainbow",
            "help.sound",
            "help.sound-ambient",
            "help.sound-interaction",
            "help.randomidle",
            "help.loop",
            "help.stop",
            "help.group",
            "help.list",
            "help.info",
            "help.reload"
        )) {
            // getComponent, unlike comp(), adds no chat prefix, so the help lines form a plain
            // block.
            s.sendMessage(m.getComponent(key));
        }
        s.sendMessage(TextUtil.parse("&8/&7anpc &bdebug &8[&7on&8/&7off&8/&7<npc>&8] &8- &7Toggle debug mode"));
        s.sendMessage(TextUtil.parse("&8/&7anpc &bhelp &8- &7Show full command list"));
    }

    /**
     * Full command reference written entirely as hard-coded colour-coded strings, so it does not
     * follow the language files and must be edited here whenever a subcommand's syntax changes.
     */
    private void sendFullHelp(CommandSender s) {
        s.sendMessage(TextUtil.parse("&8&m\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
        s.sendMessage(TextUtil.parse("&6&l AnimatedNPCs v1.2 &8- &7Commands"));
        s.sendMessage(TextUtil.parse("&8&m\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
        s.sendMessage(TextUtil.parse(""));
        s.sendMessage(TextUtil.parse(" &e&lANIMATION TOGGLES"));
        s.sendMessage(TextUtil.parse(" &8/npcs animate &7<npc> &8- &7List anim states"));
        s.sendMessage(TextUtil.parse(" &8/npcs animate &7<npc> <type> [on/off] &8- &7Toggle anim"));
        s.sendMessage(TextUtil.parse(" &8/npcs animation &7<npc> <type> [queue|now] &8- &7Trigger/queue"));
        s.sendMessage(TextUtil.parse(" &8/npcs queue &7<npc> <type1> <type2> ... &8- &7Queue multiple animations"));
        s.sendMessage(TextUtil.parse(" &8/npcs randomidle &7<npc> [on/off] &8- &7Toggle random idle"));
        s.sendMessage(TextUtil.parse(" &8/npcs loop &7<npc> [on/off] [queue] &8- &7Toggle loop queue"));
        s.sendMessage(TextUtil.parse(" &8/npcs stop &7<npc> &8- &7Stop all animations"));
        s.sendMessage(TextUtil.parse(""));
        s.sendMessage(TextUtil.parse(" &e&lGROUPS"));
        s.sendMessage(TextUtil.parse(" &8/npcs group create &7<name> &8- &7Create group"));
        s.sendMessage(TextUtil.parse(" &8/npcs group delete &7<name> &8- &7Delete group"));
        s.sendMessage(TextUtil.parse(" &8/npcs group add &7<npc> <group> &8- &7Add NPC to group"));
        s.sendMessage(TextUtil.parse(" &8/npcs group remove &7<npc> <group> &8- &7Remove NPC from group"));
        s.sendMessage(TextUtil.parse(" &8/npcs group animate &7<group> <type> &8- &7Animate whole group"));
        s.sendMessage(TextUtil.parse(" &8/npcs group queue &7<group> <type> &8- &7Queue animation for group"));
        s.sendMessage(TextUtil.parse(" &8/npcs group stop &7<group> &8- &7Stop all in group"));
        s.sendMessage(TextUtil.parse(" &8/npcs group list &8- &7List all groups"));
        s.sendMessage(TextUtil.parse(" &8/npcs group info &7<group> &8- &7Show group members"));
        s.sendMessage(TextUtil.parse(" &e&lPARTICLES"));
        s.sendMessage(TextUtil.parse(" &8/npcs particle &7<npc> [on/off] &8- &7Toggle"));
        s.sendMessage(TextUtil.parse(" &8/npcs particle &7<npc> <type> &8- &7Set type"));
        s.sendMessage(TextUtil.parse(" &8/npcs particle &7<npc> aura [on/off] &8- &7Toggle aura"));
        s.sendMessage(TextUtil.parse(" &8/npcs particle &7<npc> proximity [on/off] &8- &7Toggle prox"));
        s.sendMessage(TextUtil.parse(""));
        s.sendMessage(TextUtil.parse(" &e&lHOLOGRAMS"));
        s.sendMessage(TextUtil.parse(" &8/npcs hologram &7<npc> [on/off] &8- &7Toggle"));
        s.sendMessage(TextUtil.parse(" &8/npcs hologram &7<npc> <text> &8- &7Set text (\\n = new line)"));
        s.sendMessage(TextUtil.parse(" &8/npcs hologram &7<npc> animation [on/off] &8- &7Toggle anim"));
        s.sendMessage(TextUtil.parse(""));
        s.sendMessage(TextUtil.parse(" &e&lGLOW & NAMETAG"));
        s.sendMessage(TextUtil.parse(" &8/npcs glow &7<npc> [on/off] &8- &7Toggle glow"));
        s.sendMessage(TextUtil.parse(" &8/npcs glow &7<npc> rainbow [on/off] &8- &7Toggle rainbow"));
        s.sendMessage(TextUtil.parse(" &8/npcs nametag &7<npc> rainbow [on/off] &8- &7Toggle rainbow"));
        s.sendMessage(TextUtil.parse(""));
        s.sendMessage(TextUtil.parse(" &e&lSOUND"));
        s.sendMessage(TextUtil.parse(" &8/npcs sound &7<npc> [on/off] &8- &7Toggle"));
        s.sendMessage(TextUtil.parse(" &8/npcs sound &7<npc> ambient [on/off] &8- &7Toggle ambient"));
        s.sendMessage(TextUtil.parse(" &8/npcs sound &7<npc> interaction [on/off] &8- &7Toggle"));
        s.sendMessage(TextUtil.parse(""));
        s.sendMessage(TextUtil.parse(" &e&lINFO & DEBUG"));
        s.sendMessage(TextUtil.parse(" &8/npcs list &8- &7List all NPCs"));
        s.sendMessage(TextUtil.parse(" &8/npcs info &7<npc> &8- &7Show NPC info"));
        s.sendMessage(TextUtil.parse(" &8/npcs debug &8[&7on&8|&7off&8|&7<npc>&8] &8- &7Toggle debug"));
        s.sendMessage(TextUtil.parse(" &8/npcs reload &8- &7Reload config"));
        s.sendMessage(TextUtil.parse(" &8/npcs help &8- &7This help"));
        s.sendMessage(TextUtil.parse(""));
        s.sendMessage(TextUtil.parse(" &7Aliases: &8/npcs, /animnpc, /animatednpcs"));
        s.sendMessage(TextUtil.parse(" &7Animation types: &8float, wave, nod, jump, clap, sit, breathe, rotate, idle, look-at"));
        s.sendMessage(TextUtil.parse("&8&m\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
    }

    /**
     * Three forms: "on" or "off" set the global flag, any other second word is taken as an NPC id
     * or name whose per-NPC debug flag is flipped, and no second word flips the global flag.
     * Because "on" and "off" are checked first, an NPC whose id or name is one of those words
     * cannot be toggled here.
     */
    private void handleDebug(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.admin")) { noPerm(s); return; }
        if (a.length >= 2) {
            if (a[1].equalsIgnoreCase("on")) {
                plugin.setDebugMode(true);
                s.sendMessage(TextUtil.parse("&aDebug mode enabled"));
                plugin.getLogger().info("[DEBUG] Debug mode enabled by " + s.getName());
            } else if (a[1].equalsIgnoreCase("off")) {
                plugin.setDebugMode(false);
                // An explicit off also empties the per-NPC set, so no NPC keeps its individual
                // flag afterwards.
                plugin.getDebuggedNPCs().clear();
                s.sendMessage(TextUtil.parse("&cDebug mode disabled"));
                plugin.getLogger().info("[DEBUG] Debug mode disabled by " + s.getName());
            } else {
                String id = a[1];
                // The id lookup runs first and the name lookup only on a miss, so a key that is
                // both one NPC's id and another NPC's name resolves to the id match.
                NpcAdapter npc = plugin.getNPCProvider().getNpcById(id);
                if (npc == null) npc = plugin.getNPCProvider().getNpcByName(id);
                if (npc == null) { s.sendMessage(TextUtil.parse("&cNPC not found: " + id)); return; }
                // The set is keyed by the resolved NPC id, not the typed word, so toggling once by
                // name and once by id hits the same entry.
                if (plugin.getDebuggedNPCs().contains(npc.getId())) {
                    plugin.getDebuggedNPCs().remove(npc.getId());
                    s.sendMessage(TextUtil.parse("&cDebug off for NPC: " + npc.getName()));
                } else {
                    plugin.getDebuggedNPCs().add(npc.getId());
                    s.sendMessage(TextUtil.parse("&aDebug on for NPC: " + npc.getName()));
                    // The status dump is printed only when turning the flag on, as a snapshot of
                    // the NPC at that moment.
                    printNPCStatus(s, npc);
                }
            }
        } else {
            // The bare form flips only the global flag and, unlike "off", leaves the per-NPC set
            // and the server log untouched.
            boolean newState = !plugin.isDebugMode();
            plugin.setDebugMode(newState);
            s.sendMessage(TextUtil.parse(newState ? "&aDebug mode enabled" : "&cDebug mode disabled"));
        }
    }

    /**
     * Dumps engine state and stored config for one NPC. The state and config sections are skipped
     * when the engine has no state or no config exists for the id, leaving only provider, ids,
     * location, tick and the two capability lines.
     */
    private void printNPCStatus(CommandSender s, NpcAdapter npc) {
        String id = npc.getId();
        var engine = plugin.getAnimationManager().getEngine();
        var state  = engine.getStateManager().get(id);
        var cfg    = plugin.getConfigManager().getNPCConfig(id);
        s.sendMessage(TextUtil.parse("&8=== &bNPC: " + npc.getName() + " &8==="));
        s.sendMessage(TextUtil.parse(" &8- &7Provider: &f" + plugin.getNPCProvider().getProviderName() + " v" + plugin.getProviderVersion()));
        s.sendMessage(TextUtil.parse(" &8- &7ID: &f" + id));
        s.sendMessage(TextUtil.parse(" &8- &7Entity ID: &f" + npc.getEntityId()));
        // A null location prints "?" instead of failing.
        s.sendMessage(TextUtil.parse(" &8- &7Location: &f" + (npc.getLocation() != null ? npc.getLocation().toVector() : "?")));
        s.sendMessage(TextUtil.parse(" &8- &7Tick: &f" + engine.getTick()));
        if (state != null) {
            s.sendMessage(TextUtil.parse(" &8- &7OneShot active: &f" + state.isAnyOneShotActive()));
            // Formatted to three decimals, e.g. 1.23456 becomes 1.235; the decimal separator
            // follows the default locale.
            s.sendMessage(TextUtil.parse(" &8- &7Float phase: &f" + String.format("%.3f", state.getFloatPhase())));
            s.sendMessage(TextUtil.parse(" &8- &7Sit: &f" + state.isSitActive()));
            s.sendMessage(TextUtil.parse(" &8- &7Loop active: &f" + state.isLoopActive()));
            s.sendMessage(TextUtil.parse(" &8- &7Queue size: &f" + state.getAnimationQueueSize()));
        }
        if (cfg != null) {
            s.sendMessage(TextUtil.parse(" &8- &7Float enabled: &f" + cfg.isAnimationEnabled(AnimationType.FLOAT)));
            s.sendMessage(TextUtil.parse(" &8- &7Glow: &f" + cfg.getGlowConfig().isEnabled() + " rainbow:" + cfg.getGlowConfig().isRainbow()));
            s.sendMessage(TextUtil.parse(" &8- &7Breathing: &f" + cfg.isAnimationEnabled(AnimationType.BREATHING)));
            s.sendMessage(TextUtil.parse(" &8- &7LookAt: &f" + cfg.isAnimationEnabled(AnimationType.LOOK_AT)));
        }
        s.sendMessage(TextUtil.parse("&8- &7SwingControl: &f" + plugin.getNPCProvider().supportsSwingControl()));
        s.sendMessage(TextUtil.parse("&8- &7GlowColor support: &f" + plugin.getNPCProvider().supportsGlowColor()));
    }

    /**
     * With a type argument, sets or flips that animation in the NPC's stored config and saves;
     * without one, lists every animation type with its stored state. The NPC key is used exactly
     * as typed and is not resolved through the provider, so a config entry can be created for a
     * key that matches no NPC.
     */
    private void handleAnimate(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.animate")) { noPerm(s); return; }
        if (a.length < 2) { s.sendMessage(comp("help.animate")); return; }
        String id = a[1];
        if (a.length >= 3) {
            AnimationType type = AnimationType.fromConfigKey(a[2]);
            if (type == null) { s.sendMessage(comp("animation.not-found", Map.of("animation", a[2]))); return; }
            // Example: "animate bob wave" with wave currently on stores off; "animate bob wave
            // yes" also stores off, because only "on" enables.
            boolean on = a.length >= 4 ? a[3].equalsIgnoreCase("on") : !plugin.getConfigManager().getOrCreateNPCConfig(id).isAnimationEnabled(type);
            plugin.getConfigManager().getOrCreateNPCConfig(id).setAnimation(type, on);
            // Each handler saves right after mutating, so the stored file reflects the change
            // before the reply is sent.
            plugin.getConfigManager().save();
            String msgKey = on ? "animation.toggled-on" : "animation.toggled-off";
            s.sendMessage(comp(msgKey, Map.of("animation", type.getConfigKey(), "npc", id)));
            plugin.debug("[CMD] animate " + id + " " + type.getConfigKey() + "=" + on);
        } else {
            // The listing path uses getNPCConfig rather than getOrCreateNPCConfig; a null result
            // is reported as not found instead of showing defaults.
            NPCConfig cfg = plugin.getConfigManager().getNPCConfig(id);
            if (cfg == null) { s.sendMessage(comp("npc.not-found", Map.of("npc", id))); return; }
            s.sendMessage(TextUtil.parse("&6Animations for &b" + id + "&6:"));
            for (AnimationType t : AnimationType.values())
                s.sendMessage(TextUtil.parse(" &8- &7" + t.getConfigKey() + ": " + (cfg.isAnimationEnabled(t) ? "&a✔" : "&c✘")));
        }
    }

    /**
     * Drives the running engine directly and changes no stored config, so nothing is saved. A
     * fourth word of "queue" appends to the NPC's queue; "now", any other word or no word triggers
     * immediately, so "animation bob nod now" and "animation bob nod" behave the same.
     */
    private void handleAnimationTrigger(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.animate")) { noPerm(s); return; }
        if (a.length < 3) { s.sendMessage(comp("help.animation")); return; }
        String id = a[1]; AnimationType type = AnimationType.fromConfigKey(a[2]);
        if (type == null) { s.sendMessage(comp("animation.not-found", Map.of("animation", a[2]))); return; }
        boolean queue = a.length >= 4 && a[3].equalsIgnoreCase("queue");
        var engine = plugin.getAnimationManager().getEngine();
        if (queue) {
            engine.queueAnimation(id, type);
            s.sendMessage(comp("animation.queued", Map.of("animation", type.getConfigKey(), "npc", id)));
            plugin.debug("[CMD] queued " + id + " " + type.getConfigKey());
        } else {
            engine.triggerAnimation(id, type);
            s.sendMessage(comp("animation.triggered", Map.of("animation", type.getConfigKey(), "npc", id)));
            plugin.debug("[CMD] trigger " + id + " " + type.getConfigKey());
        }
    }

    /**
     * Same toggle rule as the other handlers: the third word decides, with only "on" enabling, and
     * without it the stored flag flips. The config entry is created if missing, so the key need
     * not name an existing NPC.
     */
    private void handleRandomIdle(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.animate")) { noPerm(s); return; }
        if (a.length < 2) { s.sendMessage(comp("help.randomidle")); return; }
        String id = a[1];
        NPCConfig cfg = plugin.getConfigManager().getOrCreateNPCConfig(id);
        boolean on = a.length >= 3 ? a[2].equalsIgnoreCase("on") : !cfg.getRandomIdleConfig().isEnabled();
        cfg.getRandomIdleConfig().setEnabled(on);
        plugin.getConfigManager().save();
        s.sendMessage(comp(on ? "randomidle.on" : "randomidle.off", Map.of("npc", id)));
    }

    /**
     * With a third word, sets the loop flag; a fourth word replaces the loop queue only when
     * enabling, so "loop bob off wave" leaves the stored queue as it was. Without a third word the
     * flag flips and the queue is never touched.
     */
    private void handleLoop(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.animate")) { noPerm(s); return; }
        if (a.length < 2) { s.sendMessage(comp("help.loop")); return; }
        String id = a[1];
        NPCConfig cfg = plugin.getConfigManager().getOrCreateNPCConfig(id);
        if (a.length >= 3) {
            boolean on = a[2].equalsIgnoreCase("on");
            cfg.getLoopAnimationConfig().setEnabled(on);
            if (a.length >= 4 && on) {
                // Split on commas only, with names kept as typed and not checked against the
                // animation types: "wave,nod,jump" stores [wave, nod, jump], while "wave, nod"
                // arrives as two arguments and stores just [wave], since split drops the trailing
                // empty piece and the fifth argument is ignored.
                List<String> queue = Arrays.asList(a[3].split(","));
                cfg.getLoopAnimationConfig().setAnimationQueue(queue);
            }
            plugin.getConfigManager().save();
            s.sendMessage(comp(on ? "loop.on" : "loop.off", Map.of("npc", id)));
        } else {
            boolean on = !cfg.getLoopAnimationConfig().isEnabled();
            cfg.getLoopAnimationConfig().setEnabled(on);
            plugin.getConfigManager().save();
            s.sendMessage(comp(on ? "loop.on" : "loop.off", Map.of("npc", id)));
        }
    }

    /**
     * Queues every argument from the third onward in order, reporting and skipping each unknown
     * name without stopping. For "queue bob wave foo nod", foo is reported and wave then nod are
     * queued. The summary and debug log appear only if at least one animation was queued.
     */
    private void handleQueue(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.animate")) { noPerm(s); return; }
        // Usage text is hard-coded here rather than taken from a message key.
        if (a.length < 3) { s.sendMessage(TextUtil.parse("&cUsage: /npcs queue <npc> <type1> <type2> ...")); return; }
        String id = a[1];
        var engine = plugin.getAnimationManager().getEngine();
        List<String> queued = new ArrayList<>();
        for (int i = 2; i < a.length; i++) {
            AnimationType type = AnimationType.fromConfigKey(a[i]);
            if (type == null) { s.sendMessage(comp("animation.not-found", Map.of("animation", a[i]))); continue; }
            engine.queueAnimation(id, type);
            queued.add(type.getConfigKey());
        }
        if (!queued.isEmpty()) {
            s.sendMessage(comp("animation.queued-multi", Map.of("npc", id, "animations", String.join(", ", queued))));
            plugin.debug("[CMD] queue " + id + " " + String.join(" ", queued));
        }
    }

    /**
     * All group subcommands need the admin permission. Membership changes are persisted with
     * saveGroups, while animate, queue and stop act through the group manager and save nothing.
     * Inside the arrow cases a return exits the whole method, which is how each usage check ends
     * the handler.
     */
    private void handleGroup(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.admin")) { noPerm(s); return; }
        if (a.length < 2) {
            s.sendMessage(TextUtil.parse("&cUsage: /npcs group <create|delete|add|remove|animate|queue|stop|list|info> [args...]"));
            return;
        }
        var gm = plugin.getGroupManager();
        switch (a[1].toLowerCase()) {
            case "create" -> {
                if (a.length < 3) { s.sendMessage(TextUtil.parse("&cUsage: /npcs group create <name>")); return; }
                gm.createGroup(a[2]);
                plugin.getConfigManager().saveGroups(gm);
                s.sendMessage(TextUtil.parse("&aGroup &e" + a[2] + " &acreated!"));
            }
            case "delete" -> {
                if (a.length < 3) { s.sendMessage(TextUtil.parse("&cUsage: /npcs group delete <name>")); return; }
                // Existence is checked first so an unknown name gets an error instead of a success
                // message.
                if (!gm.groupExists(a[2])) { s.sendMessage(TextUtil.parse("&cGroup not found: " + a[2])); return; }
                gm.deleteGroup(a[2]);
                plugin.getConfigManager().saveGroups(gm);
                s.sendMessage(TextUtil.parse("&cGroup &e" + a[2] + " &cdeleted!"));
            }
            case "add" -> {
                if (a.length < 4) { s.sendMessage(TextUtil.parse("&cUsage: /npcs group add <npc> <group>")); return; }
                // The boolean result tells whether membership changed; on false the reply says the
                // NPC is already a member and nothing is saved. Arguments are NPC first, group
                // second.
                if (gm.addNpcToGroup(a[2], a[3])) {
                    plugin.getConfigManager().saveGroups(gm);
                    s.sendMessage(TextUtil.parse("&aNPC &e" + a[2] + " &aadded to group &e" + a[3]));
                } else {
                    s.sendMessage(TextUtil.parse("&eNPC " + a[2] + " &eis already in group &e" + a[3]));
                }
            }
            case "remove" -> {
                if (a.length < 4) { s.sendMessage(TextUtil.parse("&cUsage: /npcs group remove <npc> <group>")); return; }
                // Same pattern as add: false means the NPC was not in that group, and nothing is
                // saved.
                if (gm.removeNpcFromGroup(a[2], a[3])) {
                    plugin.getConfigManager().saveGroups(gm);
                    s.sendMessage(TextUtil.parse("&aNPC &e" + a[2] + " &aremoved from group &e" + a[3]));
                } else {
                    s.sendMessage(TextUtil.parse("&cNPC " + a[2] + " not found in group " + a[3]));
                }
            }
            case "animate" -> {
                if (a.length < 4) { s.sendMessage(TextUtil.parse("&cUsage: /npcs group animate <group> <type>")); return; }
                // The animation type is validated before the group, so when both are wrong only
                // the unknown-animation error shows.
                AnimationType type = AnimationType.fromConfigKey(a[3]);
                if (type == null) { s.sendMessage(TextUtil.parse("&cUnknown animation: " + a[3])); return; }
                if (!gm.groupExists(a[2])) { s.sendMessage(TextUtil.parse("&cGroup not found: " + a[2])); return; }
                gm.triggerAnimationForGroup(a[2], type);
                s.sendMessage(TextUtil.parse("&aTriggered &e" + type.getConfigKey() + " &afor group &e" + a[2]));
                plugin.debug("[CMD] group animate " + a[2] + " " + type.getConfigKey());
            }
            case "queue" -> {
                if (a.length < 4) { s.sendMessage(TextUtil.parse("&cUsage: /npcs group queue <group> <type>")); return; }
                AnimationType type = AnimationType.fromConfigKey(a[3]);
                if (type == null) { s.sendMessage(TextUtil.parse("&cUnknown animation: " + a[3])); return; }
                if (!gm.groupExists(a[2])) { s.sendMessage(TextUtil.parse("&cGroup not found: " + a[2])); return; }
                gm.queueAnimationForGroup(a[2], type);
                s.sendMessage(TextUtil.parse("&aQueued &e" + type.getConfigKey() + " &afor group &e" + a[2]));
                plugin.debug("[CMD] group queue " + a[2] + " " + type.getConfigKey());
            }
            case "stop" -> {
                if (a.length < 3) { s.sendMessage(TextUtil.parse("&cUsage: /npcs group stop <group>")); return; }
                if (!gm.groupExists(a[2])) { s.sendMessage(TextUtil.parse("&cGroup not found: " + a[2])); return; }
                gm.stopAnimationsForGroup(a[2]);
                s.sendMessage(TextUtil.parse("&aStopped all animations for group &e" + a[2]));
            }
            case "list" -> {
                // Each entry maps a group name to its members; the count shown is the size of that
                // member collection.
                var all = gm.getAllGroups();
                if (all.isEmpty()) { s.sendMessage(TextUtil.parse("&7No groups defined.")); return; }
                s.sendMessage(TextUtil.parse("&6Groups:"));
                for (var entry : all.entrySet())
                    s.sendMessage(TextUtil.parse(" &8- &e" + entry.getKey() + " &7(" + entry.getValue().size() + " NPCs)"));
            }
            case "info" -> {
                if (a.length < 3) { s.sendMessage(TextUtil.parse("&cUsage: /npcs group info <group>")); return; }
                var members = gm.getGroup(a[2]);
                // A missing group and an existing empty group get the same reply.
                if (members == null || members.isEmpty()) { s.sendMessage(TextUtil.parse("&cGroup not found or empty: " + a[2])); return; }
                s.sendMessage(TextUtil.parse("&6Group &e" + a[2] + " &7(" + members.size() + " NPCs):"));
                for (String id : members) s.sendMessage(TextUtil.parse(" &8- &7" + id));
            }
            // The word list in this reply mirrors the cases above and the group suggestions in
            // onTabComplete.
            default -> s.sendMessage(TextUtil.parse("&cUnknown group subcommand. Use: create, delete, add, remove, animate, queue, stop, list, info"));
        }
    }

    /**
     * Passes the typed key straight to the engine without resolving it; the success reply does not
     * depend on anything the engine reports.
     */
    private void handleStop(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.animate")) { noPerm(s); return; }
        if (a.length < 2) { s.sendMessage(comp("help.stop")); return; }
        String id = a[1];
        plugin.getAnimationManager().getEngine().stopAnimations(id);
        s.sendMessage(comp("stop.success", Map.of("npc", id)));
        plugin.debug("[CMD] stop " + id);
    }

    /**
     * The third word selects the mode in this order: "aura", then "proximity", then "on"/"off",
     * and any other word is stored as the particle type.
     */
    private void handleParticle(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.particle")) { noPerm(s); return; }
        if (a.length < 2) { s.sendMessage(comp("help.particle")); return; }
        String id = a[1];
        NPCConfig cfg = plugin.getConfigManager().getOrCreateNPCConfig(id);
        if (a.length >= 3 && a[2].equalsIgnoreCase("aura")) {
            boolean on = a.length >= 4 ? a[3].equalsIgnoreCase("on") : !cfg.getParticleConfig().getAura().isEnabled();
            cfg.getParticleConfig().getAura().setEnabled(on);
            // Enabling the aura also switches the master particle flag on; disabling it leaves the
            // master flag unchanged.
            if (on) cfg.getParticleConfig().setEnabled(true);
            plugin.getConfigManager().save();
            s.sendMessage(comp(on ? "particle.aura-on" : "particle.aura-off", Map.of("npc", id)));
            return;
        }
        if (a.length >= 3 && a[2].equalsIgnoreCase("proximity")) {
            boolean on = a.length >= 4 ? a[3].equalsIgnoreCase("on") : !cfg.getParticleConfig().getProximity().isEnabled();
            cfg.getParticleConfig().getProximity().setEnabled(on);
            // Same rule as the aura: turning proximity on forces the master flag on.
            if (on) cfg.getParticleConfig().setEnabled(true);
            plugin.getConfigManager().save();
            s.sendMessage(comp(on ? "particle.proximity-on" : "particle.proximity-off", Map.of("npc", id)));
            return;
        }
        // On/off is recognised here even with further words after it, so "particle bob on x" still
        // toggles.
        boolean onOff = a.length >= 3 && (a[2].equalsIgnoreCase("on") || a[2].equalsIgnoreCase("off"));
        if (a.length >= 3 && !onOff) {
            cfg.getParticleConfig().setEnabled(true);
            // The type is upper-cased and stored without checking that it names a real particle,
            // e.g. "soul_fire_flame" is stored as SOUL_FIRE_FLAME; choosing a type also enables
            // particles.
            cfg.getParticleConfig().setType(a[2].toUpperCase());
            plugin.getConfigManager().save();
            s.sendMessage(comp("particle.set", Map.of("type", a[2].toUpperCase(), "npc", id)));
        } else {
            boolean on = onOff ? a[2].equalsIgnoreCase("on") : !cfg.getParticleConfig().isEnabled();
            cfg.getParticleConfig().setEnabled(on);
            plugin.getConfigManager().save();
            s.sendMessage(comp(on ? "particle.toggled-on" : "particle.toggled-off", Map.of("npc", id)));
        }
    }

    /**
     * The third word "animation" toggles the hologram's text animation; otherwise the words from
     * the third onward are either an on/off toggle or new hologram text. Text and on/off changes
     * are saved and then applied to the live NPC, while the animation toggle is only saved.
     */
    private void handleHologram(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.hologram")) { noPerm(s); return; }
        if (a.length < 2) { s.sendMessage(comp("help.hologram")); return; }
        String id = a[1];
        NPCConfig cfg = plugin.getConfigManager().getOrCreateNPCConfig(id);
        if (a.length >= 3 && a[2].equalsIgnoreCase("animation")) {
            boolean on = a.length >= 4 ? a[3].equalsIgnoreCase("on") : !cfg.getHologramConfig().getAnimation().isEnabled();
            cfg.getHologramConfig().getAnimation().setEnabled(on);
            plugin.getConfigManager().save();
            s.sendMessage(comp(on ? "hologram.animation-toggled-on" : "hologram.animation-toggled-off", Map.of("npc", id)));
            return;
        }
        // On/off is recognised only when it is the sole word, so "hologram bob on" toggles but
        // "hologram bob on sale" sets the text "on sale".
        boolean onOff = a.length == 3 && (a[2].equalsIgnoreCase("on") || a[2].equalsIgnoreCase("off"));
        if (a.length >= 3 && !onOff) {
            String text = String.join(" ", Arrays.copyOfRange(a, 2, a.length));
            // The regex matches a literal backslash followed by n as typed in chat, e.g.
            // "Welcome\nto spawn" gives the lines [Welcome, to spawn].
            List<String> lines = Arrays.asList(text.split("\\\\n"));
            cfg.getHologramConfig().setEnabled(true);
            cfg.getHologramConfig().setLines(lines);
            plugin.getConfigManager().save();
            // Applied after saving so the rebuilt hologram reads the newly stored lines.
            applyHologram(id, cfg);
            s.sendMessage(comp("hologram.set", Map.of("npc", id)));
        } else {
            boolean on = onOff ? a[2].equalsIgnoreCase("on") : !cfg.getHologramConfig().isEnabled();
            cfg.getHologramConfig().setEnabled(on);
            plugin.getConfigManager().save();
            // Turning on rebuilds the hologram from the stored config; turning off removes it from
            // the live NPC.
            if (on) applyHologram(id, cfg); else removeHologram(id);
            s.sendMessage(comp(on ? "hologram.toggled-on" : "hologram.toggled-off", Map.of("npc", id)));
        }
    }

    /**
     * Resolves the key by id, then by name, and removes any existing hologram before creating a
     * new one, so repeated calls replace rather than add. If no NPC matches, nothing happens and
     * no error is shown, although the config was already saved.
     */
    private void applyHologram(String id, NPCConfig cfg) {
        NpcAdapter npc = plugin.getNPCProvider().getNpcById(id);
        if (npc == null) npc = plugin.getNPCProvider().getNpcByName(id);
        if (npc != null) {
            plugin.getHologramManager().removeHologram(npc);
            plugin.getHologramManager().createHologram(npc, cfg.getHologramConfig());
        }
    }

    /**
     * Same id-then-name lookup; an unmatched key is ignored.
     */
    private void removeHologram(String id) {
        NpcAdapter npc = plugin.getNPCProvider().getNpcById(id);
        if (npc == null) npc = plugin.getNPCProvider().getNpcByName(id);
        if (npc != null) plugin.getHologramManager().removeHologram(npc);
    }

    /**
     * Two modes: "rainbow" toggles the rainbow flag, anything else toggles or sets the plain glow.
     * Both save and then push the glow state to the live NPC.
     */
    private void handleGlow(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.glow")) { noPerm(s); return; }
        if (a.length < 2) { s.sendMessage(comp("help.glow")); return; }
        String id = a[1];
        NPCConfig cfg = plugin.getConfigManager().getOrCreateNPCConfig(id);
        if (a.length >= 3 && a[2].equalsIgnoreCase("rainbow")) {
            boolean on = a.length >= 4 ? a[3].equalsIgnoreCase("on") : !cfg.getGlowConfig().isRainbow();
            // Enabling rainbow is refused before any change when the provider cannot colour the
            // glow; disabling is always allowed, so a stored rainbow flag can still be cleared.
            if (on && !plugin.getNPCProvider().supportsGlowColor()) {
                s.sendMessage(comp("glow.rainbow-unsupported"));
                return;
            }
            cfg.getGlowConfig().setRainbow(on);
            // Rainbow on forces glow on; rainbow off leaves glow as it was.
            if (on) cfg.getGlowConfig().setEnabled(true);
            plugin.getConfigManager().save();
            applyGlow(id, cfg.getGlowConfig());
            s.sendMessage(comp(on ? "glow.rainbow-toggled-on" : "glow.rainbow-toggled-off", Map.of("npc", id)));
            plugin.debug("[CMD] glow rainbow " + id + "=" + on);
        } else {
            // Any third word other than "on" turns glow off.
            boolean on = a.length >= 3 ? a[2].equalsIgnoreCase("on") : !cfg.getGlowConfig().isEnabled();
            cfg.getGlowConfig().setEnabled(on);
            plugin.getConfigManager().save();
            applyGlow(id, cfg.getGlowConfig());
            s.sendMessage(comp(on ? "glow.toggled-on" : "glow.toggled-off", Map.of("npc", id)));
        }
    }

    /**
     * Only the enabled flag is sent to the provider; the rainbow flag is not passed here. An
     * unmatched key leaves the live NPC untouched.
     */
    private void applyGlow(String id, NPCConfig.GlowConfig gc) {
        NpcAdapter npc = plugin.getNPCProvider().getNpcById(id);
        if (npc == null) npc = plugin.getNPCProvider().getNpcByName(id);
        if (npc != null) plugin.getNPCProvider().setGlowing(npc, gc.isEnabled());
    }

    /**
     * Only the rainbow form exists: it requires the third word "rainbow", and any other input,
     * including a missing NPC key, shows the rainbow help line. Unlike glow it checks the admin
     * permission, tests no provider capability and pushes nothing to the live NPC; it only saves
     * the flag.
     */
    private void handleNametag(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.admin")) { noPerm(s); return; }
        if (a.length >= 3 && a[2].equalsIgnoreCase("rainbow")) {
            String id = a[1];
            NPCConfig cfg = plugin.getConfigManager().getOrCreateNPCConfig(id);
            boolean on = a.length >= 4 ? a[3].equalsIgnoreCase("on") : !cfg.getNametagConfig().isRainbow();
            cfg.getNametagConfig().setRainbow(on);
            plugin.getConfigManager().save();
            s.sendMessage(comp(on ? "nametag.rainbow-toggled-on" : "nametag.rainbow-toggled-off", Map.of("npc", id)));
        } else {
            s.sendMessage(comp("help.nametag-rainbow"));
        }
    }

    /**
     * Mirrors the particle handler: "ambient" and "interaction" toggle sub-sounds and force the
     * master flag on when enabled. Otherwise the third word sets the master flag, with only "on"
     * enabling, or its absence flips it. There is no type-setting form, and changes are saved but
     * not pushed to the live NPC.
     */
    private void handleSound(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.sound")) { noPerm(s); return; }
        if (a.length < 2) { s.sendMessage(comp("help.sound")); return; }
        String id = a[1];
        NPCConfig cfg = plugin.getConfigManager().getOrCreateNPCConfig(id);
        if (a.length >= 3 && a[2].equalsIgnoreCase("ambient")) {
            boolean on = a.length >= 4 ? a[3].equalsIgnoreCase("on") : !cfg.getSoundConfig().getAmbient().isEnabled();
            cfg.getSoundConfig().getAmbient().setEnabled(on);
            if (on) cfg.getSoundConfig().setEnabled(true);
            plugin.getConfigManager().save();
            s.sendMessage(comp(on ? "sound.ambient-on" : "sound.ambient-off", Map.of("npc", id)));
            return;
        }
        if (a.length >= 3 && a[2].equalsIgnoreCase("interaction")) {
            boolean on = a.length >= 4 ? a[3].equalsIgnoreCase("on") : !cfg.getSoundConfig().getInteraction().isEnabled();
            cfg.getSoundConfig().getInteraction().setEnabled(on);
            if (on) cfg.getSoundConfig().setEnabled(true);
            plugin.getConfigManager().save();
            s.sendMessage(comp(on ? "sound.interaction-on" : "sound.interaction-off", Map.of("npc", id)));
            return;
        }
        boolean on = a.length >= 3 ? a[2].equalsIgnoreCase("on") : !cfg.getSoundConfig().isEnabled();
        cfg.getSoundConfig().setEnabled(on);
        plugin.getConfigManager().save();
        s.sendMessage(comp(on ? "sound.on" : "sound.off", Map.of("npc", id)));
    }

    /**
     * Lists every NPC the provider knows, whether or not it has stored config; an NPC with a null
     * name is shown by its id.
     */
    private void handleList(CommandSender s) {
        if (!s.hasPermission("animatednpcs.list")) { noPerm(s); return; }
        var all = plugin.getNPCProvider().getAllNpcs();
        s.sendMessage(comp("npc.list-header", Map.of("count", String.valueOf(all.size()))));
        for (NpcAdapter npc : all) {
            String name = npc.getName() != null ? npc.getName() : npc.getId();
            s.sendMessage(comp("npc.list-entry", Map.of("name", name, "id", npc.getId())));
        }
    }

    /**
     * Unlike the toggle handlers, resolves the key to a real NPC first (id, then name) and reads
     * config under the resolved id, so "info Bob" shows the config stored under Bob's id.
     */
    private void handleInfo(CommandSender s, String[] a) {
        if (!s.hasPermission("animatednpcs.info")) { noPerm(s); return; }
        if (a.length < 2) { s.sendMessage(comp("help.info")); return; }
        String id = a[1];
        NpcAdapter npc = plugin.getNPCProvider().getNpcById(id);
        if (npc == null) npc = plugin.getNPCProvider().getNpcByName(id);
        if (npc == null) { s.sendMessage(comp("npc.not-found", Map.of("npc", id))); return; }
        String name = npc.getName() != null ? npc.getName() : npc.getId();
        Location loc = npc.getLocation();
        NPCConfig cfg = plugin.getConfigManager().getNPCConfig(npc.getId());
        s.sendMessage(comp("npc.info.header", Map.of("name", name)));
        s.sendMessage(comp("npc.info.id", Map.of("id", npc.getId())));
        // Each field falls back to "?" when the location or world is missing; the ternary yields
        // either a boxed block coordinate or the string, and String.valueOf turns both into text,
        // e.g. block 12 gives "12".
        s.sendMessage(comp("npc.info.location", Map.of(
            "world", loc != null && loc.getWorld() != null ? loc.getWorld().getName() : "?",
            "x", String.valueOf(loc != null ? loc.getBlockX() : "?"),
            "y", String.valueOf(loc != null ? loc.getBlockY() : "?"),
            "z", String.valueOf(loc != null ? loc.getBlockZ() : "?")
        )));
        // Without a stored config only the header, id and location lines are sent.
        if (cfg != null) {
            StringBuilder anims = new StringBuilder();
            for (AnimationType t : AnimationType.values())
                anims.append(" &7").append(t.getConfigKey()).append(":")
                     .append(cfg.isAnimationEnabled(t) ? "&a✔" : "&c✘");
            s.sendMessage(TextUtil.parse(" &8├─ &7Animations:" + anims));
            s.sendMessage(TextUtil.parse(" &8├─ &7Sound: " + (cfg.getSoundConfig().isEnabled() ? "&a✔" : "&c✘")));
            s.sendMessage(TextUtil.parse(" &8├─ &7Particles: " + (cfg.getParticleConfig().isEnabled() ? "&a✔" : "&c✘") +
                " | Aura: " + (cfg.getParticleConfig().getAura().isEnabled() ? "&a✔" : "&c✘") +
                " | Proximity: " + (cfg.getParticleConfig().getProximity().isEnabled() ? "&a✔" : "&c✘")));
            s.sendMessage(TextUtil.parse(" &8├─ &7RandomIdle: " + (cfg.getRandomIdleConfig().isEnabled() ? "&a✔" : "&c✘")));
            // The loop queue is shown comma-joined without spaces, or "-" when empty.
            s.sendMessage(TextUtil.parse(" &8├─ &7Loop: " + (cfg.getLoopAnimationConfig().isEnabled() ? "&a✔" : "&c✘") +
                " | Queue: " + (cfg.getLoopAnimationConfig().getAnimationQueue().isEmpty() ? "&7-" : "&a" + String.join(",", cfg.getLoopAnimationConfig().getAnimationQueue()))));
            // An enabled hologram is summarised by its line count, e.g. two stored lines show "2
            // lines".
            s.sendMessage(TextUtil.parse(" &8└─ &7Hologram: " + (cfg.getHologramConfig().isEnabled() ? "&a" + cfg.getHologramConfig().getLines().size() + " lines" : "&c✘")));
        }
    }

    /**
     * Clears the sound manager, reloads NPC data, then reloads messages before replying, so the
     * confirmation is already in the reloaded language.
     */
    private void handleReload(CommandSender s) {
        if (!s.hasPermission("animatednpcs.reload")) { noPerm(s); return; }
        plugin.getSoundManager().clear();
        plugin.getNpcManager().reload();
        plugin.getMessageManager().load();
        s.sendMessage(comp("reloaded"));
        plugin.debug("[CMD] reload by " + s.getName());
    }

    private void noPerm(CommandSender s) { s.sendMessage(comp("no-permission")); }

    /**
     * Prefixed message by key, used for replies, whereas sendHelp uses unprefixed components.
     */
    private Component comp(String key) {
        return plugin.getMessageManager().getPrefixedComponent(key);
    }

    /**
     * Placeholder variant; Map.of rejects null values, so every value passed must be non-null,
     * which is why names fall back to ids before this call.
     */
    private Component comp(String key, Map<String, String> placeholders) {
        return plugin.getMessageManager().getPrefixedComponent(key, placeholders);
    }

    /**
     * Suggests completions for the argument being typed, chosen by the first word and the argument
     * count. Arrow cases do not fall through, so a case whose conditions all fail leaves the
     * switch and the empty list is returned. The NPC id list is rebuilt from the provider on every
     * call, even when only the first word is being completed.
     */
    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String alias, String[] a) {
        List<String> npcIds = plugin.getNPCProvider().getAllNpcs().stream().map(NpcAdapter::getId).collect(Collectors.toList());
        if (a.length == 1) return filter(SUBCOMMANDS, a[0]);
        switch (a[0].toLowerCase()) {
            case "animate" -> {
                if (a.length == 2) return filter(npcIds, a[1]);
                if (a.length == 3) return filter(Arrays.asList(AnimationType.getConfigKeys()), a[2]);
                if (a.length == 4) return filter(BOOLEAN, a[3]);
            }
            case "animation" -> {
                if (a.length == 2) return filter(npcIds, a[1]);
                if (a.length == 3) return filter(Arrays.asList(AnimationType.getConfigKeys()), a[2]);
                if (a.length == 4) return filter(List.of("queue", "now"), a[3]);
            }
            case "randomidle", "loop" -> {
                if (a.length == 2) return filter(npcIds, a[1]);
                if (a.length == 3) return filter(BOOLEAN, a[2]);
            }
            case "queue" -> {
                if (a.length == 2) return filter(npcIds, a[1]);
                // From the third argument on, only the last one is completed, matching the handler
                // that accepts a list of any length.
                if (a.length >= 3) return filter(Arrays.asList(AnimationType.getConfigKeys()), a[a.length - 1]);
            }
            case "group" -> {
                List<String> groupSubs = Arrays.asList("create", "delete", "add", "remove", "animate", "queue", "stop", "list", "info");
                List<String> groupNames = new ArrayList<>(plugin.getGroupManager().getAllGroups().keySet());
                if (a.length == 2) return filter(groupSubs, a[1]);
                String gsub = a[1].toLowerCase();
                // Suggestions depend on the group subcommand: group names for delete, stop and
                // info; NPC ids, then group names for add and remove, matching their
                // npc-then-group order; create and list get none.
                if (a.length == 3 && (gsub.equals("delete") || gsub.equals("stop") || gsub.equals("info"))) return filter(groupNames, a[2]);
                if (a.length == 3 && (gsub.equals("add") || gsub.equals("remove"))) return filter(npcIds, a[2]);
                if (a.length == 4 && (gsub.equals("add") || gsub.equals("remove"))) return filter(groupNames, a[3]);
                if (a.length == 3 && (gsub.equals("animate") || gsub.equals("queue"))) return filter(groupNames, a[2]);
                // For animate and queue every position from the fourth on suggests animation
                // names, although the handler reads only the fourth.
                if (a.length >= 4 && (gsub.equals("animate") || gsub.equals("queue")))
                    return filter(Arrays.asList(AnimationType.getConfigKeys()), a[a.length - 1]);
            }
            case "stop", "info" -> {
                if (a.length == 2) return filter(npcIds, a[1]);
            }
            case "debug" -> {
                if (a.length == 2) {
                    // on and off come before the NPC ids, matching the order in which the handler
                    // checks them.
                    List<String> opts = new ArrayList<>(List.of("on", "off"));
                    opts.addAll(npcIds);
                    return filter(opts, a[1]);
                }
            }
            case "particle"   -> {
                if (a.length == 2) return filter(npcIds, a[1]);
                if (a.length == 3) {
                    // The third argument mixes NPC ids, the aura and proximity keywords and the
                    // particle types in one list.
                    List<String> opts = new ArrayList<>(npcIds);
                    opts.add("aura");
                    opts.add("proximity");
                    // These particle names are suggestions only; the handler stores any typed word
                    // as the type.
                    List<String> particles = Arrays.asList("END_ROD","HEART","SPELL_MOB","PORTAL","FLAME","SOUL_FIRE_FLAME","COMPOSTER","TOTEM","DRAGON_BREATH","ELECTRIC_SPARK","SCRAPE");
                    opts.addAll(particles);
                    return filter(opts, a[2]);
                }
                if (a.length == 4 && (a[2].equalsIgnoreCase("aura") || a[2].equalsIgnoreCase("proximity")))
                    return filter(BOOLEAN, a[3]);
            }
            case "hologram"   -> {
                if (a.length == 2) return filter(npcIds, a[1]);
                // Only the animation keyword is suggested here; the fourth position offers on/off
                // whatever the third word was.
                if (a.length == 3) return filter(List.of("animation"), a[2]);
                if (a.length == 4) return filter(BOOLEAN, a[3]);
            }
            case "glow"       -> {
                if (a.length == 2) return filter(npcIds, a[1]);
                if (a.length == 3) {
                    List<String> o = new ArrayList<>(npcIds); o.add("rainbow"); return filter(o, a[2]);
                }
                if (a.length == 4) return filter(BOOLEAN, a[3]);
            }
            case "nametag"    -> {
                if (a.length == 2) return filter(npcIds, a[1]);
                if (a.length == 3) return filter(List.of("rainbow"), a[2]);
                if (a.length == 4) return filter(BOOLEAN, a[3]);
            }
            case "sound"      -> {
                if (a.length == 2) return filter(npcIds, a[1]);
                if (a.length == 3) {
                    List<String> o = new ArrayList<>(npcIds);
                    o.add("ambient");
                    o.add("interaction");
                    return filter(o, a[2]);
                }
                if (a.length == 4) return filter(BOOLEAN, a[3]);
            }
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps the input order, e.g. "GL" against the subcommands
     * yields [glow]; an empty prefix returns every option. A new list is built, so the shared
     * static lists are never handed out for callers to modify.
     */
    private List<String> filter(List<String> opts, String prefix) {
        return opts.stream().filter(s -> s.toLowerCase().startsWith(prefix.toLowerCase())).collect(Collectors.toList());
    }
}

/*
 * Starts and stops the plugin around one chosen NPC backend. onEnable loads config and messages,
 * selects a provider hook, builds the feature managers, registers listeners and the command, then
 * logs boot diagnostics. The order matters: config must be loaded before AnimationManager is built
 * because its constructor reads the update interval, and the provider must be set before
 * registerPlatformEvents picks a listener from it. If no provider is found the plugin disables
 * itself and returns early, leaving every later manager field null, which is why onDisable checks
 * each one. The provider hooks and their listeners are created by reflection from class-name
 * strings, and an Exception from those steps is logged.
 */
package de.solnonix.animatednpcs;

import de.solnonix.animatednpcs.animation.AnimationManager;
import de.solnonix.animatednpcs.command.AnimatedNPCsCommand;
import de.solnonix.animatednpcs.config.ConfigManager;
import de.solnonix.animatednpcs.hologram.HologramManager;
import de.solnonix.animatednpcs.integration.NPCProvider;
import de.solnonix.animatednpcs.language.MessageManager;
import de.solnonix.animatednpcs.listener.NPCListener;
import de.solnonix.animatednpcs.manager.GroupManager;
import de.solnonix.animatednpcs.manager.NPCManager;
import de.solnonix.animatednpcs.particle.ParticleManager;
import de.solnonix.animatednpcs.sound.SoundManager;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class AnimatedNPCsPlugin extends JavaPlugin {

    /**
     * Assigned first thing in onEnable and returned by getInstance; it is null before the plugin
     * is enabled.
     */
    private static AnimatedNPCsPlugin instance;

    private ConfigManager configManager;
    private MessageManager messageManager;
    private NPCProvider npcProvider;
    private NPCManager npcManager;
    private AnimationManager animationManager;
    private HologramManager hologramManager;
    private ParticleManager particleManager;
    private SoundManager soundManager;
    private NPCListener npcListener;
    private GroupManager groupManager;

    /**
     * Set only by setupNPCProvider when both backends are installed; FancyNpcs is tried first in
     * that case.
     */
    private boolean bothNPCPluginsDetected = false;
    /**
     * Stays "unknown" unless a hook passes isValid and reports its own version.
     */
    private String providerVersion = "unknown";
    private boolean debugMode = false;
    /**
     * Checked by exact string match in isDebuggedNPC. getDebuggedNPCs returns this same mutable
     * set, so callers add and remove entries directly.
     */
    private final Set<String> debuggedNPCs = new HashSet<>();

    @Override
    public void onEnable() {
        instance = this;

        configManager = new ConfigManager(this);
        configManager.load();

        messageManager = new MessageManager(this);

        // When this fails, the plugin is disabled and the return skips all manager setup, so the
        // getters below return null for those managers.
        if (!setupNPCProvider()) {
            getLogger().severe("No supported NPC plugin found (FancyNpcs or Citizens)!");
            getLogger().severe("Please install FancyNpcs or Citizens to use AnimatedNPCs.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        particleManager = new ParticleManager(this);
        hologramManager = new HologramManager(this);
        npcManager = new NPCManager(this);
        animationManager = new AnimationManager(this);
        soundManager = new SoundManager(this);
        npcListener = new NPCListener(this);

        // Built after the other managers, then filled from config by loadGroups.
        groupManager = new GroupManager(this);
        configManager.loadGroups(groupManager);

        getServer().getPluginManager().registerEvents(npcListener, this);
        // Must run after setupNPCProvider, because it chooses the listener class from the
        // provider's class name.
        registerPlatformEvents();

        if (bothNPCPluginsDetected) {
            getLogger().warning("Both FancyNpcs and Citizens are installed! Please remove one.");
        }

        PluginCommand command = getCommand("animatednpcs");
        if (command != null) {
            // Executor and tab completer are two separate instances, so state held inside one is
            // not seen by the other.
            command.setExecutor(new AnimatedNPCsCommand(this));
            command.setTabCompleter(new AnimatedNPCsCommand(this));
        }

        getLogger().info("AnimatedNPCs v" + getPluginMeta().getVersion() + " enabled!");
        getLogger().info("[BOOT] Provider: " + npcProvider.getProviderName() + " v" + providerVersion);
        getLogger().info("[BOOT] Class: " + npcProvider.getClass().getName());
        getLogger().info("[BOOT] GlowColor support: " + npcProvider.supportsGlowColor());
        getLogger().info("[BOOT] SwingControl support: " + npcProvider.supportsSwingControl());
        getLogger().info("[BOOT] AnimationEngine: " + animationManager.getEngine().getClass().getSimpleName());
    }

    @Override
    public void onDisable() {
        // Each manager is null-checked because onEnable may have returned before creating it. The
        // animation task is cancelled first, so no further engine runs are scheduled while
        // holograms are removed and NPC locations restored.
        if (animationManager != null) {
            animationManager.shutdown();
        }

        if (hologramManager != null) {
            hologramManager.removeAll();
        }

        if (npcManager != null) {
            npcManager.restoreAllLocations();
        }

        if (soundManager != null) {
            soundManager.clear();
        }

        getLogger().info("AnimatedNPCs disabled!");
    }

    /**
     * Tries FancyNpcs first, then Citizens, and returns true on the first hook whose isValid
     * passes. A hook that throws an Exception or is invalid falls through to the next backend. For
     * example, if both are installed but the FancyNpcs hook is invalid, Citizens is used while
     * bothNPCPluginsDetected stays true. Returns false only if neither backend yields a valid
     * hook.
     */
    private boolean setupNPCProvider() {
        boolean fancyFound = getServer().getPluginManager().getPlugin("FancyNpcs") != null;
        boolean citizensFound = getServer().getPluginManager().getPlugin("Citizens") != null;

        if (fancyFound && citizensFound) {
            bothNPCPluginsDetected = true;
            getLogger().warning("Both FancyNpcs and Citizens detected! Using FancyNpcs as primary.");
        }

        if (fancyFound) {
            try {
                // The hook is created through its no-argument constructor by class name, and a
                // failure is caught and logged as a warning.
                Class<?> hookClass = Class.forName("de.solnonix.animatednpcs.integration.FancyNPCsHook");
                NPCProvider hook = (NPCProvider) hookClass.getDeclaredConstructor().newInstance();
                if (hook.isValid()) {
                    this.npcProvider = hook;
                    this.providerVersion = hook.getProviderVersion();
                    getLogger().info("Hooked into FancyNpcs v" + providerVersion);
                    logCompatibilityWarnings(hook);
                    return true;
                }
            } catch (Exception e) {
                getLogger().warning("Failed to load FancyNpcs hook: " + e.getMessage());
            }
        }

        if (citizensFound) {
            try {
                Class<?> hookClass = Class.forName("de.solnonix.animatednpcs.integration.CitizensHook");
                NPCProvider hook = (NPCProvider) hookClass.getDeclaredConstructor().newInstance();
                if (hook.isValid()) {
                    this.npcProvider = hook;
                    this.providerVersion = hook.getProviderVersion();
                    getLogger().info("Hooked into Citizens v" + providerVersion);
                    return true;
                }
            } catch (Exception e) {
                getLogger().warning("Failed to load Citizens hook: " + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Reads the major version as the text before the first dot and compares it with 2. For "2.4.1"
     * the major is 2, so compatibility OK is logged; for "1.9" a warning is logged. A version with
     * no number in front, such as "unknown", makes parseInt throw, and only the plain version is
     * logged. Provider names are compared exactly, so other spellings log nothing.
     */
    private void logCompatibilityWarnings(NPCProvider hook) {
        String provName = hook.getProviderName();
        String ver = hook.getProviderVersion();

        if ("FancyNPCs".equals(provName)) {
            try {
                int majorVer = Integer.parseInt(ver.split("\\.")[0]);
                if (majorVer >= 2) {
                    getLogger().info("FancyNpcs API v" + ver + " detected - compatibility OK");
                } else {
                    getLogger().warning("FancyNpcs API v" + ver + " is older than recommended (2.x+)");
                }
            } catch (Exception e) {
                getLogger().info("FancyNpcs version: " + ver);
            }
        } else if ("Citizens".equals(provName)) {
            try {
                int majorVer = Integer.parseInt(ver.split("\\.")[0]);
                if (majorVer >= 2) {
                    getLogger().info("Citizens v" + ver + " detected - compatibility OK");
                } else {
                    getLogger().warning("Citizens v" + ver + " is older than recommended (2.0+)");
                }
            } catch (Exception e) {
                getLogger().info("Citizens version: " + ver);
            }
        }
    }

    /**
     * Maps the hook's simple class name to its matching listener class. The listener needs a
     * public constructor taking this plugin. Any other provider class returns without registering
     * anything.
     */
    private void registerPlatformEvents() {
        if (npcProvider == null) return;

        String providerClassName = npcProvider.getClass().getSimpleName();
        String listenerClassName;

        if ("FancyNPCsHook".equals(providerClassName)) {
            listenerClassName = "de.solnonix.animatednpcs.listener.FancyNPCsListener";
        } else if ("CitizensHook".equals(providerClassName)) {
            listenerClassName = "de.solnonix.animatednpcs.listener.CitizensListener";
        } else {
            return; // Unknown provider, no events to register
        }

        try {
            Class<?> listenerClass = Class.forName(listenerClassName);
            Object listener = listenerClass.getConstructor(AnimatedNPCsPlugin.class).newInstance(this);
            getServer().getPluginManager().registerEvents((Listener) listener, this);
            // The log name strips "Hook", so "FancyNPCsHook" is logged as "FancyNPCs".
            getLogger().info("Registered event listeners for " + providerClassName.replace("Hook", ""));
        } catch (Exception e) {
            getLogger().severe("Failed to register event listeners: " + e.getMessage());
        }
    }

    /**
     * Messages are dropped unless debugMode has been turned on via setDebugMode.
     */
    public void debug(String message) {
        if (debugMode) {
            getLogger().info("[DEBUG] " + message);
        }
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean mode) {
        this.debugMode = mode;
    }

    public Set<String> getDebuggedNPCs() {
        return debuggedNPCs;
    }

    public boolean isDebuggedNPC(String npcId) {
        return debuggedNPCs.contains(npcId);
    }

    public static AnimatedNPCsPlugin getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public NPCProvider getNPCProvider() {
        return npcProvider;
    }

    public NPCManager getNpcManager() {
        return npcManager;
    }

    public AnimationManager getAnimationManager() {
        return animationManager;
    }

    public HologramManager getHologramManager() {
        return hologramManager;
    }

    public ParticleManager getParticleManager() {
        return particleManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public NPCListener getNpcListener() {
        return npcListener;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public boolean isBothNPCPluginsDetected() {
        return bothNPCPluginsDetected;
    }

    public String getProviderVersion() {
        return providerVersion;
    }
}

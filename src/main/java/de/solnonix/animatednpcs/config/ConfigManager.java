/*
 * Reads the plugin's YAML configuration into one NPCConfig per NPC id, held in a concurrent map,
 * and writes that map and the group lists back to the same file. load() must run before anything
 * else that touches the file, because it fills the config field that loadNPCConfigs, save,
 * loadGroups and saveGroups read without a null check. Each NPC is built in two passes: first from
 * the shared defaults section, then from its own subsection under npc, so values in the file layer
 * over the defaults one subsection at a time. The lookup methods hand out the live NPCConfig
 * objects. Changes made through them reach disk only once save copies the map into config and
 * calls saveConfig.
 */
package de.solnonix.animatednpcs.config;

import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.animation.AnimationType;
import de.solnonix.animatednpcs.manager.GroupManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final AnimatedNPCsPlugin plugin;
    /**
     * Null until load() runs. After that it is the plugin's own configuration object, the one
     * saveConfig writes out, so every set() on it changes what lands on disk.
     */
    private FileConfiguration config;
    /**
     * Keyed by NPC id as written under the npc section. A ConcurrentHashMap makes computeIfAbsent
     * in getOrCreateNPCConfig atomic per key, and iterating it in save does not throw if entries
     * change meanwhile.
     */
    private final Map<String, NPCConfig> npcConfigs = new ConcurrentHashMap<>();

    /**
     * Both values are read once in load() and are never written back by save().
     */
    private String language;
    private int updateInterval;

    public ConfigManager(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Rebuilds all state from disk. Calling it again throws away every in-memory NPCConfig that
     * has not been saved, because loadNPCConfigs clears the map.
     */
    public void load() {
        plugin.saveDefaultConfig();
        // saveDefaultConfig only copies the bundled file when none exists. reloadConfig must come
        // after it so that the freshly copied file, or any edits made since startup, are what gets
        // read.
        plugin.reloadConfig();
        // Fetched after reloadConfig because the reload creates a new configuration object; a
        // reference taken before it would point at the stale one.
        config = plugin.getConfig();

        // Absent keys give "de" and 1, and a value that is not a number also yields 1 for
        // update-interval.
        language = config.getString("language", "de");
        updateInterval = config.getInt("update-interval", 1);

        // Per-NPC parsing reads both config and its defaults section, so it has to run after the
        // field is set.
        loadNPCConfigs();
    }

    /**
     * Copies the shared defaults section into nc, one subsection at a time. An absent subsection
     * leaves nc's fields at whatever NPCConfig set at construction. A present subsection
     * overwrites every field it covers, using the hard-coded literal for any key it lacks. It
     * returns early before load() has run, so getOrCreateNPCConfig called that early yields a bare
     * NPCConfig.
     */
    private void loadDefaults(NPCConfig nc) {
        if (config == null) return;
        ConfigurationSection def = config.getConfigurationSection("defaults");
        if (def == null) return;

        ConfigurationSection animSec = def.getConfigurationSection("animations");
        if (animSec != null) {
            // Only the keys listed here are touched. Keys for which fromConfigKey returns null are
            // skipped, and a value that is not a boolean counts as false.
            for (String key : animSec.getKeys(false)) {
                AnimationType type = AnimationType.fromConfigKey(key);
                if (type != null) nc.setAnimation(type, animSec.getBoolean(key, false));
            }
        }

        ConfigurationSection ps = def.getConfigurationSection("particles");
        if (ps != null) {
            // The top-level particle fields are set whenever the particles section exists, while
            // aura and proximity each also need their own subsection.
            NPCConfig.ParticleConfig pc = nc.getParticleConfig();
            pc.setEnabled(ps.getBoolean("enabled", false));
            pc.setType(ps.getString("type", "END_ROD"));
            pc.setInterval(ps.getInt("interval", 10));
            pc.setCount(ps.getInt("count", 5));
            pc.setSpeed(ps.getDouble("speed", 0.1));
            ConfigurationSection auraSec = ps.getConfigurationSection("aura");
            if (auraSec != null) {
                pc.getAura().setEnabled(auraSec.getBoolean("enabled", false));
                pc.getAura().setType(auraSec.getString("type", "END_ROD"));
                pc.getAura().setCount(auraSec.getInt("count", 2));
                pc.getAura().setDistance(auraSec.getDouble("distance", 2.0));
            }
            ConfigurationSection proxSec = ps.getConfigurationSection("proximity");
            if (proxSec != null) {
                pc.getProximity().setEnabled(proxSec.getBoolean("enabled", false));
                pc.getProximity().setType(proxSec.getString("type", "HEART"));
                pc.getProximity().setRange(proxSec.getDouble("range", 3.0));
                pc.getProximity().setInterval(proxSec.getInt("interval", 20));
            }
        }

        ConfigurationSection hs = def.getConfigurationSection("hologram");
        if (hs != null) {
            NPCConfig.HologramConfig hc = nc.getHologramConfig();
            hc.setEnabled(hs.getBoolean("enabled", false));
            // Defaults read the hologram text from the key lines, while per-NPC sections and
            // save() use text. An absent list gives an empty list, which replaces any lines
            // NPCConfig started with.
            hc.setLines(hs.getStringList("lines"));
            ConfigurationSection ha = hs.getConfigurationSection("animation");
            if (ha != null) {
                hc.getAnimation().setEnabled(ha.getBoolean("enabled", false));
                hc.getAnimation().setSpeed(ha.getDouble("speed", 1.0));
                hc.getAnimation().setType(ha.getString("type", "float"));
            }
        }

        ConfigurationSection gs = def.getConfigurationSection("glow");
        if (gs != null) {
            nc.getGlowConfig().setEnabled(gs.getBoolean("enabled", false));
            nc.getGlowConfig().setRainbow(gs.getBoolean("rainbow", false));
        }

        ConfigurationSection ns = def.getConfigurationSection("nametag");
        if (ns != null) {
            nc.getNametagConfig().setRainbow(ns.getBoolean("rainbow", false));
            nc.getNametagConfig().setSpeed(ns.getDouble("speed", 2.0));
        }

        ConfigurationSection ss = def.getConfigurationSection("sound");
        if (ss != null) {
            NPCConfig.SoundConfig sc = nc.getSoundConfig();
            sc.setEnabled(ss.getBoolean("enabled", false));
            ConfigurationSection amb = ss.getConfigurationSection("ambient");
            if (amb != null) {
                sc.getAmbient().setEnabled(amb.getBoolean("enabled", false));
                // Sound and particle type names are kept as plain strings; nothing here checks
                // them against the game's registries.
                sc.getAmbient().setType(amb.getString("type", "BLOCK_AMETHYST_BLOCK_CHIME"));
                sc.getAmbient().setVolume(amb.getDouble("volume", 0.3));
                sc.getAmbient().setPitch(amb.getDouble("pitch", 1.0));
                sc.getAmbient().setInterval(amb.getInt("interval", 100));
                sc.getAmbient().setRange(amb.getDouble("range", 5.0));
            }
            ConfigurationSection inter = ss.getConfigurationSection("interaction");
            if (inter != null) {
                // Unlike most enabled flags here, the interaction sound defaults to true when the
                // key is absent, as do the random-idle and interaction-animation flags below.
                sc.getInteraction().setEnabled(inter.getBoolean("enabled", true));
                sc.getInteraction().setType(inter.getString("type", "ENTITY_EXPERIENCE_ORB_PICKUP"));
                sc.getInteraction().setVolume(inter.getDouble("volume", 0.5));
                sc.getInteraction().setPitch(inter.getDouble("pitch", 1.0));
                sc.getInteraction().setCooldown(inter.getInt("cooldown", 20));
            }
        }

        ConfigurationSection bs = def.getConfigurationSection("behavior");
        if (bs != null) {
            NPCConfig.BehaviorConfig bc = nc.getBehaviorConfig();
            bc.setInteractionRadius(bs.getDouble("interaction-radius", 4.0));
            bc.setLookAtRange(bs.getDouble("look-at-range", 8.0));
            bc.setAnimationCooldown(bs.getInt("animation-cooldown", 100));
            bc.setRandomWaveChance(bs.getDouble("random-wave-chance", 0.001));
            bc.setRandomNodChance(bs.getDouble("random-nod-chance", 0.002));
            bc.setRandomJumpChance(bs.getDouble("random-jump-chance", 0.0005));
            bc.setRandomClapChance(bs.getDouble("random-clap-chance", 0.001));
            bc.setRandomFacepalmChance(bs.getDouble("random-facepalm-chance", 0.0005));
            bc.setRandomCelebrateChance(bs.getDouble("random-celebrate-chance", 0.001));
            bc.setRandomPointChance(bs.getDouble("random-point-chance", 0.001));
            bc.setRandomSaluteChance(bs.getDouble("random-salute-chance", 0.0005));
            bc.setRandomWave2Chance(bs.getDouble("random-wave2-chance", 0.001));
            bc.setRandomThinkChance(bs.getDouble("random-think-chance", 0.0005));
            bc.setRandomLaughChance(bs.getDouble("random-laugh-chance", 0.001));
            bc.setRandomMicroInterval(bs.getInt("random-micro-interval", 60));
        }
        ConfigurationSection ri = def.getConfigurationSection("random-idle");
        if (ri != null) {
            nc.getRandomIdleConfig().setEnabled(ri.getBoolean("enabled", true));
            nc.getRandomIdleConfig().setInterval(ri.getInt("interval", 200));
            nc.getRandomIdleConfig().setAnimations(ri.getStringList("animations"));
        }
        ConfigurationSection lp = def.getConfigurationSection("loop-animations");
        if (lp != null) {
            nc.getLoopAnimationConfig().setEnabled(lp.getBoolean("enabled", false));
            // An absent queue key gives an empty list that replaces the starting queue, not one
            // that leaves it alone.
            nc.getLoopAnimationConfig().setAnimationQueue(lp.getStringList("queue"));
            nc.getLoopAnimationConfig().setShuffle(lp.getBoolean("shuffle", false));
            nc.getLoopAnimationConfig().setDelay(lp.getInt("delay", 40));
        }
        // This reads the plural key interaction-animations and sets only the enabled flag. The
        // per-NPC pass reads the singular interaction-animation with type and cooldown, and save()
        // writes the singular form.
        ConfigurationSection ia = def.getConfigurationSection("interaction-animations");
        if (ia != null) {
            nc.getInteractionAnimationConfig().setEnabled(ia.getBoolean("enabled", true));
        }
    }

    /**
     * Rebuilds the map from the npc section. Each id gets the defaults first, then its own
     * subsections. A subsection that is present resets all of its fields, falling back to the
     * literal rather than the defaults value for any key it leaves out. Example: defaults set
     * particles.count to 10 and an NPC's particles section holds only enabled: true, so that NPC
     * ends with count 5.
     */
    private void loadNPCConfigs() {
        // Clearing first drops ids that have vanished from the file; with no npc section at all,
        // the map stays empty.
        npcConfigs.clear();
        ConfigurationSection npcSection = config.getConfigurationSection("npc");
        if (npcSection != null) {
        // getKeys(false) returns only the direct children, so each key is one NPC id.
        for (String npcId : npcSection.getKeys(false)) {
            NPCConfig nc = new NPCConfig(npcId);
            // Defaults must be applied before the per-NPC reads below, because those reads
            // overwrite whatever they find.
            loadDefaults(nc);

            // Animations (überschreiben defaults)
            // Ids are joined into dotted paths, and Bukkit treats '.' as its path separator. An id
            // containing a dot would therefore resolve to a nested path instead of its own
            // section.
            ConfigurationSection animSec = npcSection.getConfigurationSection(npcId + ".animations");
            if (animSec != null) {
                // Animation flags override one key at a time: a type the NPC lists wins, and any
                // type it does not list keeps what the defaults or the constructor gave it.
                for (String key : animSec.getKeys(false)) {
                    AnimationType type = AnimationType.fromConfigKey(key);
                    if (type != null) {
                        nc.setAnimation(type, animSec.getBoolean(key, false));
                    }
                }
            }

            // Particles
            ConfigurationSection ps = npcSection.getConfigurationSection(npcId + ".particles");
            if (ps != null) {
                NPCConfig.ParticleConfig pc = nc.getParticleConfig();
                // Every field below is reset, so a key left out here falls back to its literal,
                // not to the defaults value.
                pc.setEnabled(ps.getBoolean("enabled", false));
                pc.setType(ps.getString("type", "END_ROD"));
                pc.setInterval(ps.getInt("interval", 10));
                pc.setCount(ps.getInt("count", 5));
                pc.setSpeed(ps.getDouble("speed", 0.1));
                ConfigurationSection auraSec = ps.getConfigurationSection("aura");
                if (auraSec != null) {
                    pc.getAura().setEnabled(auraSec.getBoolean("enabled", false));
                    pc.getAura().setType(auraSec.getString("type", "END_ROD"));
                    pc.getAura().setCount(auraSec.getInt("count", 2));
                    pc.getAura().setDistance(auraSec.getDouble("distance", 2.0));
                }
                ConfigurationSection proxSec = ps.getConfigurationSection("proximity");
                if (proxSec != null) {
                    pc.getProximity().setEnabled(proxSec.getBoolean("enabled", false));
                    pc.getProximity().setType(proxSec.getString("type", "HEART"));
                    pc.getProximity().setRange(proxSec.getDouble("range", 3.0));
                    pc.getProximity().setInterval(proxSec.getInt("interval", 20));
                }
            }

            // Hologram
            ConfigurationSection hs = npcSection.getConfigurationSection(npcId + ".hologram");
            if (hs != null) {
                NPCConfig.HologramConfig hc = nc.getHologramConfig();
                hc.setEnabled(hs.getBoolean("enabled", false));
                // Per-NPC lines come from the text key, the same key save() writes.
                hc.setLines(hs.getStringList("text"));
                ConfigurationSection ha = hs.getConfigurationSection("animation");
                if (ha != null) {
                    hc.getAnimation().setEnabled(ha.getBoolean("enabled", false));
                    hc.getAnimation().setSpeed(ha.getDouble("speed", 1.0));
                    hc.getAnimation().setType(ha.getString("type", "float"));
                }
            }

            // Glow
            ConfigurationSection gs = npcSection.getConfigurationSection(npcId + ".glow");
            if (gs != null) {
                nc.getGlowConfig().setEnabled(gs.getBoolean("enabled", false));
                nc.getGlowConfig().setRainbow(gs.getBoolean("rainbow", false));
            }

            // Nametag
            ConfigurationSection ns = npcSection.getConfigurationSection(npcId + ".nametag");
            if (ns != null) {
                nc.getNametagConfig().setRainbow(ns.getBoolean("rainbow", false));
                nc.getNametagConfig().setSpeed(ns.getDouble("speed", 2.0));
            }

            // Sound
            ConfigurationSection ss = npcSection.getConfigurationSection(npcId + ".sound");
            if (ss != null) {
                NPCConfig.SoundConfig sc = nc.getSoundConfig();
                sc.setEnabled(ss.getBoolean("enabled", false));
                ConfigurationSection amb = ss.getConfigurationSection("ambient");
                if (amb != null) {
                    sc.getAmbient().setEnabled(amb.getBoolean("enabled", false));
                    sc.getAmbient().setType(amb.getString("type", "BLOCK_AMETHYST_BLOCK_CHIME"));
                    sc.getAmbient().setVolume(amb.getDouble("volume", 0.3));
                    sc.getAmbient().setPitch(amb.getDouble("pitch", 1.0));
                    sc.getAmbient().setInterval(amb.getInt("interval", 100));
                    sc.getAmbient().setRange(amb.getDouble("range", 5.0));
                }
                ConfigurationSection inter = ss.getConfigurationSection("interaction");
                if (inter != null) {
                    sc.getInteraction().setEnabled(inter.getBoolean("enabled", true));
                    sc.getInteraction().setType(inter.getString("type", "ENTITY_EXPERIENCE_ORB_PICKUP"));
                    sc.getInteraction().setVolume(inter.getDouble("volume", 0.5));
                    sc.getInteraction().setPitch(inter.getDouble("pitch", 1.0));
                    sc.getInteraction().setCooldown(inter.getInt("cooldown", 20));
                }
            }

            // Behavior
            ConfigurationSection bs = npcSection.getConfigurationSection(npcId + ".behavior");
            if (bs != null) {
                NPCConfig.BehaviorConfig bc = nc.getBehaviorConfig();
                bc.setInteractionRadius(bs.getDouble("interaction-radius", 4.0));
                bc.setLookAtRange(bs.getDouble("look-at-range", 8.0));
                bc.setAnimationCooldown(bs.getInt("animation-cooldown", 100));
                bc.setRandomWaveChance(bs.getDouble("random-wave-chance", 0.001));
                bc.setRandomNodChance(bs.getDouble("random-nod-chance", 0.002));
                bc.setRandomJumpChance(bs.getDouble("random-jump-chance", 0.0005));
                bc.setRandomClapChance(bs.getDouble("random-clap-chance", 0.001));
                bc.setRandomFacepalmChance(bs.getDouble("random-facepalm-chance", 0.0005));
                bc.setRandomCelebrateChance(bs.getDouble("random-celebrate-chance", 0.001));
                bc.setRandomPointChance(bs.getDouble("random-point-chance", 0.001));
                bc.setRandomSaluteChance(bs.getDouble("random-salute-chance", 0.0005));
                bc.setRandomWave2Chance(bs.getDouble("random-wave2-chance", 0.001));
                bc.setRandomThinkChance(bs.getDouble("random-think-chance", 0.0005));
                bc.setRandomLaughChance(bs.getDouble("random-laugh-chance", 0.001));
                bc.setRandomMicroInterval(bs.getInt("random-micro-interval", 60));
            }

            // Random-Idle
            ConfigurationSection ri = npcSection.getConfigurationSection(npcId + ".random-idle");
            if (ri != null) {
                nc.getRandomIdleConfig().setEnabled(ri.getBoolean("enabled", true));
                nc.getRandomIdleConfig().setInterval(ri.getInt("interval", 200));
                nc.getRandomIdleConfig().setAnimations(ri.getStringList("animations"));
            }

            // Loop-Animations
            ConfigurationSection lp = npcSection.getConfigurationSection(npcId + ".loop-animations");
            if (lp != null) {
                nc.getLoopAnimationConfig().setEnabled(lp.getBoolean("enabled", false));
                nc.getLoopAnimationConfig().setAnimationQueue(lp.getStringList("queue"));
                nc.getLoopAnimationConfig().setShuffle(lp.getBoolean("shuffle", false));
                nc.getLoopAnimationConfig().setDelay(lp.getInt("delay", 40));
            }

            // Interaction-Animation
            ConfigurationSection ia = npcSection.getConfigurationSection(npcId + ".interaction-animation");
            // With the section present but empty, the NPC gets enabled true, type wave and
            // cooldown 40.
            if (ia != null) {
                nc.getInteractionAnimationConfig().setEnabled(ia.getBoolean("enabled", true));
                nc.getInteractionAnimationConfig().setType(ia.getString("type", "wave"));
                nc.getInteractionAnimationConfig().setCooldown(ia.getInt("cooldown", 40));
            }

            // Player-Join-Animation
            ConfigurationSection pj = npcSection.getConfigurationSection(npcId + ".player-join-animation");
            // The defaults section has no player-join-animation or animation-cooldown part, so
            // without these subsections an NPC keeps NPCConfig's initial values for them.
            if (pj != null) {
                nc.getPlayerJoinAnimationConfig().setEnabled(pj.getBoolean("enabled", false));
                nc.getPlayerJoinAnimationConfig().setType(pj.getString("type", "wave"));
                nc.getPlayerJoinAnimationConfig().setRange(pj.getDouble("range", 8.0));
            }

            // Animation Cooldown
            ConfigurationSection ac = npcSection.getConfigurationSection(npcId + ".animation-cooldown");
            if (ac != null) {
                nc.getAnimationCooldownConfig().setEnabled(ac.getBoolean("enabled", true));
                nc.getAnimationCooldownConfig().setGlobalCooldown(ac.getInt("global", 60));
                ConfigurationSection perAnim = ac.getConfigurationSection("per-animation");
                // The whole per-animation map is replaced, not merged. Keys stay raw strings that
                // are not checked against AnimationType, and a value that is not a number becomes
                // 100. Without this subsection the existing map is left as it is.
                if (perAnim != null) {
                    Map<String, Integer> perMap = new HashMap<>();
                    for (String key : perAnim.getKeys(false)) {
                        perMap.put(key, perAnim.getInt(key, 100));
                    }
                    nc.getAnimationCooldownConfig().setPerAnimation(perMap);
                }
            }

            // The entry is stored only after it is fully built, so a reader never sees an NPC that
            // has its defaults but not yet its overrides.
            npcConfigs.put(npcId, nc);
        }
        }
    }

    /**
     * Writes every NPCConfig in the map back under npc and saves the file. createSection replaces
     * the previous npc section, so ids removed with removeNPCConfig disappear from disk. Every
     * field is written, including those that only came from the defaults, so after a save each NPC
     * carries its own copy of them and later edits to defaults no longer reach it. language and
     * update-interval stay as they were loaded.
     */
    public void save() {
        ConfigurationSection npcSection = config.createSection("npc");

        // Iteration over the ConcurrentHashMap is weakly consistent, so an NPC added during a save
        // may or may not be written.
        for (Map.Entry<String, NPCConfig> entry : npcConfigs.entrySet()) {
            String id = entry.getKey();
            NPCConfig nc = entry.getValue();

            // Animations
            for (AnimationType type : AnimationType.values()) {
                // Every AnimationType is written, enabled or not, so a reload sets each flag
                // explicitly instead of falling back to the defaults.
                npcSection.set(id + ".animations." + type.getConfigKey(), nc.isAnimationEnabled(type));
            }

            // Particles
            NPCConfig.ParticleConfig pc = nc.getParticleConfig();
            npcSection.set(id + ".particles.enabled", pc.isEnabled());
            npcSection.set(id + ".particles.type", pc.getType());
            npcSection.set(id + ".particles.interval", pc.getInterval());
            npcSection.set(id + ".particles.count", pc.getCount());
            npcSection.set(id + ".particles.speed", pc.getSpeed());
            npcSection.set(id + ".particles.aura.enabled", pc.getAura().isEnabled());
            npcSection.set(id + ".particles.aura.type", pc.getAura().getType());
            npcSection.set(id + ".particles.aura.count", pc.getAura().getCount());
            npcSection.set(id + ".particles.aura.distance", pc.getAura().getDistance());
            npcSection.set(id + ".particles.proximity.enabled", pc.getProximity().isEnabled());
            npcSection.set(id + ".particles.proximity.type", pc.getProximity().getType());
            npcSection.set(id + ".particles.proximity.range", pc.getProximity().getRange());
            npcSection.set(id + ".particles.proximity.interval", pc.getProximity().getInterval());

            // Hologram
            NPCConfig.HologramConfig hc = nc.getHologramConfig();
            npcSection.set(id + ".hologram.enabled", hc.isEnabled());
            // Stored under text, the key the per-NPC loader reads.
            npcSection.set(id + ".hologram.text", hc.getLines());
            npcSection.set(id + ".hologram.animation.enabled", hc.getAnimation().isEnabled());
            npcSection.set(id + ".hologram.animation.speed", hc.getAnimation().getSpeed());
            npcSection.set(id + ".hologram.animation.type", hc.getAnimation().getType());

            // Glow
            npcSection.set(id + ".glow.enabled", nc.getGlowConfig().isEnabled());
            npcSection.set(id + ".glow.rainbow", nc.getGlowConfig().isRainbow());

            // Nametag
            npcSection.set(id + ".nametag.rainbow", nc.getNametagConfig().isRainbow());
            npcSection.set(id + ".nametag.speed", nc.getNametagConfig().getSpeed());

            // Sound
            NPCConfig.SoundConfig sc = nc.getSoundConfig();
            npcSection.set(id + ".sound.enabled", sc.isEnabled());
            npcSection.set(id + ".sound.ambient.enabled", sc.getAmbient().isEnabled());
            npcSection.set(id + ".sound.ambient.type", sc.getAmbient().getType());
            npcSection.set(id + ".sound.ambient.volume", sc.getAmbient().getVolume());
            npcSection.set(id + ".sound.ambient.pitch", sc.getAmbient().getPitch());
            npcSection.set(id + ".sound.ambient.interval", sc.getAmbient().getInterval());
            npcSection.set(id + ".sound.ambient.range", sc.getAmbient().getRange());
            npcSection.set(id + ".sound.interaction.enabled", sc.getInteraction().isEnabled());
            npcSection.set(id + ".sound.interaction.type", sc.getInteraction().getType());
            npcSection.set(id + ".sound.interaction.volume", sc.getInteraction().getVolume());
            npcSection.set(id + ".sound.interaction.pitch", sc.getInteraction().getPitch());
            npcSection.set(id + ".sound.interaction.cooldown", sc.getInteraction().getCooldown());

            // Behavior
            NPCConfig.BehaviorConfig bc = nc.getBehaviorConfig();
            npcSection.set(id + ".behavior.interaction-radius", bc.getInteractionRadius());
            npcSection.set(id + ".behavior.look-at-range", bc.getLookAtRange());
            npcSection.set(id + ".behavior.animation-cooldown", bc.getAnimationCooldown());
            npcSection.set(id + ".behavior.random-wave-chance", bc.getRandomWaveChance());
            npcSection.set(id + ".behavior.random-nod-chance", bc.getRandomNodChance());
            npcSection.set(id + ".behavior.random-jump-chance", bc.getRandomJumpChance());
            npcSection.set(id + ".behavior.random-clap-chance", bc.getRandomClapChance());
            npcSection.set(id + ".behavior.random-facepalm-chance", bc.getRandomFacepalmChance());
            npcSection.set(id + ".behavior.random-celebrate-chance", bc.getRandomCelebrateChance());
            npcSection.set(id + ".behavior.random-point-chance", bc.getRandomPointChance());
            npcSection.set(id + ".behavior.random-salute-chance", bc.getRandomSaluteChance());
            npcSection.set(id + ".behavior.random-wave2-chance", bc.getRandomWave2Chance());
            npcSection.set(id + ".behavior.random-think-chance", bc.getRandomThinkChance());
            npcSection.set(id + ".behavior.random-laugh-chance", bc.getRandomLaughChance());
            npcSection.set(id + ".behavior.random-micro-interval", bc.getRandomMicroInterval());

            // Random-Idle
            NPCConfig.RandomIdleConfig ric = nc.getRandomIdleConfig();
            npcSection.set(id + ".random-idle.enabled", ric.isEnabled());
            npcSection.set(id + ".random-idle.interval", ric.getInterval());
            npcSection.set(id + ".random-idle.animations", ric.getAnimations());

            // Loop-Animations
            NPCConfig.LoopAnimationConfig lac = nc.getLoopAnimationConfig();
            npcSection.set(id + ".loop-animations.enabled", lac.isEnabled());
            npcSection.set(id + ".loop-animations.queue", lac.getAnimationQueue());
            npcSection.set(id + ".loop-animations.shuffle", lac.isShuffle());
            npcSection.set(id + ".loop-animations.delay", lac.getDelay());

            // Interaction-Animation
            NPCConfig.InteractionAnimationConfig iac = nc.getInteractionAnimationConfig();
            // Written under the singular interaction-animation, which matches the per-NPC loader
            // rather than the plural key the defaults use.
            npcSection.set(id + ".interaction-animation.enabled", iac.isEnabled());
            npcSection.set(id + ".interaction-animation.type", iac.getType());
            npcSection.set(id + ".interaction-animation.cooldown", iac.getCooldown());

            // Player-Join-Animation
            NPCConfig.PlayerJoinAnimationConfig pjac = nc.getPlayerJoinAnimationConfig();
            npcSection.set(id + ".player-join-animation.enabled", pjac.isEnabled());
            npcSection.set(id + ".player-join-animation.type", pjac.getType());
            npcSection.set(id + ".player-join-animation.range", pjac.getRange());

            // Animation Cooldown
            NPCConfig.AnimationCooldownConfig acc = nc.getAnimationCooldownConfig();
            npcSection.set(id + ".animation-cooldown.enabled", acc.isEnabled());
            npcSection.set(id + ".animation-cooldown.global", acc.getGlobalCooldown());
            // The section is created even when the map is empty. A reload then finds an empty
            // section and installs an empty map instead of keeping NPCConfig's initial one.
            ConfigurationSection perAnimSec = npcSection.createSection(id + ".animation-cooldown.per-animation");
            for (Map.Entry<String, Integer> pa : acc.getPerAnimation().entrySet()) {
                perAnimSec.set(pa.getKey(), pa.getValue());
            }
        }

        // A failure is logged and not rethrown. The map and config keep their new values, so a
        // later save can write them again.
        try {
            plugin.saveConfig();
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save config: " + e.getMessage());
        }
    }

    /**
     * Returns the stored config for npcId, or builds one from the defaults alone and stores it.
     * computeIfAbsent runs the builder at most once per missing id even under concurrent calls, so
     * concurrent callers get the same instance. A new entry ignores any per-NPC section in the
     * file and reaches disk only when save() runs.
     */
    public NPCConfig getOrCreateNPCConfig(String npcId) {
        return npcConfigs.computeIfAbsent(npcId, id -> {
            NPCConfig nc = new NPCConfig(id);
            loadDefaults(nc);
            return nc;
        });
    }

    /**
     * Returns null for an unknown id; unlike getOrCreateNPCConfig, it never adds an entry.
     */
    public NPCConfig getNPCConfig(String npcId) {
        return npcConfigs.get(npcId);
    }

    /**
     * Removes only the in-memory entry. The NPC stays in the file until save() rewrites the npc
     * section.
     */
    public void removeNPCConfig(String npcId) {
        npcConfigs.remove(npcId);
    }

    public boolean hasNPCConfig(String npcId) {
        return npcConfigs.containsKey(npcId);
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Holds the value read by the last load(); edits to the file take effect only after load()
     * runs again.
     */
    public int getUpdateInterval() {
        return updateInterval;
    }

    /**
     * A read-only view over the live map: later additions and removals show through it, and the
     * NPCConfig values stay mutable.
     */
    public Map<String, NPCConfig> getAllNPCConfigs() {
        return Collections.unmodifiableMap(npcConfigs);
    }

    /**
     * Copies each direct child of groups into an insertion-ordered map from name to string list
     * and passes it to the group manager. With no groups section the manager is not called, so its
     * current state is kept. A child that is not a list arrives as an empty list.
     */
    public void loadGroups(GroupManager groupManager) {
        ConfigurationSection gs = config.getConfigurationSection("groups");
        if (gs == null) return;

        Map<String, List<String>> data = new LinkedHashMap<>();
        for (String key : gs.getKeys(false)) {
            data.put(key, gs.getStringList(key));
        }
        groupManager.loadFromConfig(data);
    }

    /**
     * Replaces the groups section with the manager's current data and writes the whole file.
     * saveConfig writes all of config, so NPC changes held only in the map are left out; those
     * reach disk through save().
     */
    public void saveGroups(GroupManager groupManager) {
        Map<String, List<String>> data = groupManager.saveToConfig();
        // Setting the path to null first removes the old section, so groups the manager no longer
        // returns are dropped from the file.
        config.set("groups", null);
        ConfigurationSection gs = config.createSection("groups");
        for (Map.Entry<String, List<String>> entry : data.entrySet()) {
            gs.set(entry.getKey(), entry.getValue());
        }
        try {
            plugin.saveConfig();
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save groups: " + e.getMessage());
        }
    }
}

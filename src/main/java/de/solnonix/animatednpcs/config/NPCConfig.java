/*
 * Holds one NPC's settings in memory: an on/off flag for each AnimationType constant, plus eleven
 * nested option groups for particles, holograms, glow, nametag, sound, behaviour, random idles,
 * looped animations, interaction and player-join animations, and cooldowns. The constructor fills
 * every group with its field defaults, so a new config is complete before anything is loaded into
 * it. Callers read or change values through getters and setters. The getters hand out the live
 * nested objects and collections, so changes made through them show up in this config without a
 * setter call.
 */
package de.solnonix.animatednpcs.config;

import de.solnonix.animatednpcs.animation.AnimationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NPCConfig {

	/**
	 * Final and set only by the constructor, so an instance stays tied to one id; the code does
	 * not check it for null.
	 */
	private final String npcId;
	/**
	 * The map object is final and never replaced; only its entries change, through setAnimation.
	 */
	private final Map<AnimationType, Boolean> animations;

	/**
	 * The nested groups are not final, so a setter can swap a whole group at once, for example
	 * after parsing a section.
	 */
	private ParticleConfig particleConfig;
	private HologramConfig hologramConfig;
	private GlowConfig glowConfig;
	private NametagConfig nametagConfig;
	private SoundConfig soundConfig;
	private BehaviorConfig behaviorConfig;
	private RandomIdleConfig randomIdleConfig;
	private LoopAnimationConfig loopAnimationConfig;
	private InteractionAnimationConfig interactionAnimationConfig;
	private PlayerJoinAnimationConfig playerJoinAnimationConfig;
	private AnimationCooldownConfig animationCooldownConfig;

	/**
	 * Every group is built here with its own field defaults, so no getter returns null unless a
	 * setter was later given null.
	 */
	public NPCConfig(String npcId) {
		this.npcId = npcId;
		this.animations = new HashMap<>();
		// Gives the map one false entry per AnimationType constant, so getAnimations lists every
		// type, not just the ones that were set.
		for (AnimationType type : AnimationType.values()) {
			animations.put(type, false);
		}
		this.particleConfig = new ParticleConfig();
		this.hologramConfig = new HologramConfig();
		this.glowConfig = new GlowConfig();
		this.nametagConfig = new NametagConfig();
		this.soundConfig = new SoundConfig();
		this.behaviorConfig = new BehaviorConfig();
		this.randomIdleConfig = new RandomIdleConfig();
		this.loopAnimationConfig = new LoopAnimationConfig();
		this.interactionAnimationConfig = new InteractionAnimationConfig();
		this.playerJoinAnimationConfig = new PlayerJoinAnimationConfig();
		this.animationCooldownConfig = new AnimationCooldownConfig();
	}

	public String getNpcId() { return npcId; }

	/**
	 * Reads the flag for the type; a key absent from the map, such as null, gives false rather
	 * than throwing.
	 */
	public boolean isAnimationEnabled(AnimationType type) {
		return animations.getOrDefault(type, false);
	}

	/**
	 * Overwrites any earlier flag for the type; HashMap also accepts a null key here, which then
	 * shows up in getAnimations.
	 */
	public void setAnimation(AnimationType type, boolean enabled) {
		animations.put(type, enabled);
	}

	/**
	 * Returns a read-only view, not a copy: later setAnimation calls show through it, and writing
	 * to it throws UnsupportedOperationException.
	 */
	public Map<AnimationType, Boolean> getAnimations() {
		return Collections.unmodifiableMap(animations);
	}

	/**
	 * Returns the live group, so changing a field on it changes this config directly.
	 */
	public ParticleConfig getParticleConfig() { return particleConfig; }
	/**
	 * Stores the argument as given, null included; the same holds for every setter in this class
	 * and its nested classes.
	 */
	public void setParticleConfig(ParticleConfig v) { this.particleConfig = v; }

	public HologramConfig getHologramConfig() { return hologramConfig; }
	public void setHologramConfig(HologramConfig v) { this.hologramConfig = v; }

	public GlowConfig getGlowConfig() { return glowConfig; }
	public void setGlowConfig(GlowConfig v) { this.glowConfig = v; }

	public NametagConfig getNametagConfig() { return nametagConfig; }
	public void setNametagConfig(NametagConfig v) { this.nametagConfig = v; }

	public SoundConfig getSoundConfig() { return soundConfig; }
	public void setSoundConfig(SoundConfig v) { this.soundConfig = v; }

	public BehaviorConfig getBehaviorConfig() { return behaviorConfig; }
	public void setBehaviorConfig(BehaviorConfig v) { this.behaviorConfig = v; }

	public RandomIdleConfig getRandomIdleConfig() { return randomIdleConfig; }
	public void setRandomIdleConfig(RandomIdleConfig v) { this.randomIdleConfig = v; }

	public LoopAnimationConfig getLoopAnimationConfig() { return loopAnimationConfig; }
	public void setLoopAnimationConfig(LoopAnimationConfig v) { this.loopAnimationConfig = v; }

	public InteractionAnimationConfig getInteractionAnimationConfig() { return interactionAnimationConfig; }
	public void setInteractionAnimationConfig(InteractionAnimationConfig v) { this.interactionAnimationConfig = v; }

	public PlayerJoinAnimationConfig getPlayerJoinAnimationConfig() { return playerJoinAnimationConfig; }
	public void setPlayerJoinAnimationConfig(PlayerJoinAnimationConfig v) { this.playerJoinAnimationConfig = v; }

	public AnimationCooldownConfig getAnimationCooldownConfig() { return animationCooldownConfig; }
	public void setAnimationCooldownConfig(AnimationCooldownConfig v) { this.animationCooldownConfig = v; }

	/**
	 * General particle settings for the NPC, with two sub-groups (aura and proximity) that carry
	 * their own enabled flags.
	 */
	public static class ParticleConfig {
		private boolean enabled = false;
		private String type = "END_ROD";
		private int interval = 10;
		private int count = 5;
		private double speed = 0.1;
		/**
		 * Each instance builds its own aura and proximity objects, so configs never share them
		 * unless a setter assigns the same one to both.
		 */
		private AuraConfig aura = new AuraConfig();
		private ProximityConfig proximity = new ProximityConfig();

		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean v) { this.enabled = v; }
		public String getType() { return type; }
		public void setType(String v) { this.type = v; }
		public int getInterval() { return interval; }
		public void setInterval(int v) { this.interval = v; }
		public int getCount() { return count; }
		public void setCount(int v) { this.count = v; }
		public double getSpeed() { return speed; }
		public void setSpeed(double v) { this.speed = v; }
		public AuraConfig getAura() { return aura; }
		public void setAura(AuraConfig v) { this.aura = v; }
		public ProximityConfig getProximity() { return proximity; }
		public void setProximity(ProximityConfig v) { this.proximity = v; }

		/**
		 * Aura settings are separate from the outer particle fields: both default to "END_ROD",
		 * but the count here is 2 against 5 outside, and each type can be changed alone.
		 */
		public static class AuraConfig {
			private boolean enabled = false;
			private String type = "END_ROD";
			private int count = 2;
			private double distance = 2.0;

			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean v) { this.enabled = v; }
			public String getType() { return type; }
			public void setType(String v) { this.type = v; }
			public int getCount() { return count; }
			public void setCount(int v) { this.count = v; }
			public double getDistance() { return distance; }
			public void setDistance(double v) { this.distance = v; }
		}

		/**
		 * Proximity particles carry their own range (3.0) and interval (20), apart from the outer
		 * interval of 10.
		 */
		public static class ProximityConfig {
			private boolean enabled = false;
			private String type = "HEART";
			private double range = 3.0;
			private int interval = 20;

			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean v) { this.enabled = v; }
			public String getType() { return type; }
			public void setType(String v) { this.type = v; }
			public double getRange() { return range; }
			public void setRange(double v) { this.range = v; }
			public int getInterval() { return interval; }
			public void setInterval(int v) { this.interval = v; }
		}
	}

	/**
	 * Hologram text and its motion settings; the line list starts empty.
	 */
	public static class HologramConfig {
		private boolean enabled = false;
		private List<String> lines = new ArrayList<>();
		private AnimationConfig animation = new AnimationConfig();

		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean v) { this.enabled = v; }
		/**
		 * Returns the stored list itself, so adding lines through it changes this config; setLines
		 * keeps the caller's list rather than copying it.
		 */
		public List<String> getLines() { return lines; }
		public void setLines(List<String> v) { this.lines = v; }
		public AnimationConfig getAnimation() { return animation; }
		public void setAnimation(AnimationConfig v) { this.animation = v; }

		/**
		 * Motion settings for the hologram; the type is held as a lowercase free-form string,
		 * "float" by default, and is not checked here.
		 */
		public static class AnimationConfig {
			private boolean enabled = false;
			private double speed = 1.0;
			private String type = "float";

			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean v) { this.enabled = v; }
			public double getSpeed() { return speed; }
			public void setSpeed(double v) { this.speed = v; }
			public String getType() { return type; }
			public void setType(String v) { this.type = v; }
		}
	}

	/**
	 * Two separate flags; this class does not tie rainbow to enabled.
	 */
	public static class GlowConfig {
		private boolean enabled = false;
		private boolean rainbow = false;

		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean v) { this.enabled = v; }
		public boolean isRainbow() { return rainbow; }
		public void setRainbow(boolean v) { this.rainbow = v; }
	}

	/**
	 * Has no enabled flag, so rainbow is the only on/off switch here; speed defaults to 2.0.
	 */
	public static class NametagConfig {
		private boolean rainbow = false;
		private double speed = 2.0;

		public boolean isRainbow() { return rainbow; }
		public void setRainbow(boolean v) { this.rainbow = v; }
		public double getSpeed() { return speed; }
		public void setSpeed(double v) { this.speed = v; }
	}

	/**
	 * The top-level enabled flag defaults to false, while the ambient and interaction groups below
	 * keep their own flags.
	 */
	public static class SoundConfig {
		private boolean enabled = false;
		private AmbientConfig ambient = new AmbientConfig();
		private InteractionConfig interaction = new InteractionConfig();

		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean v) { this.enabled = v; }
		public AmbientConfig getAmbient() { return ambient; }
		public void setAmbient(AmbientConfig v) { this.ambient = v; }
		public InteractionConfig getInteraction() { return interaction; }
		public void setInteraction(InteractionConfig v) { this.interaction = v; }

		public static class AmbientConfig {
			private boolean enabled = false;
			/**
			 * Sound names are stored as plain strings and are not checked against any sound list
			 * in this class.
			 */
			private String type = "BLOCK_AMETHYST_BLOCK_CHIME";
			private double volume = 0.3;
			private double pitch = 1.0;
			private int interval = 100;
			private double range = 5.0;

			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean v) { this.enabled = v; }
			public String getType() { return type; }
			public void setType(String v) { this.type = v; }
			public double getVolume() { return volume; }
			public void setVolume(double v) { this.volume = v; }
			public double getPitch() { return pitch; }
			public void setPitch(double v) { this.pitch = v; }
			public int getInterval() { return interval; }
			public void setInterval(int v) { this.interval = v; }
			public double getRange() { return range; }
			public void setRange(double v) { this.range = v; }
		}

		public static class InteractionConfig {
			/**
			 * Defaults to true even though the outer SoundConfig starts disabled, so the two flags
			 * can disagree.
			 */
			private boolean enabled = true;
			private String type = "ENTITY_EXPERIENCE_ORB_PICKUP";
			private double volume = 0.5;
			private double pitch = 1.0;
			/**
			 * This cooldown of 20 belongs to the interaction sound only; the interaction animation
			 * and the cooldown group keep their own values.
			 */
			private int cooldown = 20;

			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean v) { this.enabled = v; }
			public String getType() { return type; }
			public void setType(String v) { this.type = v; }
			public double getVolume() { return volume; }
			public void setVolume(double v) { this.volume = v; }
			public double getPitch() { return pitch; }
			public void setPitch(double v) { this.pitch = v; }
			public int getCooldown() { return cooldown; }
			public void setCooldown(int v) { this.cooldown = v; }
		}
	}

	/**
	 * Ranges, a cooldown, eleven per-animation chance values and one interval, all plain fields
	 * with no range checks on the setters.
	 */
	public static class BehaviorConfig {
		private double interactionRadius = 4.0;
		private double lookAtRange = 8.0;
		/**
		 * This default of 100 is a separate field from AnimationCooldownConfig.globalCooldown,
		 * which defaults to 60; the two are not linked here.
		 */
		private int animationCooldown = 100;
		/**
		 * The eleven chance defaults add up to 0.01: six at 0.001 give 0.006, four at 0.0005 give
		 * 0.002, and nod at 0.002 brings the total to 0.01.
		 */
		private double randomWaveChance = 0.001;
		private double randomNodChance = 0.002;
		private double randomJumpChance = 0.0005;
		private double randomClapChance = 0.001;
		private double randomFacepalmChance = 0.0005;
		private double randomCelebrateChance = 0.001;
		private double randomPointChance = 0.001;
		private double randomSaluteChance = 0.0005;
		private double randomWave2Chance = 0.001;
		private double randomThinkChance = 0.0005;
		private double randomLaughChance = 0.001;
		/**
		 * An integer interval kept apart from the chance values above; its default is 60.
		 */
		private int randomMicroInterval = 60;

		public double getInteractionRadius() { return interactionRadius; }
		public void setInteractionRadius(double v) { this.interactionRadius = v; }
		public double getLookAtRange() { return lookAtRange; }
		public void setLookAtRange(double v) { this.lookAtRange = v; }
		public int getAnimationCooldown() { return animationCooldown; }
		public void setAnimationCooldown(int v) { this.animationCooldown = v; }
		public double getRandomWaveChance() { return randomWaveChance; }
		public void setRandomWaveChance(double v) { this.randomWaveChance = v; }
		public double getRandomNodChance() { return randomNodChance; }
		public void setRandomNodChance(double v) { this.randomNodChance = v; }
		public double getRandomJumpChance() { return randomJumpChance; }
		public void setRandomJumpChance(double v) { this.randomJumpChance = v; }
		public double getRandomClapChance() { return randomClapChance; }
		public void setRandomClapChance(double v) { this.randomClapChance = v; }
		public double getRandomFacepalmChance() { return randomFacepalmChance; }
		public void setRandomFacepalmChance(double v) { this.randomFacepalmChance = v; }
		public double getRandomCelebrateChance() { return randomCelebrateChance; }
		public void setRandomCelebrateChance(double v) { this.randomCelebrateChance = v; }
		public double getRandomPointChance() { return randomPointChance; }
		public void setRandomPointChance(double v) { this.randomPointChance = v; }
		public double getRandomSaluteChance() { return randomSaluteChance; }
		public void setRandomSaluteChance(double v) { this.randomSaluteChance = v; }
		public double getRandomWave2Chance() { return randomWave2Chance; }
		public void setRandomWave2Chance(double v) { this.randomWave2Chance = v; }
		public double getRandomThinkChance() { return randomThinkChance; }
		public void setRandomThinkChance(double v) { this.randomThinkChance = v; }
		public double getRandomLaughChance() { return randomLaughChance; }
		public void setRandomLaughChance(double v) { this.randomLaughChance = v; }
		public int getRandomMicroInterval() { return randomMicroInterval; }
		public void setRandomMicroInterval(int v) { this.randomMicroInterval = v; }
	}

	/**
	 * Enabled by default but with an empty animation list, so it starts switched on with no names
	 * in it.
	 */
	public static class RandomIdleConfig {
		private boolean enabled = true;
		private int interval = 200;
		/**
		 * Animation names are kept as strings, not AnimationType values, so they are not checked
		 * against the enum here.
		 */
		private List<String> animations = new ArrayList<>();

		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean v) { this.enabled = v; }
		public int getInterval() { return interval; }
		public void setInterval(int v) { this.interval = v; }
		/**
		 * The getter returns the live list and the setter keeps the caller's list, so both sides
		 * see later changes.
		 */
		public List<String> getAnimations() { return animations; }
		public void setAnimations(List<String> v) { this.animations = v; }
	}

	/**
	 * A named queue plus shuffle and delay settings; it starts disabled with an empty queue and a
	 * delay of 40.
	 */
	public static class LoopAnimationConfig {
		private boolean enabled = false;
		/**
		 * Stored as a plain List of names; the order is kept as given, and this class does not
		 * shuffle it.
		 */
		private List<String> animationQueue = new ArrayList<>();
		private boolean shuffle = false;
		private int delay = 40;

		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean v) { this.enabled = v; }
		public List<String> getAnimationQueue() { return animationQueue; }
		public void setAnimationQueue(List<String> v) { this.animationQueue = v; }
		public boolean isShuffle() { return shuffle; }
		public void setShuffle(boolean v) { this.shuffle = v; }
		public int getDelay() { return delay; }
		public void setDelay(int v) { this.delay = v; }
	}

	/**
	 * Enabled by default with type "wave" and a cooldown of 40, apart from the sound cooldown of
	 * 20.
	 */
	public static class InteractionAnimationConfig {
		private boolean enabled = true;
		private String type = "wave";
		private int cooldown = 40;

		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean v) { this.enabled = v; }
		public String getType() { return type; }
		public void setType(String v) { this.type = v; }
		public int getCooldown() { return cooldown; }
		public void setCooldown(int v) { this.cooldown = v; }
	}

	/**
	 * Off by default; its range of 8.0 has the same default as BehaviorConfig.lookAtRange, but the
	 * two are separate fields.
	 */
	public static class PlayerJoinAnimationConfig {
		private boolean enabled = false;
		private String type = "wave";
		private double range = 8.0;

		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean v) { this.enabled = v; }
		public String getType() { return type; }
		public void setType(String v) { this.type = v; }
		public double getRange() { return range; }
		public void setRange(double v) { this.range = v; }
	}

	/**
	 * A global cooldown of 60 plus an optional map of per-animation values, enabled by default.
	 */
	public static class AnimationCooldownConfig {
		private boolean enabled = true;
		private int globalCooldown = 60;
		/**
		 * Keyed by animation name string and empty by default; the getter returns the live map, so
		 * entries put through it become part of this config.
		 */
		private Map<String, Integer> perAnimation = new HashMap<>();

		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean v) { this.enabled = v; }
		public int getGlobalCooldown() { return globalCooldown; }
		public void setGlobalCooldown(int v) { this.globalCooldown = v; }
		public Map<String, Integer> getPerAnimation() { return perAnimation; }
		public void setPerAnimation(Map<String, Integer> v) { this.perAnimation = v; }
	}
}

package de.solnonix.animatednpcs.integration;

import java.util.Collection;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Interface for different NPC plugin integrations (Citizens, FancyNPCs, etc.)
 * 
 * All implementations MUST provide:
 * - Movement (teleport)
 * - Rotation (look at player)
 * - Visual feedback (glowing, display name)
 * - Animation support (update mechanism)
 * 
 * Optional capabilities are indicated via default methods.
 */
public interface NPCProvider {
    
    // ===== Core Functionality (REQUIRED) =====
    
    /**
     * Gets an NPC by its display name.
     * 
     * @param name Exact display name
     * @return NPC adapter or null if not found
     */
    NpcAdapter getNpcByName(String name);
    
    /**
     * Gets an NPC by its unique ID.
     * Format: "123" for Citizens, provider-specific otherwise
     * 
     * @param id NPC ID in provider-specific format
     * @return NPC adapter or null if not found
     */
    NpcAdapter getNpcById(String id);
    
    /**
     * Gets all NPCs managed by this provider.
     * 
     * @return Collection of all NPCs (never null)
     */
    Collection<NpcAdapter> getAllNpcs();
    
    /**
     * Moves an NPC to a new location and updates it for all players.
     * 
     * This should:
     * 1. Update the NPC's internal position
     * 2. Send teleport packets to all viewers
     * 
     * @param npc NPC to move
     * @param location Target location
     */
    void moveNpc(NpcAdapter npc, Location location);
    
    /**
     * Moves an NPC with a provider-specific lightweight move.
     * 
     * Default implementation calls moveNpc().
     * FancyNPCs overrides this with moveForAll(false).
     * Citizens delegates to moveNpc().
     * 
     * @param npc NPC to move
     * @param location Target location
     */
    default void moveNpcRaw(NpcAdapter npc, Location location) {
        // Default fallback: just move normally
        // Providers can override for optimization
        moveNpc(npc, location);
    }
    
    /**
     * Updates an NPC's visual appearance for all viewers.
     * Called after metadata changes (glowing, display name, etc.)
     * 
     * @param npc NPC to update
     */
    void updateNpc(NpcAdapter npc);
    
    /**
     * Makes an NPC look at a target location, optionally for a specific player.
     * 
     * Implementation notes:
     * - Citizens ignores player parameter (affects all viewers)
     * - FancyNPCs uses player parameter (per-player NPCs)
     * 
     * @param npc NPC to rotate
     * @param player Player the rotation is shown to
     * @param location Target look direction
     */
    void lookAtPlayer(NpcAdapter npc, Player player, Location location);
    
    /**
     * Sets whether NPC has glowing outline.
     * 
     * @param npc NPC to modify
     * @param glowing true = glow, false = no glow
     */
    void setGlowing(NpcAdapter npc, boolean glowing);
    
    /**
     * Sets the NPC's glowing outline color.
     * Providers without color support may ignore this.
     * 
     * @param npc NPC to modify
     * @param color Glow color
     */
    void setGlowingColor(NpcAdapter npc, NamedTextColor color);
    
    /**
     * Sets NPC display name.
     * 
     * @param npc NPC to modify
     * @param displayName New name
     */
    void setDisplayName(NpcAdapter npc, String displayName);
    
    /**
     * Checks if an NPC is currently loaded/registered.
     * 
     * @param npcId NPC identifier
     * @return true if NPC exists in provider
     */
    boolean isNpcLoaded(String npcId);
    
    // ===== Provider Information =====
    
    /**
     * Is this provider properly initialized and ready to use?
     * 
     * @return true if provider is functional
     */
    boolean isValid();
    
    /**
     * Gets the provider's version string.
     * 
     * @return Version string, or "unknown"
     */
    default String getProviderVersion() {
        // Fallback for providers that cannot report a version.
        return "unknown";
    }
    
    /**
     * Gets the provider's name.
     * 
     * @return Provider name (e.g. "Citizens", "FancyNPCs")
     */
    default String getProviderName() {
        // Derived from the class name: CitizensHook gives "Citizens" and FancyNPCsHook gives
        // "FancyNPCs". Renaming a hook class changes the reported name, and every "Hook" in the
        // name is removed.
        return this.getClass().getSimpleName().replace("Hook", "");
    }
    
    // ===== Optional Capabilities =====
    
    /**
     * Does this provider support custom glowing colors?
     * 
     * FancyNPCs: ✅ YES (via setGlowingColor)
     * Citizens: ❌ NO (only binary glow)
     * 
     * @return true if provider can set custom glow colors
     */
    default boolean supportsGlowColor() {
        // Defaults to false, so callers should check this before relying on setGlowingColor having
        // any effect.
        return false;
    }
    
    /**
     * Does this provider support swing animation control?
     * 
     * FancyNPCs: ✅ YES when moveForAll(boolean) is available
     * 
     * @return true if provider can disable arm swing
     */
    default boolean supportsSwingControl() {
        // Defaults to false; only providers that can suppress the arm swing on move override it.
        return false;
    }
}

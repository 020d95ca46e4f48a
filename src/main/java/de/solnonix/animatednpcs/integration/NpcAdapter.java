package de.solnonix.animatednpcs.integration;

import org.bukkit.Location;

/**
 * Universal interface for NPC objects from different plugins.
 * Provides minimal common API for NPCs regardless of implementation.
 */
public interface NpcAdapter {
    
    /**
     * Gets the unique identifier of this NPC.
     * Format depends on provider:
     * - Citizens: Numeric ID (e.g. "123")
     * - Other providers: provider-specific string
     * 
     * @return Unique NPC identifier
     */
    String getId();
    
    /**
     * Gets the display name of this NPC.
     * This may include color codes or formatting depending on provider.
     * 
     * @return NPC display name
     */
    String getName();
    
    /**
     * Gets the current location of this NPC.
     * 
     * @return Current NPC location
     */
    Location getLocation();
    
    /**
     * Gets the entity ID of this NPC for packet-based operations.
     * Returns -1 if entity ID is not available.
     * 
     * @return Entity ID or -1 if not available
     */
    default int getEntityId() {
        // -1 means no entity id. Callers must check for it before any packet-based operation.
        return -1;
    }
    
    /**
     * Gets the eye height of this NPC for proper head positioning.
     * Each NPC provider should return the correct eye height for their entity type.
     * 
     * @return Eye height in blocks (1.62 for players)
     */
    default float getEyeHeight() {
        // Matches a player. Providers whose NPCs use another entity type should override it to
        // keep head positioning correct.
        return 1.62f; // Default player eye height
    }
}

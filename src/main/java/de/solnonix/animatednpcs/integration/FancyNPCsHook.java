/*
 * Adapts the FancyNPCs NpcManager to NPCProvider by wrapping each Npc in a FancyNpcAdapter. The
 * constructor captures the manager and version, then checks by reflection whether Npc has
 * moveForAll(boolean). That flag then decides, in every move and update, whether the boolean
 * overload of moveForAll or updateForAll is called instead of the no-argument one. Setters write
 * into NpcData and then call updateNpc to push the change to viewers. Most operations catch any
 * Throwable and log its message to a dedicated logger instead of passing it to the caller.
 */
package de.solnonix.animatednpcs.integration;

import de.oliver.fancynpcs.api.FancyNpcsPlugin;
import de.oliver.fancynpcs.api.Npc;
import de.oliver.fancynpcs.api.NpcData;
import de.oliver.fancynpcs.api.NpcManager;

import java.util.Collection;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class FancyNPCsHook implements NPCProvider {

    private final NpcManager npcManager;
    private final String version;
    /**
     * True when Npc declares moveForAll(boolean); the same flag also gates the updateForAll(false)
     * call in updateNpc.
     */
    private final boolean hasSwingControl;
    private final Logger log;

    public FancyNPCsHook() {
        this.log = Logger.getLogger("AnimatedNPCs-FancyNPCs");
        this.npcManager = FancyNpcsPlugin.get().getNpcManager();
        this.version = FancyNpcsPlugin.get().getPlugin().getPluginMeta().getVersion();
        
        // Check if FancyNPCs offers moveForAll(boolean) for swing control
        boolean swingSupport = false;
        try {
            // Only the presence of the method matters here, and the Method object is not kept. The
            // call sites branch on the result, so they never invoke the boolean overload when it
            // is absent.
            Npc.class.getMethod("moveForAll", boolean.class);
            swingSupport = true;
        } catch (NoSuchMethodException ignored) {
        }
        this.hasSwingControl = swingSupport;
    }

    @Override
    public boolean isValid() {
        // Checks the plugin instance again on every call, even though the manager was fixed at
        // construction.
        return FancyNpcsPlugin.get() != null && npcManager != null;
    }

    @Override
    public String getProviderVersion() {
        return version;
    }

    @Override
    public boolean supportsSwingControl() {
        return hasSwingControl;
    }

    @Override
    public boolean supportsGlowColor() {
        return true;
    }

    @Override
    public NpcAdapter getNpcByName(String name) {
        Npc npc = npcManager.getNpc(name);
        return npc != null ? new FancyNpcAdapter(npc) : null;
    }

    @Override
    public NpcAdapter getNpcById(String id) {
        Npc npc = npcManager.getNpcById(id);
        return npc != null ? new FancyNpcAdapter(npc) : null;
    }

    @Override
    public Collection<NpcAdapter> getAllNpcs() {
        // Wraps each Npc from the manager in a new adapter and returns a new list on each call.
        return npcManager.getAllNpcs().stream()
                .<NpcAdapter>map(FancyNpcAdapter::new)
                .collect(Collectors.toList());
    }

    @Override
    public void moveNpc(NpcAdapter npc, Location loc) {
        try {
            if (!(npc instanceof FancyNpcAdapter adapter)) return;

            Npc fancyNpc = adapter.getNpc();
            // The location is written into NpcData before moveForAll, so the move that call sends
            // uses the new position. A copy is stored, so the caller can reuse its own Location.
            fancyNpc.getData().setLocation(loc.clone());

            // Suppress arm swing when supported
            if (hasSwingControl) {
                fancyNpc.moveForAll(false); // Don't swing arm
            } else {
                fancyNpc.moveForAll();
            }
        } catch (Throwable t) {
            // Catches any Throwable, including linkage errors, logs only its message and swallows
            // it, so a failed move never reaches the caller.
            log.warning("Failed to move NPC: " + t.getMessage());
        }
    }

    @Override
    public void moveNpcRaw(NpcAdapter npc, Location loc) {
        try {
            // Performs the same steps as moveNpc; only the log message differs.
            if (!(npc instanceof FancyNpcAdapter adapter)) return;

            Npc fancyNpc = adapter.getNpc();

            // Set NPC data
            fancyNpc.getData().setLocation(loc.clone());

            // The boolean overload exists only where the constructor found it
            if (hasSwingControl) {
                fancyNpc.moveForAll(false); // Don't swing arm
            } else {
                fancyNpc.moveForAll();
            }
        } catch (Throwable t) {
            log.warning("Failed to move NPC (raw): " + t.getMessage());
        }
    }

    @Override
    public void updateNpc(NpcAdapter npc) {
        try {
            if (!(npc instanceof FancyNpcAdapter adapter)) return;
            
            // Use updateForAll(swingArm) if available
            if (hasSwingControl) {
                // Passing false suppresses the arm swing, which matches the moves above.
                adapter.getNpc().updateForAll(false);
            } else {
                adapter.getNpc().updateForAll();
            }
        } catch (Throwable t) {
            log.warning("Failed to update NPC: " + t.getMessage());
        }
    }

    @Override
    public void lookAtPlayer(NpcAdapter npc, Player player, Location loc) {
        try {
            if (!(npc instanceof FancyNpcAdapter adapter)) return;
            // The player is passed through, so the rotation is aimed at that viewer.
            adapter.getNpc().lookAt(player, loc);
        } catch (Throwable t) {
            log.warning("Failed to set NPC look direction: " + t.getMessage());
        }
    }

    @Override
    public void setGlowing(NpcAdapter npc, boolean glowing) {
        try {
            if (!(npc instanceof FancyNpcAdapter adapter)) return;
            
            NpcData data = adapter.getNpc().getData();
            data.setGlowing(glowing);
            
            // If enabling glow, ensure we have a color set
            if (glowing && data.getGlowingColor() == null) {
                // When glow is turned on and no colour is stored, white is used; an existing
                // colour is kept. Turning glow off leaves the stored colour unchanged.
                data.setGlowingColor(NamedTextColor.WHITE);
            }
            
            // Changes to NpcData reach viewers only through updateNpc, so each setter ends with
            // this call.
            updateNpc(npc);
        } catch (Throwable t) {
            log.warning("Failed to set glowing state: " + t.getMessage());
        }
    }

    @Override
    public void setGlowingColor(NpcAdapter npc, NamedTextColor color) {
        try {
            if (!(npc instanceof FancyNpcAdapter adapter)) return;

            // Set the glow color, defaulting to white
            NpcData data = adapter.getNpc().getData();
            // A null colour falls back to white; for example, setGlowingColor(npc, null) makes the
            // NPC glow white.
            data.setGlowingColor(color != null ? color : NamedTextColor.WHITE);

            adapter.getNpc().setDirty(false);

            // Update the NPC to apply the changes
            updateNpc(npc);
        } catch (Throwable t) {
            log.warning("Failed to set glowing color: " + t.getMessage());
        }
    }

    @Override
    public void setDisplayName(NpcAdapter npc, String displayName) {
        try {
            if (!(npc instanceof FancyNpcAdapter adapter)) return;
            // Writes the name into the data and then sends it through updateNpc; a failure at
            // either step is only logged.
            adapter.getNpc().getData().setDisplayName(displayName);
            updateNpc(npc);
        } catch (Throwable t) {
            log.warning("Failed to set display name: " + t.getMessage());
        }
    }

    @Override
    public boolean isNpcLoaded(String npcId) {
        // Uses the same lookup as getNpcById, and the result is true only when the manager knows
        // the id.
        return npcManager.getNpcById(npcId) != null;
    }

    /** Debug method that logs the NPC's entity id and the given target location */
    public void debugMoveNpc(NpcAdapter npc, Location targetLocation) {
        // Only logs; no move is sent to the NPC.
        if (!(npc instanceof FancyNpcAdapter adapter)) return;

        Npc fancyNpc = adapter.getNpc();
        int entityId = fancyNpc.getEntityId();
        // Produces output such as "[DEBUG] moveNpc entity=42 loc=1.000 64.000 -3.500 yaw=90.0
        // pitch=0.0", with three decimals for coordinates and one for the angles.
        log.info("[DEBUG] moveNpc entity=" + entityId + " loc=" +
                String.format("%.3f %.3f %.3f yaw=%.1f pitch=%.1f",
                        targetLocation.getX(), targetLocation.getY(), targetLocation.getZ(),
                        targetLocation.getYaw(), targetLocation.getPitch()));
    }
}

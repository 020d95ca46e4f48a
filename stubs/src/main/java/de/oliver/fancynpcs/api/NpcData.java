// Stand-in for the FancyNpcs API's NpcData: an NPC's stored state.
package de.oliver.fancynpcs.api;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;

public class NpcData {

    private final String id;
    private final String name;
    private String displayName;
    private Location location;
    private boolean glowing;
    private NamedTextColor glowingColor;

    public NpcData(String id, String name, Location location) {
        this.id = id;
        this.name = name;
        this.displayName = name;
        this.location = location;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public NamedTextColor getGlowingColor() { return glowingColor; }
    public void setGlowingColor(NamedTextColor glowingColor) { this.glowingColor = glowingColor; }
}

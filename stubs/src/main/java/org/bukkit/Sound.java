// Stand-in for the Paper server API's Sound: the sounds the plug-in's code and config name.
package org.bukkit;

public enum Sound {
    BLOCK_AMETHYST_BLOCK_CHIME,
    ENTITY_EXPERIENCE_ORB_PICKUP
}

// Stand-in for the Paper server API's Plugin, with only the members that are called on it.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface Plugin {

    String getName();

    PluginMeta getPluginMeta();

    boolean isEnabled();
}

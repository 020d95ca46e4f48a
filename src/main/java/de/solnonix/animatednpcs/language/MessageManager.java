package de.solnonix.animatednpcs.language;

import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.util.TextUtil;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads messages_<language>.yml for the configured language. The bundled file is saved into the
 * data folder on first load, so an admin can edit it there and reload reads the edited text. A key
 * the file lacks is shown as the key itself.
 */
public class MessageManager {

    private final AnimatedNPCsPlugin plugin;
    private FileConfiguration messages;

    public MessageManager(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        String fileName = "messages_" + plugin.getConfigManager().getLanguage() + ".yml";
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public Component getComponent(String key) {
        return TextUtil.parse(messages.getString(key, key));
    }

    public Component getPrefixedComponent(String key) {
        return getPrefixedComponent(key, Map.of());
    }

    /**
     * Each {name} in the message is replaced by the map's value for name.
     */
    public Component getPrefixedComponent(String key, Map<String, String> placeholders) {
        String text = messages.getString("prefix", "") + messages.getString(key, key);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return TextUtil.parse(text);
    }
}

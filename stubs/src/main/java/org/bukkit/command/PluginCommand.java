// Stand-in for the Paper server API's PluginCommand: a command from plugin.yml, run through the
// executor and tab completer its plug-in set.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {

    private final JavaPlugin owner;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, JavaPlugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** Runs the command as the server does; a disabled plug-in or a missing executor refuses it. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage("Cannot execute command '" + label + "': plug-in " + owner.getName() + " is disabled");
            return;
        }
        executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!owner.isEnabled() || tabCompleter == null) return List.of();
        List<String> completions = tabCompleter.onTabComplete(sender, this, alias, args);
        return completions != null ? completions : List.of();
    }
}

// Stand-in for a player on the Paper server: its name, place and the permissions it was given;
// what it is sent and hears is printed.
package standin;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

final class StandInPlayer extends StandInEntity implements Player {

    private final String name;
    private final Set<String> permissions;
    private final PrintStream out;

    StandInPlayer(String name, StandInWorld world, Location location, Set<String> permissions,
                  StandInScheduler scheduler, PrintStream out) {
        super(world, location, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), scheduler);
        this.name = name;
        this.permissions = permissions;
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only names in the given set count here, unlike Bukkit, where an unset permission falls
        // back to its registered default, so operators hold op-default ones.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        out.println("[to " + name + "] " + StandInServer.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        out.println("[to " + name + "] " + StandInServer.plain(message));
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        out.println(String.format(Locale.ROOT, "[sound to %s] %s at %s volume %.2f pitch %.2f",
                name, sound, StandInServer.format(location), volume, pitch));
    }
}

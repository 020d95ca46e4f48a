// Stand-in for a Paper server world: the players in it, the entities spawned in it, and the
// particles spawned there, each printed as one line.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Holds the world's players and armor stands in plain lists that the server reads and fills
 * directly.
 */
final class StandInWorld implements World {

    private final String name;
    private final StandInScheduler scheduler;
    private final PrintStream out;
    final List<Player> players = new ArrayList<>();
    final List<StandInEntity> entities = new ArrayList<>();

    StandInWorld(String name, StandInScheduler scheduler, PrintStream out) {
        this.name = name;
        this.scheduler = scheduler;
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    /** Armor stands are the only entity type the stand-in spawns. */
    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        StandInEntity stand = new StandInArmorStand(this, location, scheduler);
        entities.add(stand);
        return stand;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        // A real world sends particles to nearby players. Here each call only prints one line, and
        // the offsets and extra value are dropped.
        out.println("[particle] " + particle + " at " + StandInServer.format(location) + " count " + count
                + (data != null ? " " + data : ""));
    }
}

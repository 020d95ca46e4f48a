// What the stand-in server's console asks of a stand-in NPC plug-in.
package standin;

import java.util.List;

import org.bukkit.Location;

interface NpcHost {

    /** Creates an NPC and returns its id. */
    String create(String name, Location location);

    /** Fires the plug-in's click event for the NPC; false when it has no NPC with that id. */
    boolean click(String id);

    /** One line per NPC for the console's npcs listing. */
    List<String> describe();
}

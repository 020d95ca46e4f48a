// Stand-in for the Citizens API's CitizensEnableEvent: Citizens has loaded its NPCs.
package net.citizensnpcs.api.event;

import org.bukkit.event.Event;

public class CitizensEnableEvent extends Event {
}

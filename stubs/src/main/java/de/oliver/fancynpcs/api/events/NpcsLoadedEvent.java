// Stand-in for the FancyNpcs API's NpcsLoadedEvent: FancyNpcs has loaded its NPCs.
package de.oliver.fancynpcs.api.events;

import org.bukkit.event.Event;

public class NpcsLoadedEvent extends Event {
}

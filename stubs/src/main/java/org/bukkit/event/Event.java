// Stand-in for the Paper server API's Event: the base of every event a listener can handle.
package org.bukkit.event;

public abstract class Event {
}

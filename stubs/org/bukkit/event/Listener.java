// Stand-in for the Bukkit server, not its real API.
package org.bukkit.event;

public interface Listener {
}

// Stand-in for the Bukkit server, not its real API. Handlers run in this order.
package org.bukkit.event;

public enum EventPriority {
	/**
	 * Bukkit has six levels.
	 */
	NORMAL, HIGHEST
}

// Stand-in for the Bukkit server, not its real API.
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
	private final Server server;
	private Location location;

	public Player(Server server, String name, PrintStream out) {
		super(name, false, out);
		this.server = server;
	}

	public boolean isOnline() {
		return server.getOnlinePlayers().contains(this);
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Prints the new place here; Bukkit's teleport prints nothing and returns whether it worked.
	 */
	public void teleport(Location location) {
		this.location = location;
		out.println(getName() + " is at " + location.getWorld().getName() + " " + location.getX() + " " + location.getY() + " " + location.getZ());
	}

	public void sendMessage(String message) {
		super.sendMessage("[" + getName() + "] " + message);
	}
}

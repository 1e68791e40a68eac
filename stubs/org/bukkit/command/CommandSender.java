// Stand-in for the Bukkit server, not its real API: the console, and the base of a player.
package org.bukkit.command;

import java.io.PrintStream;

public class CommandSender {
	private final String name;
	protected final PrintStream out;
	private boolean op;

	public CommandSender(String name, boolean op, PrintStream out) {
		this.name = name;
		this.op = op;
		this.out = out;
	}

	public String getName() {
		return name;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	/**
	 * Ops hold every permission and others none here, unlike Bukkit's permission defaults.
	 */
	public boolean hasPermission(String permission) {
		return op;
	}

	public void sendMessage(String message) {
		// Colour codes are left out of what is printed.
		out.println(message.replaceAll("§.", ""));
	}
}

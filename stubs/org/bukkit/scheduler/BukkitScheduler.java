// Stand-in for the Bukkit server, not its real API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final List<Runnable> tasks = new ArrayList<Runnable>();

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, final Runnable task, final long delay, final long period) {
		tasks.add(new Runnable() {
			long wait = delay;

			public void run() {
				if (wait-- <= 0) {
					task.run();
					wait = period - 1;
				}
			}
		});
		return tasks.size();
	}

	/**
	 * One server tick: each task counts it down and runs when its wait is over.
	 */
	public void tick() {
		for (Runnable task : new ArrayList<Runnable>(tasks)) {
			// A task's exception ends the tick here; Bukkit logs it and runs the rest.
			task.run();
		}
	}
}

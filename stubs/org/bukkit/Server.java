// Stand-in for the Bukkit server, not its real API: loads the plug-in that plugin.yml names and takes console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final PrintStream out;
	private final CommandSender console;
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, World> worlds = new HashMap<String, World>();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final List<Player> onlinePlayers = new ArrayList<Player>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final JavaPlugin plugin;
	private final Location spawn;

	/**
	 * Starts the server in the given folder and enables the plug-in from plugin.yml on the classpath.
	 */
	@SuppressWarnings("unchecked")
	public Server(File folder, PrintStream out) throws Exception {
		this.out = out;
		console = new CommandSender("CONSOLE", true, out);
		worlds.put("world", new World("world"));
		spawn = new Location(getWorld("world"), 0, 64, 0, 0, 0);
		Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		Map<String, Map<String, Object>> described = (Map<String, Map<String, Object>>) description.get("commands");
		for (Map.Entry<String, Map<String, Object>> command : described.entrySet()) {
			commands.put(command.getKey(), new Command(command.getKey(), String.valueOf(command.getValue().get("usage"))));
		}
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + description.get("name")));
		plugin.onEnable();
	}

	/**
	 * Finds an online player by the whole name or else the start of it, in any case, the shortest such name first.
	 */
	public Player getPlayer(String name) {
		Player found = null;
		for (Player player : onlinePlayers) {
			if (player.getName().equalsIgnoreCase(name)) {
				return player;
			}
			if (player.getName().toLowerCase().startsWith(name.toLowerCase()) && (found == null || player.getName().length() < found.getName().length())) {
				found = player;
			}
		}
		return found;
	}

	/**
	 * Gives callers the live list, which they can change; Bukkit's online-player collection cannot
	 * be changed through the view it returns.
	 */
	public List<Player> getOnlinePlayers() {
		return onlinePlayers;
	}

	public World getWorld(String name) {
		return worlds.get(name);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public void tick() {
		scheduler.tick();
	}

	/**
	 * Takes one console line: a player's action, or else a command typed at the console.
	 */
	public void line(String line) throws Exception {
		String[] words = line.trim().split(" +");
		if (words[0].isEmpty()) {
			return;
		}
		if (!Arrays.asList("join", "quit", "move", "respawn", "as").contains(words[0])) {
			dispatch(console, line.trim());
			return;
		}
		Player player = words[0].equals("join") ? players.get(words[1]) : getPlayer(words[1]);
		if (words[0].equals("join")) {
			if (player == null) {
				player = new Player(this, words[1], out);
				players.put(words[1], player);
				player.teleport(spawn);
			}
			player.setOp(words.length > 2 && words[2].equals("op"));
			onlinePlayers.remove(player);
			onlinePlayers.add(player);
			pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (player == null) {
			out.println(words[1] + " is not online");
		} else if (words[0].equals("quit")) {
			onlinePlayers.remove(player);
		} else if (words[0].equals("move")) {
			if (getWorld(words[2]) == null) {
				worlds.put(words[2], new World(words[2]));
			}
			float yaw = words.length > 7 ? Float.parseFloat(words[6]) : 0;
			float pitch = words.length > 7 ? Float.parseFloat(words[7]) : 0;
			player.teleport(new Location(getWorld(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]), yaw, pitch));
		} else if (words[0].equals("respawn")) {
			PlayerRespawnEvent event = new PlayerRespawnEvent(player, spawn);
			pluginManager.callEvent(event);
			player.teleport(event.getRespawnLocation());
		} else {
			// as <player> /<command> [args]
			String message = line.substring(line.indexOf('/'));
			PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
			pluginManager.callEvent(event);
			if (!event.isCancelled()) {
				dispatch(player, message.substring(1));
			}
		}
	}

	private void dispatch(CommandSender sender, String line) {
		String[] words = line.split(" +");
		// Only command names from plugin.yml are looked up here; Bukkit also accepts their aliases
		// and the plugin-name prefix.
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command.");
		} else if (!plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(command.getUsage().replace("<command>", words[0]));
		}
	}

	/**
	 * Runs the server in the current folder: 20 ticks a second, reading console lines until the end of input.
	 */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		final AtomicBoolean ended = new AtomicBoolean();
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
					for (String line = input.readLine(); line != null; line = input.readLine()) {
						lines.put(line);
					}
				} catch (Exception e) {
					System.out.println(e);
				}
				ended.set(true);
			}
		};
		reader.setDaemon(true);
		reader.start();
		while (true) {
			boolean last = ended.get();
			for (String line = lines.poll(); line != null; line = lines.poll()) {
				try {
					server.line(line);
				} catch (Exception e) {
					System.out.println(e instanceof InvocationTargetException ? e.getCause() : e);
				}
			}
			if (last) {
				return;
			}
			server.tick();
			Thread.sleep(50);
		}
	}
}

/*
 * Runs a jail system as a Bukkit plugin and keeps all of its state in the plugin config. Jailed
 * players live under players.<name> with a release time in epoch seconds and a reason; the jail
 * and release teleport points live under points; offline players waiting for a teleport sit in the
 * "jailed" and "unjailed" name lists. /jail parses the time, records the player with add, then
 * calls jail, which teleports an online player or queues an offline one. A repeating task, the
 * join handler and the respawn handler act on these records, and a command filter limits what a
 * jailed player may run.
 */
package me.Teltalix;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Jail extends JavaPlugin implements Listener{
	
	/**
	 * Scratch values for the /jail command, shared by every call rather than held per call.
	 */
	String player, time, reason;
	StringBuilder reasonBuilder = new StringBuilder();
	/**
	 * Release moment in epoch seconds from the last /jail, and the sentence length in seconds that
	 * produced it.
	 */
	long releasetime;
	long seconds;
	
	public void onEnable() {
		loadConfiguration();
		getServer().getPluginManager().registerEvents(this, this);
		// Every minute, release online players whose jail time has passed
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			public void run() {
				// Epoch seconds, the same unit add stores, so the comparison below needs no
				// conversion.
				long epoch = System.currentTimeMillis()/1000;
				for (Player player:getServer().getOnlinePlayers()) {
					if (check(player.getName())) {
						if (epoch > getConfig().getLong("players." + player.getName() + ".releasetime")) {
							// remove runs first so check is false from here on; unjail then
							// teleports the player, since they are online in this loop.
							remove(player.getName());
							unjail(player.getName());
						}
					}
				}
			}
		}, 0L, 1200L);
	}
	
	/**
	 * addDefault only registers fallback values; copyDefaults(true) writes any missing key into
	 * the live config, and saveConfig persists it. Keys an admin has already edited keep their
	 * values. The § codes are Minecraft colour prefixes, and %player%, %until% and %reason% are
	 * replaced by the command code.
	 */
	public void loadConfiguration() {
		getConfig().addDefault("messages.reload", "§aConfiguration file reloaded!");
		getConfig().addDefault("messages.unjail-success", "§aSuccessfully unjailed player %player%!");
		getConfig().addDefault("messages.unjail-fail", "§cFailed to unjail player %player%! Check spelling?");
		getConfig().addDefault("messages.jail-success", "§aSuccessfully jailed player %player%! Until: %until%. Reason: %reason%");
		getConfig().addDefault("messages.jail-fail", "§cFailed to jail player %player%!");
		getConfig().addDefault("messages.setjail-success", "§aSuccessfully set jail point!" );
		getConfig().addDefault("messages.setunjail-success", "§aSuccessfully set unjail point!");
		getConfig().addDefault("messages.console-error", "§cOnly players can use this command!");
		getConfig().addDefault("messages.not-enough-arguments", "§cNot enough arguments!");
		getConfig().addDefault("messages.too-many-arguments", "§cToo many arguments!");
		getConfig().addDefault("messages.wrong-time-format", "§cProvided time is not in valid format!");
		getConfig().addDefault("messages.you-have-been-jailed", "§cYou have been jailed! Until: %until%. Reason: %reason%");
		getConfig().addDefault("messages.you-have-been-unjailed", "§aYou have been unjailed!");
		getConfig().addDefault("messages.correct-usage-jail", "§cCorrect usage: /jail <player> <time> <reason>");
		getConfig().addDefault("messages.correct-usage-unjail", "§cCorrect usage: /unjail <player>");
		getConfig().addDefault("messages.correct-usage-setjail", "§cCorrect usage: /setjail");
		getConfig().addDefault("messages.correct-usage-setunjail", "§cCorrect usage: /setunjail");
		getConfig().addDefault("messages.checkjail-not-jailed", "§a%player% is not jailed!");
		getConfig().addDefault("messages.checkjail-is-jailed", "§c%player% is jailed! Until: %until%. Reason: %reason%");
		getConfig().addDefault("messages.jail-unjail-does-not-exist", "§cJail and/or unjail point does not exist!");
		getConfig().addDefault("messages.cant-use-this-command", "§cYou can't use this command while jailed!");
		getConfig().addDefault("whitelist.enabled", true);
		// Commands a jailed player may still use while the whitelist is enabled, without their
		// leading slash.
		String[] list = {"message", "msg", "m", "tell", "t", "whisper", "w", "reply", "r", "me", "say"};
		getConfig().addDefault("whitelist.allowed-commands", Arrays.asList(list));
		getConfig().options().copyDefaults(true);
		saveConfig();
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		// Handles actions that were queued while this player was offline; the name must match the
		// queued name exactly.
		String player = e.getPlayer().getName();
		if (getConfig().isList("jailed") && getConfig().getList("jailed").contains(player)) {
			DateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("Europe/Tallinn"));
			// The stored release time is in seconds, so it is multiplied by 1000 for Date, then
			// shown in the fixed Tallinn zone in the same format /jail uses.
			jail(player, format.format(new Date(getConfig().getLong("players." + player + ".releasetime") * 1000)), getConfig().getString("players." + player + ".reason"));
			getConfig().getList("jailed").remove(player);
			saveConfig();
			// Returning here skips the unjailed branch; queue also keeps a name out of both lists
			// at once.
			return;
		}
		if (getConfig().isList("unjailed") && getConfig().getList("unjailed").contains(player)) {
			unjail(player);
			getConfig().getList("unjailed").remove(player);
			saveConfig();
			return;
		}
	}
	
	@EventHandler
	public void onPlayerRespawn(PlayerRespawnEvent e) {
		// Only the jail point is used, so a jailed player who dies respawns inside the jail and
		// not at their bed or spawn.
		if (check(e.getPlayer().getName())) {
			float pitch = (float) getConfig().getDouble("points.jail.pitch");
			float yaw = (float) getConfig().getDouble("points.jail.yaw");
			World world = getServer().getWorld(getConfig().getString("points.jail.world"));
			Location jail = new Location(world, getConfig().getDouble("points.jail.x"), getConfig().getDouble("points.jail.y"), getConfig().getDouble("points.jail.z"), yaw, pitch);
			e.setRespawnLocation(jail);
		}
	}
	
	/**
	 * A player counts as jailed exactly when a players.<name> section exists. add creates it and
	 * remove clears it, so the stored name's spelling and case decide the match.
	 */
	public boolean check(String player) {
		if (getConfig().isSet("players." + player)) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only when both teleport points exist. /jail refuses to run without them, because jail
	 * and unjail read their coordinates from these sections.
	 */
	public boolean jailcheck() {
		if (getConfig().isSet("points.jail") && getConfig().isSet("points.unjail")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes or overwrites the record for this name and saves the file at once. A second /jail on
	 * the same player replaces the earlier release time and reason.
	 */
	public void add(String player, long releasetime, String reason) {
		getConfig().set("players." + player + ".releasetime", releasetime);
		getConfig().set("players." + player + ".reason", reason);
		saveConfig();
	}
	
	public void remove(String player) {
		// Setting the section to null deletes the whole players.<name> entry, release time and
		// reason together.
		getConfig().set("players." + player, null);
		saveConfig();
	}
	
	/**
	 * Queues the name in list for the next join, once, and drops it from the other queue.
	 */
	public void queue(String list, String other, String player) {
		// getStringList gives an empty list when the key is missing. For example, jailing an
		// offline player who is waiting in "unjailed" moves the name to "jailed", so only the
		// latest action runs at their next join.
		List<String> names = getConfig().getStringList(other);
		if (names.remove(player)) {
			getConfig().set(other, names);
		}
		names = getConfig().getStringList(list);
		if (!names.contains(player)) {
			names.add(player);
		}
		getConfig().set(list, names);
		saveConfig();
	}
	
	/**
	 * releasetime here is the already formatted date text, used only for the message; the number
	 * that counts is the one stored by add.
	 */
	public void jail(String player, String releasetime, String reason) {
		// A jail for someone not online is queued in "jailed" so it can be handled at join.
		if (getServer().getPlayer(player) == null || !getServer().getPlayer(player).isOnline()) {
			queue("jailed", "unjailed", player);
		} else {
			float pitch = (float) getConfig().getDouble("points.jail.pitch");
			float yaw = (float) getConfig().getDouble("points.jail.yaw");
			World world = getServer().getWorld(getConfig().getString("points.jail.world"));
			Location jail = new Location(world, getConfig().getDouble("points.jail.x"), getConfig().getDouble("points.jail.y"), getConfig().getDouble("points.jail.z"), yaw, pitch);
			getServer().getPlayer(player).teleport(jail);
			// The reason still carries the trailing space added when /jail joined the arguments.
			getServer().getPlayer(player).sendMessage(getConfig().getString("messages.you-have-been-jailed").replace("%reason%", reason).replace("%until%", releasetime));
		}
	}
	
	public void unjail(String player) {
		// Same queuing rule as jail, with the lists swapped.
		if (getServer().getPlayer(player) == null || !getServer().getPlayer(player).isOnline()) {
			queue("unjailed", "jailed", player);
		} else {
			float pitch = (float) getConfig().getDouble("points.unjail.pitch");
			float yaw = (float) getConfig().getDouble("points.unjail.yaw");
			World world = getServer().getWorld(getConfig().getString("points.unjail.world"));
			Location unjail = new Location(world, getConfig().getDouble("points.unjail.x"), getConfig().getDouble("points.unjail.y"), getConfig().getDouble("points.unjail.z"), yaw, pitch);
			getServer().getPlayer(player).teleport(unjail);
			getServer().getPlayer(player).sendMessage(getConfig().getString("messages.you-have-been-unjailed"));
		}
	}
	
	/**
	 * HIGHEST priority makes this handler run after lower-priority listeners, so it sees the
	 * command last before execution.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onCommandPreprocess(PlayerCommandPreprocessEvent e) {
		if (!getConfig().getBoolean("whitelist.enabled")) {
			return;
		}
		// Non-jailed players are never filtered.
		if (check(e.getPlayer().getName())) {
			List<String> commands = getConfig().getStringList("whitelist.allowed-commands");
			boolean allowed = false;
			for (String command:commands) {
				// A match needs the slash, the listed name and a following space, so "/msg hi"
				// matches "msg" while a bare "/msg" does not.
				if (e.getMessage().startsWith("/" + command + " ")) {
					allowed = true;
				}
			}
			if (!allowed) {
				e.getPlayer().sendMessage(getConfig().getString("messages.cant-use-this-command"));
				// Cancelling the event stops the command from running at all.
				e.setCancelled(true);
			}
		}
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase("jail")){
			if (args.length < 3) {
				// "/jail reload" shares this command and is checked inside the short-argument
				// branch, because it has only one argument.
				if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
					if (!sender.hasPermission("simplejail.reload")) {
						sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe this is in error.");
						return true;
					}
					reloadConfig();
					sender.sendMessage(getConfig().getString("messages.reload"));
					return true;
				}
				sender.sendMessage(getConfig().getString("messages.not-enough-arguments"));
				sender.sendMessage(getConfig().getString("messages.correct-usage-jail"));
				return true;
			}
			if (!jailcheck()) {
				sender.sendMessage(getConfig().getString("messages.jail-unjail-does-not-exist"));
				return true;
			}
			long epoch = System.currentTimeMillis()/1000;
			player = args[0];
			// Bukkit finds an online player by a part of the name or in another case; keep the real name.
			if (getServer().getPlayer(player) != null) {
				player = getServer().getPlayer(player).getName();
			}
			time = args[1];
			// The last character picks the unit (h, d, m or s, in any case), and the rest must be
			// the number. For example, "2h" leaves "2", giving 2 × 3600 = 7200 seconds.
			String lastcharacter = time.substring(time.length() - 1);
			if (lastcharacter.equalsIgnoreCase("h")) {
				time = time.substring(0, time.length() - 1);
				// NumberUtils.isNumber also accepts forms such as "1.5" that Integer.parseInt
				// rejects, so the try/catch below still reports those as a wrong format.
				if (!NumberUtils.isNumber(time)) {
					sender.sendMessage(getConfig().getString("messages.wrong-time-format"));
					return true;
				}
				try {
					// The L literal makes the multiplication long; the int from parseInt is
					// widened before multiplying.
					seconds = Integer.parseInt(time) * 60L * 60;
				} catch (NumberFormatException e) {
					sender.sendMessage(getConfig().getString("messages.wrong-time-format"));
					e.printStackTrace();
					return true;
				}
				releasetime = epoch + seconds;
			} else if (lastcharacter.equalsIgnoreCase("d")) {
				time = time.substring(0, time.length() - 1);
				if (!NumberUtils.isNumber(time)) {
					sender.sendMessage(getConfig().getString("messages.wrong-time-format"));
					return true;
				}
				try {
					// One day is 86400 seconds, so "3d" gives 259200 seconds.
					seconds = Integer.parseInt(time) * 24L * 60 * 60;
				} catch (NumberFormatException e) {
					sender.sendMessage(getConfig().getString("messages.wrong-time-format"));
					return true;
				}
				releasetime = epoch + seconds;
			} else if (lastcharacter.equalsIgnoreCase("m")) {
				time = time.substring(0, time.length() - 1);
				if (!NumberUtils.isNumber(time)) {
					sender.sendMessage(getConfig().getString("messages.wrong-time-format"));
					return true;
				}
				try {
					seconds = Integer.parseInt(time) * 60L;
				} catch (NumberFormatException e) {
					sender.sendMessage(getConfig().getString("messages.wrong-time-format"));
					return true;
				}
				releasetime = epoch + seconds;
			} else if (lastcharacter.equalsIgnoreCase("s")) {
				time = time.substring(0, time.length() - 1);
				if (!NumberUtils.isNumber(time)) {
					sender.sendMessage(getConfig().getString("messages.wrong-time-format"));
					return true;
				}
				try {
					// A seconds value is used as parsed, with no multiplier.
					seconds = Integer.parseInt(time);
				} catch (NumberFormatException e) {
					sender.sendMessage(getConfig().getString("messages.wrong-time-format"));
					return true;
				}
				releasetime = epoch + seconds;
			} else {
				sender.sendMessage(getConfig().getString("messages.wrong-time-format"));
				return true;
			}
			// reasonBuilder is a shared field, so it has to be cleared before each /jail builds its reason.
			reasonBuilder.setLength(0);
			for (int i = 2; i < args.length; i++) {
				// Every argument after the time joins the reason with a space after each word, so
				// "grief spawn" becomes "grief spawn " with a trailing space.
				reasonBuilder.append(args[i]).append(" ");
			}
			reason = reasonBuilder.toString();
			Date date = new Date(releasetime * 1000);
			DateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("Europe/Tallinn"));
			// This local String shadows the long field, which is why add below reads
			// this.releasetime for the numeric value.
			String releasetime = format.format(date);
			// The record is saved before jail runs, so the player is already jailed in the config
			// whether they are teleported now or queued for join.
			add(player, this.releasetime, reason);
			jail(player, releasetime, reason);
			// check reads the section add just wrote, so this reports whether the record was
			// stored.
			if (check(player)) {
				sender.sendMessage(getConfig().getString("messages.jail-success").replace("%player%", player).replace("%reason%", reason).replace("%until%", releasetime));
			} else {
				sender.sendMessage(getConfig().getString("messages.jail-fail").replaceAll("%player%", player));
			}
			return true;
		} else if (cmd.getName().equalsIgnoreCase("unjail")) {
			// Exactly one argument is accepted. The name is not resolved through the server as
			// /jail does, so it must match the stored key.
			if (args.length > 1) {
				sender.sendMessage(getConfig().getString("messages.too-many-arguments"));
				return true;
			}
			if (args.length < 1) {
				sender.sendMessage(getConfig().getString("messages.not-enough-arguments"));
				return true;
			}
			if (check(args[0])) {
				// Removing the record before unjail means an offline player is released in the
				// config now and only waits in "unjailed" for the teleport.
				remove(args[0]);
				unjail(args[0]);
				sender.sendMessage(getConfig().getString("messages.unjail-success").replaceAll("%player%", args[0]));
				return true;
			} else {
				sender.sendMessage(getConfig().getString("messages.unjail-fail").replaceAll("%player%", args[0]));
				return true;
			}
		} else if (cmd.getName().equalsIgnoreCase("checkjail")) {
			if (args.length > 1) {
				sender.sendMessage(getConfig().getString("messages.too-many-arguments"));
				return true;
			}
			if (args.length < 1) {
				sender.sendMessage(getConfig().getString("messages.not-enough-arguments"));
				return true;
			}
			// The date is formatted before the check; for a name with no record getLong gives 0,
			// but that text is then unused.
			Date date = new Date(getConfig().getLong("players." + args[0] + ".releasetime") * 1000);
			DateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("Europe/Tallinn"));
			String releasetime = format.format(date);
			if (check(args[0])) {
				sender.sendMessage(getConfig().getString("messages.checkjail-is-jailed").replace("%player%", args[0]).replace("%until%", releasetime).replace("%reason%", getConfig().getString("players." + args[0] + ".reason")));
				return true;
			} else {
				sender.sendMessage(getConfig().getString("messages.checkjail-not-jailed").replaceAll("%player%", args[0]));
				return true;
			}
		} else if (cmd.getName().equalsIgnoreCase("setjail")) {
			if (args.length > 0) {
				// Returning false makes Bukkit show the usage text registered for the command.
				return false;
			} else {
				// Console senders have no location to take a point from.
				if (!(sender instanceof Player)) {
					sender.sendMessage(getConfig().getString("messages.console-error"));
					return true;
				}
				Player p = (Player) sender;
				Location loc = p.getLocation();
				double x = loc.getX();
				double y = loc.getY();
				double z = loc.getZ();
				// Pitch and yaw are stored as doubles and cast back to float when jail, unjail and
				// the respawn handler rebuild the Location.
				double pitch = loc.getPitch();
				double yaw = loc.getYaw();
				String worldName = loc.getWorld().getName();
				getConfig().set("points.jail.world", worldName);
				getConfig().set("points.jail.x", x);
				getConfig().set("points.jail.y", y);
				getConfig().set("points.jail.z", z);
				getConfig().set("points.jail.pitch", pitch);
				getConfig().set("points.jail.yaw", yaw);
				saveConfig();
				sender.sendMessage(getConfig().getString("messages.setjail-success"));
				return true;
			}
		} else if (cmd.getName().equalsIgnoreCase("setunjail")) {
			// Same rules as /setjail, writing the release point under points.unjail instead.
			if (args.length > 0) {
				return false;
			} else {
				if (!(sender instanceof Player)) {
					sender.sendMessage(getConfig().getString("messages.console-error"));
					return true;
				}
				Player p = (Player) sender;
				Location loc = p.getLocation();
				double x = loc.getX();
				double y = loc.getY();
				double z = loc.getZ();
				double pitch = loc.getPitch();
				double yaw = loc.getYaw();
				String worldName = loc.getWorld().getName();
				getConfig().set("points.unjail.world", worldName);
				getConfig().set("points.unjail.x", x);
				getConfig().set("points.unjail.y", y);
				getConfig().set("points.unjail.z", z);
				getConfig().set("points.unjail.pitch", pitch);
				getConfig().set("points.unjail.yaw", yaw);
				saveConfig();
				sender.sendMessage(getConfig().getString("messages.setunjail-success"));
				return true;
			}
		}
		// Commands not handled above still return true, so Bukkit prints no usage text for them.
		return true;
	}
}

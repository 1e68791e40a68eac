/*
 * Each test builds a Server over a JUnit temporary folder, types console lines through run, and
 * compares the exact text printed into one shared buffer, including the teleport lines and the
 * bracketed names that Player prints. Saved state is checked on disk: config() reads config.yml
 * afresh, so asserts see only what the plug-in has saved. Any test that jails calls setPoints
 * first, since jail is refused until both points exist. Scheduled work advances only when a test
 * calls server.tick().
 */
package me.Teltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plug-in through the stand-in server as its console does, each test in a fresh server folder.
 */
class JailTest {
	/**
	 * Matches a printed release time as digit groups split by dots, a space, then colons; the time
	 * follows the clock, so tests match this pattern instead of fixed text.
	 */
	static final String DATE = "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d";

	/**
	 * JUnit makes a new empty folder for each test, so no config.yml carries over between tests.
	 */
	@TempDir
	File folder;
	ByteArrayOutputStream output = new ByteArrayOutputStream();
	Server server;

	@BeforeEach
	void start() throws Exception {
		// Autoflush puts each println into the buffer at once, in the UTF-8 that run decodes;
		// building the Server also enables the plug-in.
		server = new Server(folder, new PrintStream(output, true, "UTF-8"));
	}

	/**
	 * Types the lines at the console and returns what the server printed meanwhile.
	 */
	String run(String... lines) throws Exception {
		output.reset();
		for (String line : lines) {
			server.line(line);
		}
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

	File configFile() {
		return new File(folder, "plugins/Jail/config.yml");
	}

	FileConfiguration config() {
		// A new object per call rereads the file, so nothing cached hides an unsaved change.
		return new FileConfiguration(configFile());
	}

	void setPoints() throws Exception {
		// The unjail point is world 1 2 3; the second move has eight words, so its yaw 90 and
		// pitch 0 are read, giving the jail point 10 64 -5 facing yaw 90.
		run("join Admin op", "move Admin world 1 2 3", "as Admin /setunjail", "move Admin world 10 64 -5 90 0", "as Admin /setjail");
	}

	void editConfig(String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(configFile().toPath()), StandardCharsets.UTF_8);
		// Every occurrence of from is replaced; the plug-in sees the change only after jail
		// reload.
		Files.write(configFile().toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void enablingWritesDefaultConfig() {
		FileConfiguration config = config();
		assertEquals("§aConfiguration file reloaded!", config.getString("messages.reload"));
		assertTrue(config.getBoolean("whitelist.enabled"));
		assertTrue(config.getStringList("whitelist.allowed-commands").contains("msg"));
	}

	@Test
	void setPointsStoresPlayersSpot() throws Exception {
		setPoints();
		assertEquals("Only players can use this command!\n", run("setjail"));
		// The extra word makes the command fail, so the Server prints the plugin.yml usage with
		// <command> filled in, and the unjail point keeps y 2.0.
		assertEquals("[Admin] /setunjail\n", run("as Admin /setunjail here"));
		FileConfiguration config = config();
		assertEquals("world", config.getString("points.jail.world"));
		assertEquals(-5.0, config.getDouble("points.jail.z"));
		assertEquals(90.0, config.getDouble("points.jail.yaw"));
		assertEquals(2.0, config.getDouble("points.unjail.y"));
	}

	@Test
	void jailOnlinePlayer() throws Exception {
		setPoints();
		run("join Bob");
		// Seconds, as releasetime is stored; 2h is 7200, and the window allows two seconds between
		// this clock read and the plug-in's.
		long now = System.currentTimeMillis() / 1000;
		String out = run("jail Bob 2h griefing");
		assertTrue(out.startsWith("Bob is at world 10.0 64.0 -5.0\n"), out);
		// (?s) lets . cross newlines; the printed and stored reason both keep a trailing space.
		assertTrue(out.matches("(?s).*\\[Bob\\] You have been jailed! Until: " + DATE + "\\. Reason: griefing \n.*"), out);
		assertTrue(out.contains("Successfully jailed player Bob!"), out);
		long releasetime = config().getLong("players.Bob.releasetime");
		assertTrue(releasetime >= now + 7200 && releasetime <= now + 7202, "releasetime " + releasetime);
		assertEquals("griefing ", config().getString("players.Bob.reason"));
		// A name typed in another case is stored under the player's real name.
		run("join Carol", "jail carol 2h spam");
		assertTrue(config().isSet("players.Carol"));
	}

	@Test
	void jailRefusals() throws Exception {
		run("join Bob");
		assertEquals("Jail and/or unjail point does not exist!\n", run("jail Bob 2h griefing"));
		setPoints();
		assertEquals("Not enough arguments!\nCorrect usage: /jail <player> <time> <reason>\n", run("jail Bob 2h"));
		assertEquals("Provided time is not in valid format!\n", run("jail Bob 2x griefing"));
		assertEquals("Provided time is not in valid format!\n", run("jail Bob 1.5h griefing"));
		assertFalse(config().isSet("players.Bob"));
	}

	@Test
	void reloadTakesEditedConfig() throws Exception {
		run("join Admin op", "join Bob");
		editConfig("Configuration file reloaded!", "Read again!");
		// Bob is not op, and hasPermission grants only to ops.
		assertTrue(run("as Bob /jail reload").contains("[Bob] I'm sorry, but you do not have permission"));
		assertEquals("[Admin] Read again!\n", run("as Admin /jail reload"));
	}

	@Test
	void unjailOnlinePlayer() throws Exception {
		setPoints();
		run("join Bob", "jail Bob 2h griefing");
		assertEquals("Bob is at world 1.0 2.0 3.0\n[Bob] You have been unjailed!\nSuccessfully unjailed player Bob!\n", run("unjail Bob"));
		assertFalse(config().isSet("players.Bob"));
		assertEquals("Failed to unjail player Bob! Check spelling?\n", run("unjail Bob"));
	}

	@Test
	void checkjail() throws Exception {
		setPoints();
		run("join Bob", "jail Bob 1d griefing");
		assertTrue(run("checkjail Bob").matches("Bob is jailed! Until: " + DATE + "\\. Reason: griefing \n"));
		assertEquals("Admin is not jailed!\n", run("checkjail Admin"));
	}

	@Test
	void releasedOnceTimeHasPassed() throws Exception {
		setPoints();
		run("join Bob", "jail Bob 1s griefing");
		// The task's first run comes at the first tick, before the time has passed.
		server.tick();
		Thread.sleep(2100);
		// The asserts expect the next run at tick 1201, as with delay 0 and period 1200: it runs
		// at tick 1, its wait counts 1199 down to 0 over ticks 2 to 1200, and it runs at the
		// single tick below.
		for (int i = 1; i < 1200; i++) {
			server.tick();
		}
		assertTrue(config().isSet("players.Bob"));
		output.reset();
		server.tick();
		assertEquals("Bob is at world 1.0 2.0 3.0\n[Bob] You have been unjailed!\n", output.toString("UTF-8"));
		assertFalse(config().isSet("players.Bob"));
	}

	@Test
	void jailedPlayerRespawnsInJail() throws Exception {
		setPoints();
		run("join Bob", "jail Bob 2h griefing", "move Bob world 50 70 50");
		assertEquals("Bob is at world 10.0 64.0 -5.0\n", run("respawn Bob"));
		assertEquals("Admin is at world 0.0 64.0 0.0\n", run("respawn Admin"));
	}

	@Test
	void commandWhitelist() throws Exception {
		setPoints();
		run("join Bob", "jail Bob 2h griefing");
		String blocked = "[Bob] You can't use this command while jailed!\n";
		// msg is whitelisted, so it passes the plug-in and reaches the Server, which knows no msg
		// command.
		assertEquals("[Bob] Unknown command.\n", run("as Bob /msg Admin hi"));
		assertEquals(blocked, run("as Bob /checkjail Bob"));
		assertEquals(blocked, run("as Bob /msg"));
		assertTrue(run("as Admin /checkjail Bob").startsWith("[Admin] Bob is jailed!"));
		editConfig("enabled: true", "enabled: false");
		run("jail reload");
		assertTrue(run("as Bob /checkjail Bob").startsWith("[Bob] Bob is jailed!"));
	}

	@Test
	void offlinePlayersActedOnAtJoin() throws Exception {
		setPoints();
		// Bob has never joined, so the jail waits for his join.
		run("jail Bob 1h griefing");
		// The queue is saved: a restarted server still jails Bob at his join.
		start();
		String out = run("join Bob");
		assertTrue(out.matches("(?s).*Bob is at world 10.0 64.0 -5.0\n\\[Bob\\] You have been jailed! Until: " + DATE + "\\. Reason: griefing \n"), out);
		run("quit Bob", "unjail Bob");
		assertEquals("Bob is at world 1.0 2.0 3.0\n[Bob] You have been unjailed!\n", run("join Bob"));
		// Jailing then unjailing while offline leaves only the release to apply at join.
		run("quit Bob", "jail Bob 1h griefing", "unjail Bob");
		assertEquals("Bob is at world 1.0 2.0 3.0\n[Bob] You have been unjailed!\n", run("join Bob"));
		assertFalse(config().isSet("players.Bob"));
	}
}

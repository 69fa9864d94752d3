package unnamed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import server.GameServer;

import phone.Midlet;

/**
 * Starts phone.Midlet in MicroEmulator's headless mode inside the test JVM (one game a JVM: the
 * build forks a JVM for each test class) and drives it through the game's canvas.
 */
public abstract class GameHarness {

	public static final int SOFT1 = -6, SOFT2 = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, HASH = 35;

	protected static GameServer server;

	/** Starts the game server stand-in on a free port and points config.ini's server_url at it. */
	protected static void startServer() throws Exception {
		System.setProperty("gameserver.strip", "stubs/server/pictures.png");
		server = new GameServer(0);
		writeConfig("server_url=http://localhost:" + server.port() + "/aquarium");
	}

	/** Writes config.ini where the game reads it first: the main one with the lines given. */
	protected static void writeConfig(String... lines) throws Exception {
		StringBuilder config = new StringBuilder();
		for (String line : lines) {
			config.append(line).append("\r\n");
		}
		for (String line : Files.readAllLines(new File("src/main/resources/res/config.ini").toPath())) {
			config.append(line).append("\r\n");
		}
		File file = new File("target/test-classes/res/config.ini");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Starts the MIDlet with the built JAD's properties and waits for the main menu. */
	protected static void startGame() {
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/aquarium.jad", "phone.Midlet" });
		waitFor(() -> GameCanvas2.screenState == 5, 20000);
	}

	protected static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in screen " + GameCanvas2.screenState);
			}
			sleep(20);
		}
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases each key, a few frames apart, as a player's short press. */
	protected static void press(int... keys) {
		for (int key : keys) {
			Midlet.canvas.keyPressed(key);
			sleep(120);
			Midlet.canvas.keyReleased(key);
			sleep(120);
		}
	}

	/** Holds the key for the given time. */
	protected static void hold(int key, long millis) {
		Midlet.canvas.keyPressed(key);
		sleep(millis);
		Midlet.canvas.keyReleased(key);
		sleep(120);
	}
}

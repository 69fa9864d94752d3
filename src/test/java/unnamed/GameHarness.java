package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import server.GameServer;

import phone.Midlet;

/**
 * Starts phone.Midlet in MicroEmulator's headless mode inside the test JVM (one game a JVM: the
 * build forks a JVM for each test class) and drives it through the game's canvas.
 */
public abstract class GameHarness {

	/**
	 * The digit, star and hash keys are their characters' codes (UP is '2', FIRE '5'); the soft
	 * keys are negative.
	 */
	public static final int SOFT1 = -6, SOFT2 = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, HASH = 35;
	/** The direction and select keys, read through Canvas.getGameAction. */
	public static final int GAME_UP = -1, GAME_DOWN = -2, GAME_FIRE = -5;

	protected static GameServer server;

	/** Starts the game server stand-in on a free port and points config.ini's server_url at it. */
	protected static void startServer() throws Exception {
		// Port 0 picks a free port; config.ini must name it before startGame reads the config.
		server = new GameServer(0);
		writeConfig("server_url=http://localhost:" + server.port() + "/aquarium");
	}

	/** Writes config.ini where the game reads it first: the main one, with the lines given in place of its own. */
	protected static void writeConfig(String... lines) throws Exception {
		StringBuilder config = new StringBuilder();
		List<String> keys = new ArrayList<>();
		for (String line : lines) {
			config.append(line).append("\r\n");
			// Every given line must contain '=', or substring(0, -1) throws.
			keys.add(line.substring(0, line.indexOf('=')));
		}
		for (String line : Files.readAllLines(new File("src/main/resources/res/config.ini").toPath())) {
			// Keys given above replace the main file's lines; a main line without '=' also throws
			// here.
			if (!keys.contains(line.substring(0, line.indexOf('=')))) {
				config.append(line).append("\r\n");
			}
		}
		File file = new File("target/test-classes/res/config.ini");
		file.getParentFile().mkdirs();
		// Lines end in CRLF; characters outside Latin-1 become '?'.
		Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Starts the MIDlet with the built JAD's properties and waits for the main menu. */
	protected static void startGame(String... device) {
		List<String> args = new ArrayList<>(Arrays.asList(device));
		// The system class loader makes the running game's statics the same ones the tests read,
		// such as Game.screenState.
		args.addAll(Arrays.asList("--usesystemclassloader", "--propertiesjad", "target/aquarium.jad", "phone.Midlet"));
		Headless.main(args.toArray(new String[0]));
		// 30 s to load everything and reach screen 5, the main menu.
		waitFor(() -> Game.screenState == 5, 30000);
	}

	/** The tank: Game's own. */
	protected static Aquarium model() {
		return (Aquarium) field(Game.class, null, "gameModel");
	}

	protected static Menu menu(String name) {
		return (Menu) field(Game.class, null, name);
	}

	/** The text the message screen shows. */
	protected static StyledText currentMessage() {
		return (StyledText) field(Menu.class, menu("messageMenu"), "selected");
	}

	/**
	 * A null owner reads a static field; private fields are opened by setAccessible.
	 */
	private static Object field(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	protected static StyledText text(int index) {
		return Game.getTexts()[index];
	}

	/** Goes back to the main menu the way a player does: back, or OK on a message. */
	protected static void home() {
		// At most 10 steps; the assertion below catches a screen that never leads back.
		for (int i = 0; i < 10 && Game.screenState != 5; i++) {
			if (Game.screenState == 101) {
				// Screen 101 is the login form, whose back is loginMenu item 6.
				choose("loginMenu", 6);
			} else {
				press(Game.screenState == 105 ? FIRE : SOFT2);
			}
		}
		assertEquals(5, Game.screenState);
	}

	/** Answers the yes/no question on screen with yes. */
	protected static void confirmYes() {
		// The yes/no question uses buyMenu, with yes at index 0.
		menu("buyMenu").setIndex(0);
		press(FIRE);
	}

	/** The saved profile: the player, the money and the tank, as the RecordStore keeps it. */
	protected static byte[] profile() throws Exception {
		RecordStore store = RecordStore.openRecordStore("profiles", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/** Where the tank's save time stands in the profile record, past the player and the money. */
	protected static int timeOffset(byte[] record) throws Exception {
		// Layout walked: 12 bytes, two UTF strings, 16 bytes, two UTF strings, then 26 bytes; the
		// offset is the record length minus what is left.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		in.skipBytes(12);
		in.readUTF();
		in.readUTF();
		in.skipBytes(16);
		in.readUTF();
		in.readUTF();
		in.skipBytes(20 + 2 + 4);
		return record.length - in.available();
	}

	/** Moves the menu's cursor to the item and selects it, with the phone's direction keys. */
	protected static void choose(String menu, int index) {
		Menu m = menu(menu);
		// At most 10 moves, then the index must match.
		for (int i = 0; i < 10 && m.index != index; i++) {
			press(m.index < index ? GAME_DOWN : GAME_UP);
		}
		assertEquals(index, m.index);
		press(GAME_FIRE);
	}

	/** Opens the online menu's item. */
	protected static void online(int index) {
		home();
		choose("mainMenu", 2);
		assertEquals(100, Game.screenState);
		choose("onlineMenu", index);
	}

	/** From the main menu, opens the actions panel and selects the action. */
	protected static void action(int index) {
		home();
		choose("mainMenu", 1);
		assertEquals(22, Game.screenState);
		// The actions panel moves with left and right, not up and down.
		for (int i = 0; i < 10 && Game.selectedAction != index; i++) {
			press(Game.selectedAction < index ? RIGHT : LEFT);
		}
		press(FIRE);
	}

	protected static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// Names the screen the game is stuck in.
				throw new AssertionError("timed out in screen " + Game.screenState);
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
			// 120 ms each side keeps the key down across game frames and separates repeated
			// presses.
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

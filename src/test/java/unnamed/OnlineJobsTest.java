package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/** The online jobs, against the game server stand-in. */
public class OnlineJobsTest extends GameHarness {

	@BeforeClass
	public static void start() throws Exception {
		// The server first, so config.ini names its port when the game starts.
		startServer();
		startGame();
	}

	@Before
	public void toMainMenu() {
		home();
	}

	/** Fills the login form by multi-tap, each key once, and sends it with the left soft key. */
	static void login(int[] name, int[] password) {
		online(0);
		assertEquals(101, Game.screenState);
		type(name);
		// Down moves from the name field to the password field.
		press(GAME_DOWN);
		type(password);
		press(GAME_DOWN, SOFT1);
	}

	static void type(int[] keys) {
		// Hash deletes one char; 8 presses clear the longest field.
		for (int i = 0; i < 8 && ServerSync.textBuffers[ServerSync.activeField].length() > 0; i++) {
			press(HASH);
		}
		press(keys);
	}

	/** Waits for the answer's message and dismisses it. */
	static void message(int text) {
		waitFor(() -> Game.screenState == 105, 10000);
		assertSame(text(text), currentMessage());
		press(FIRE);
	}

	static GameServer.Player loggedIn() {
		if (ServerSync.playerIds[0] == 0 || !ServerSync.names[0].equals("gjm")) {
			// One press each of keys 4, 5 and 6 types "gjm".
			login(new int[] { 52, 53, 54 }, new int[] { 55, 56, 57 });
			// The message is either dismissed or the online menu is reached.
			waitFor(() -> Game.screenState == 105 || Game.screenState == 100, 10000);
			home();
		}
		return server.players.get("gjm");
	}

	/** A new name registers, the right password logs in, a wrong one is refused; 3 to 8 chars. */
	@Test
	public void loginRegistersLogsInAndRefuses() {
		// Two chars are too short: message 136 shows without a request.
		login(new int[] { 50, 51 }, new int[] { 53, 54, 55 });
		assertEquals(17, Game.screenState);
		assertSame(text(136), Game.messageText);

		// A new name registers, then the picture screen, 102, opens.
		login(new int[] { 50, 51, 52 }, new int[] { 53, 54, 55 });
		message(130);
		assertEquals("adg", server.players.get("adg").name);
		assertEquals(server.players.get("adg").id, ServerSync.playerIds[0]);
		assertEquals(102, Game.screenState);

		login(new int[] { 50, 51, 52 }, new int[] { 53, 54, 56 });
		// A wrong password brings back the login form and clears the player id.
		message(132);
		assertEquals(101, Game.screenState);
		assertEquals(0, ServerSync.playerIds[0]);

		login(new int[] { 50, 51, 52 }, new int[] { 53, 54, 55 });
		waitFor(() -> Game.screenState == 100, 10000);
		assertEquals(server.players.get("adg").id, ServerSync.playerIds[0]);
	}

	/** The chosen picture is sent with request 40 and kept. */
	@Test
	public void choosingAPictureSendsIt() {
		GameServer.Player player = loggedIn();
		online(1);
		assertEquals(102, Game.screenState);
		assertNotNull(ServerSync.avatarImage);
		int picture = ServerSync.pageIndex;
		press(RIGHT);
		assertEquals(picture + 1, ServerSync.pageIndex);
		press(FIRE);
		waitFor(() -> Game.screenState == 100, 10000);
		// The picture is kept on the server and in frames[0].
		assertEquals(picture + 1, player.picture);
		assertEquals(picture + 1, ServerSync.frames[0]);
	}

	/** The results go with request 20. */
	@Test
	public void uploadSendsTheResults() {
		GameServer.Player player = loggedIn();
		model().fishAge[0] = 0;
		ServerSync.levels[0] = 3;
		online(2);
		message(131);
		assertEquals(ServerSync.ratings[0], player.rating);
		assertEquals(3, player.level);
	}

	/** The tank saved with request 60 comes back with request 70. */
	@Test
	public void savedTankLoadsBack() {
		GameServer.Player player = loggedIn();
		Aquarium tank = model();
		tank.addFish((byte) 4);
		int fish = tank.fishCount;
		Game.moneyHave = 250;
		online(3);
		assertEquals(107, Game.screenState);
		confirmYes();
		message(143);
		assertNotNull(player.tank);

		// The tank changes after saving, so loading has something to restore.
		tank.removeFish(tank.maxSlot);
		Game.moneyHave = 7;
		online(4);
		assertEquals(106, Game.screenState);
		confirmYes();
		message(129);
		assertEquals(250, Game.moneyHave);
		assertEquals(fish, model().fishCount);
		assertEquals(4, model().fishType[fish - 1]);
	}

	/** The top list and the player's own place, scrolled with up and down. */
	@Test
	public void topListAndOwnPlace() {
		loggedIn();
		for (int i = 0; i < 12; i++) {
			GameServer.Player other = new GameServer.Player();
			// Ratings fall from 1000, so p0 heads the list in row 1 below row 0, the player.
			other.id = 100 + i;
			other.name = "p" + i;
			other.rating = 1000 - i;
			server.players.put(other.name, other);
		}
		online(5);
		waitFor(() -> Game.screenState == 103, 10000);
		assertEquals("p0", ServerSync.names[1]);
		assertEquals(1000, ServerSync.ratings[1]);
		press(DOWN);
		assertEquals(1, ServerSync.scrollTop);
		press(SOFT2);

		choose("onlineMenu", 6);
		waitFor(() -> Game.screenState == 103, 10000);
		// The own-place item sends request 90.
		assertEquals(Integer.valueOf(90), server.actions.get(server.actions.size() - 1));
		boolean own = false;
		for (int i = 1; i <= 10; i++) {
			own |= ServerSync.playerIds[i] == ServerSync.playerIds[0];
		}
		assertTrue(own);
	}

	/** Contest rules, send-and-show with request 80 back to the contest menu, info. */
	@Test
	public void contestMenu() {
		choose("mainMenu", 3);
		assertEquals(109, Game.screenState);
		choose("contestMenu", 0);
		assertSame(text(141), Game.scrollText);
		press(SOFT2);
		assertEquals(109, Game.screenState);
		// Requests sent so far; the contest send is the next one.
		int requests = server.actions.size();
		choose("contestMenu", 1);
		message(142);
		assertEquals(Integer.valueOf(80), server.actions.get(requests));
		assertEquals(109, Game.screenState);
		choose("contestMenu", 2);
		assertSame(text(145), Game.scrollText);
	}
}

/*
 * Checks the rules the jobs rest on by calling the game's classes directly instead of pressing
 * keys. The game is started so its texts, fonts and settings are loaded, then hidden so its loop
 * idles. Most tests set static fields on ServerSync, KeyHandler, Game or Config, so several put
 * those fields back before they end. Tank tests build their own Aquarium(false) unless they need
 * the game's own model.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import phone.Midlet;

/** The rules the jobs rest on, in a started game whose loop is paused. */
public class RulesTest extends GameHarness {

	@BeforeClass
	public static void start() throws Exception {
		writeConfig();
		startGame();
		Midlet.canvas.hideNotify();
	}

	@Test
	public void menuWrapsAroundAndSkipsDisabledItems() {
		// Four items with item 1 disabled: next from 0 skips to 2, two more nexts go to 3 and wrap
		// to 0, previous from 0 wraps to 3, and previous from 2 skips 1 to land on 0.
		Menu menu = new Menu(new StyledText[] { text(0), text(1), text(3), text(4) });
		menu.setEnabled(1, false);
		menu.next();
		assertEquals(2, menu.index);
		menu.next();
		menu.next();
		assertEquals(0, menu.index);
		menu.previous();
		assertEquals(3, menu.index);
		menu.setIndex(2);
		menu.previous();
		assertEquals(0, menu.index);
	}

	/**
	 * One press and release, then a single pass of ServerSync's input step, so each call feeds
	 * exactly one key to the text entry.
	 */
	private static void key(int code) {
		KeyHandler.setKeyState(code, true);
		KeyHandler.setKeyState(code, false);
		ServerSync.handleInput();
	}

	@Test
	public void multiTapCyclesTimesOutDeletesAndStopsAtEight() {
		// Sets up field 0 as an empty, active text field with the cursor at 0; textEntry is
		// switched off again at the end because these statics are shared.
		ServerSync.activeField = 0;
		ServerSync.textBuffers[0].setLength(0);
		ServerSync.cursorPos[0] = 0;
		ServerSync.textEntry = true;
		// Two taps of key 50 cycle its letters from a to b within one character.
		key(50);
		key(50);
		assertEquals("b", ServerSync.textBuffers[0].toString());
		// Moving lastKeyTime back past repeatDelay and running one input pass ends the character,
		// so the next 50 starts a new a.
		ServerSync.lastKeyTime -= ServerSync.repeatDelay + 1;
		ServerSync.handleInput();
		key(50);
		assertEquals("ba", ServerSync.textBuffers[0].toString());
		// Key 51 adds a letter and key 35 deletes it, leaving "ba"; key 52 then adds g.
		key(51);
		key(35);
		assertEquals("ba", ServerSync.textBuffers[0].toString());
		key(52);
		assertEquals("bag", ServerSync.textBuffers[0].toString());
		// Keys 53 to 57 add j, m, p, t and w, filling 8 chars; the final 50 adds nothing because
		// the field stops at eight.
		for (int k = 53; k <= 57; k++) {
			key(k);
		}
		key(50);
		assertEquals("bagjmptw", ServerSync.textBuffers[0].toString());
		ServerSync.textEntry = false;
	}

	@Test
	public void propertyFileKeysValuesAndDefaults() {
		// The expected values come from rules.ini in the test resources. For a missing key, lookup
		// returns the key itself and lookupInt returns the default it is given.
		PropertyFile props = new PropertyFile("rules.ini");
		assertEquals(12, props.lookupInt("speed", 0));
		assertEquals("y", props.lookup("name=x"));
		assertEquals(5, props.lookupInt("count", 5));
		assertEquals(7, props.lookupInt("missing", 7));
		assertEquals("missing", props.lookup("missing"));
		assertEquals("oequals", props.lookup(""));
	}

	@Test
	public void styledTextWrapsAtWordsAndLineBreaks() {
		// wrap returns the number of lines. At width 1000 the words fit on 1 line, at a third of
		// their width they take 4, and each ^ forces a break, giving 3. A word wider than the
		// width still takes one line of its own and is not split, giving 3, 2 and 1 lines.
		StyledText words = new StyledText("one two three four");
		assertEquals(1, words.wrap(1000));
		assertEquals(4, new StyledText("one two three four").wrap(words.width / 3));
		assertEquals(3, new StyledText("one ^two ^three").wrap(1000));
		int narrow = new StyledText("verylongword").width - 5;
		assertEquals(3, new StyledText("a verylongword b").wrap(narrow));
		assertEquals(2, new StyledText("verylongword b").wrap(narrow));
		assertEquals(1, new StyledText("verylongword").wrap(narrow));
	}

	@Test
	public void cheatSequencesToggleOnlyWhenEnteredInARow() {
		// The flag is read first because another run may have left it toggled. An extra key inside
		// the sequence, or a sequence without its leading 48, must leave the flag unchanged.
		boolean fps = KeyHandler.cheatFlags[0];
		for (int code : new int[] { 48, 57, 57, 49, 49 }) {
			KeyHandler.setKeyState(code, true);
		}
		assertEquals(fps, KeyHandler.cheatFlags[0]);
		for (int code : new int[] { 57, 49, 49, 57, 49, 49 }) {
			KeyHandler.setKeyState(code, true);
		}
		assertEquals(fps, KeyHandler.cheatFlags[0]);
	}

	@Test
	public void spriteCountsFramesFromItsSheet() {
		// A 60×10 sheet of 15×10 cells is one row of 4 frames, and a 30×20 sheet is a 2×2 grid
		// marked multiRow, also 4 frames. nextFrame returns true only on the call that wraps back
		// to frame 0, which is the fourth call here.
		AnimatedSprite strip = new AnimatedSprite(Image.createImage(60, 10), (short) 15, (short) 10);
		assertEquals(4, strip.sequence.length);
		AnimatedSprite grid = new AnimatedSprite(Image.createImage(30, 20), (short) 15, (short) 10);
		assertTrue(grid.multiRow);
		assertEquals(4, grid.sequence.length);
		assertFalse(grid.nextFrame());
		grid.nextFrame();
		grid.nextFrame();
		assertTrue(grid.nextFrame());
		assertEquals(0, grid.frameIndex);
	}

	@Test
	public void cellsAreDrawnFlippedAndTurnedFromTheirPlace() {
		// The sheet is red on its left 10×10 cell and blue on its right one. For each of the align
		// values 2, 5 and 7, the right cell at source x 10 is drawn, and the screen's centre pixel
		// must be blue. A fresh immutable copy of the sheet is passed each time.
		Image sheet = Image.createImage(20, 10);
		Graphics g = sheet.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 10, 10);
		g.setColor(0x0000ff);
		g.fillRect(10, 0, 10, 10);
		Image screen = Image.createImage(10, 10);
		int[] pixel = new int[1];
		for (int align : new int[] { 2, 5, 7 }) {
			GameCanvas.drawImageAligned(screen.getGraphics(), Image.createImage(sheet), 10, 0, 10, 10, align, 0, 0);
			screen.getRGB(pixel, 0, 1, 5, 5, 1, 1);
			assertEquals("align " + align, 0x0000ff, pixel[0] & 0xffffff);
		}
	}

	@Test
	public void scrollingBackFromTheEdgePaddingMovesOnlyAsFarAsAsked() {
		// The width is changed only while the tank and its map are built, then put back because
		// Config is shared.
		int width = Config.screenWidth;
		Config.screenWidth = 170; // neither 170 nor 220 is a whole number of 16 pixel tiles
		TileMap map = new Aquarium(false).tileMap;
		Config.screenWidth = width;
		// Forty scrolls of 8 on each axis reach the far corner, so the 1 pixel step back starts
		// from the edge.
		for (int i = 0; i < 40; i++) {
			map.scroll(8, 8);
		}
		int x = map.getViewX(), y = map.getViewY();
		map.scroll(-1, -1);
		assertEquals(x - 1, map.getViewX());
		assertEquals(y - 1, map.getViewY());
	}

	@Test
	public void fishSlotsStayWithinTheirBounds() {
		// Twenty fish fill the slots and a 21st is refused. Removing slot 19 drops maxSlot to 18,
		// removing slot 0 raises minSlot to 1, and a second removal of slot 0 fails, leaving 18
		// fish. The next fish takes free slot 0, and minSlot returns to 0.
		Aquarium tank = new Aquarium(false);
		for (int i = 0; i < 20; i++) {
			assertTrue(tank.addFish((byte) 1));
		}
		assertFalse(tank.addFish((byte) 1));
		assertTrue(tank.removeFish(19));
		assertEquals(18, tank.maxSlot);
		assertTrue(tank.removeFish(0));
		assertEquals(1, tank.minSlot);
		assertFalse(tank.removeFish(0));
		assertEquals(18, tank.fishCount);
		tank.addFish((byte) 2);
		assertEquals(2, tank.fishType[0]);
		assertEquals(0, tank.minSlot);
		assertTrue(tank.removeFish(0));
		// Once every slot is emptied, fishCount, minSlot and maxSlot must all be 0.
		for (int i = 1; i <= 18; i++) {
			tank.removeFish(i);
		}
		assertEquals(0, tank.fishCount);
		assertEquals(0, tank.minSlot);
		assertEquals(0, tank.maxSlot);
	}

	@Test
	public void feederDropsSevenAtMostEvery400Ms() {
		// With 10 in stock, one held fire drops 7 food and leaves 3. A second pass with no update
		// between drops nothing. After 450 ms and an update, another 7 drop although only 3
		// remained, giving stock -4 and 14 food. A further round leaves 14. fire is cleared at the
		// end because KeyHandler is shared.
		Aquarium tank = new Aquarium(false);
		tank.foodStock = 10;
		tank.startFeeding();
		KeyHandler.fire = true;
		tank.handleInput();
		assertEquals(3, tank.foodStock);
		assertEquals(7, tank.foodCount);
		tank.handleInput();
		assertEquals(3, tank.foodStock);
		sleep(450);
		tank.update();
		tank.handleInput();
		assertEquals(-4, tank.foodStock);
		assertEquals(14, tank.foodCount);
		sleep(450);
		tank.update();
		tank.handleInput();
		assertEquals(14, tank.foodCount);
		KeyHandler.fire = false;
	}

	@Test
	public void restoreCatchesUpTheTimeAway() throws Exception {
		Aquarium saved = new Aquarium(false);
		saved.addFish((byte) 0);
		saved.fishFullness[0] = 0x30000;
		saved.fishAge[0] = 1000;
		saved.foodStock = 7;
		saved.startFeeding();
		KeyHandler.fire = true;
		saved.handleInput();
		KeyHandler.fire = false;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		saved.save(new DataOutputStream(bytes));
		byte[] record = bytes.toByteArray();
		// Overwrites the long at offset 0 of the saved bytes with a time one hour back, so restore
		// catches up 3600 s.
		ByteBuffer.wrap(record).putLong(0, System.currentTimeMillis() - 3600000L);

		Aquarium tank = new Aquarium(false);
		tank.restore(new DataInputStream(new ByteArrayInputStream(record)));
		assertEquals(1, tank.fishCount);
		// Over the hour, age rises by 3600 within 1, and aquaHealth falls from 0x40000 by 3600 >>
		// 5 = 112. Oxygen ends full at 0x40000.
		assertEquals(1000 + 3600, tank.fishAge[0], 1);
		assertEquals(0x40000 - (3600 >> 5), tank.aquaHealth, 1);
		assertEquals(0x40000, tank.oxygen);
		assertTrue("the food went to the hungry fish", tank.foodCount < 7);
		assertTrue(tank.fishFullness[0] > 0x30000 - 1800);
	}

	@Test
	public void profileSavesAndLoadsBack() {
		ServerSync.names[0] = "abc";
		ServerSync.passwords[0] = "pwd";
		ServerSync.playerIds[0] = 5;
		ServerSync.frames[0] = 3;
		Game.moneyHave = 123;
		model().addFish((byte) 6);
		int fish = model().fishCount;
		ServerSync.save(false);
		// Name, id, frame, money and the added fish are cleared before load(false), which must
		// bring each back and also copy the name into textBuffers[0]; the password is left as
		// saved.
		ServerSync.names[0] = "";
		ServerSync.playerIds[0] = 0;
		ServerSync.frames[0] = 0;
		Game.moneyHave = 0;
		model().removeFish(model().maxSlot);
		ServerSync.load(false);
		assertEquals("abc", ServerSync.names[0]);
		assertEquals("pwd", ServerSync.passwords[0]);
		assertEquals(5, ServerSync.playerIds[0]);
		assertEquals(3, ServerSync.frames[0]);
		assertEquals(123, Game.moneyHave);
		assertEquals(fish, model().fishCount);
		assertEquals("abc", ServerSync.textBuffers[0].toString());
	}

	/** Answers every request with the status and body given. */
	private static int answer(int status, byte[] body) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		String url = ServerSync.serverUrl;
		ServerSync.serverUrl = "http://localhost:" + http.getAddress().getPort() + "/";
		try {
			new ServerSync().submit(80);
			sleep(100);
			waitFor(() -> !ServerSync.running, 5000);
			return ServerSync.errorCode;
		} finally {
			ServerSync.serverUrl = url;
			http.stop(0);
		}
	}

	@Test
	public void errorAnswersBecomeErrorCodes() throws Exception {
		// A 4-byte body gives back its int, 100, as the code, and status 500 gives 110. The last
		// two answers both start with a zero int. The one whose second int is 4, followed by 4
		// bytes, gives 140. The one whose second int is 15, followed by 15 bytes, gives 0.
		assertEquals(100, answer(200, new byte[] { 0, 0, 0, 100 }));
		assertEquals(110, answer(500, new byte[0]));
		assertEquals(140, answer(200, new byte[] { 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0 }));
		assertEquals(0, answer(200, new byte[] { 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }));
	}
}

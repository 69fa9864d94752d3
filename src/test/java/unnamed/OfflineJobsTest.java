package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Image;

import phone.Midlet;

/** The jobs of the game's own screens, in one started game. */
public class OfflineJobsTest extends GameHarness {

	@BeforeClass
	public static void start() throws Exception {
		writeConfig();
		startGame();
	}

	@Before
	public void toMainMenu() {
		home();
		// Tests count on 300 money at the start.
		Game.moneyHave = 300;
	}

	/** Settings, image cache, fonts and texts are loaded and the menu reads. */
	@Test
	public void startLoadsEverythingIntoTheMainMenu() {
		// Every image named in the config has been cached.
		assertEquals(Config.graphNames.length, Midlet.cacheIndex);
		assertEquals(220, Config.screenHeight);
		assertEquals("http", ServerSync.serverUrl.substring(0, 4));
		StyledText aquarium = text(0);
		assertTrue(aquarium.width > 0);
		for (short code : aquarium.codes) {
			// A negative code is a char with no glyph.
			assertTrue("every char of a menu item has a glyph", code >= 0);
		}
		assertTrue(StyledText.fontHeight >= 8);
	}

	/** The tank lives, scrolls on the arrows and opens the actions on the left soft key. */
	@Test
	public void aquariumViewScrollsAndOpensTheActions() {
		model().addFish((byte) 0);
		choose("mainMenu", 0);
		assertEquals(9, Game.screenState);
		// The fish just added sits at maxSlot.
		AnimatedSprite fish = model().fish[model().maxSlot];
		int x = fish.posX, y = fish.posY;
		// Up to 10 s for the fish to move away from where it started.
		waitFor(() -> fish.posX != x || fish.posY != y, 10000);

		int viewX = model().tileMap.getViewX();
		hold(RIGHT, 300);
		assertTrue(model().tileMap.getViewX() > viewX);
		int viewY = model().tileMap.getViewY();
		hold(57, 300); // 9: down and right
		assertTrue(model().tileMap.getViewY() > viewY);

		press(SOFT1);
		assertEquals(22, Game.screenState);
		press(SOFT2);
		assertEquals(9, Game.screenState);
		// Hash leaves the tank view for the main menu.
		press(HASH);
		assertEquals(5, Game.screenState);
	}

	/** The feeder drops food, the fish eat it, the left soft key ends feeding. */
	@Test
	public void feedingDropsFoodThatTheFishEat() {
		Aquarium tank = model();
		// Eight fish of kind 2, each with fishFullness set to 0x20000.
		for (int i = 0; i < 8; i++) {
			tank.addFish((byte) 2);
			tank.fishFullness[tank.maxSlot] = 0x20000;
		}
		tank.foodStock = 350;
		action(0);
		assertEquals(9, Game.screenState);
		assertTrue(tank.feeding);
		int food = tank.foodCount;
		press(FIRE);
		// One press drops 7: stock 350 to 343 and seven more pieces in the tank.
		assertEquals(343, tank.foodStock);
		assertEquals(food + 7, tank.foodCount);
		// At least one piece eaten within 30 s.
		waitFor(() -> tank.foodCount < food + 7, 30000);

		press(SOFT1);
		assertFalse(tank.feeding);
		assertEquals(9, Game.screenState);
	}

	/** Food and a tank level are bought from the money; level 4 and too little money. */
	@Test
	public void buyingFoodAndUpgradingTheTank() {
		Aquarium tank = model();
		// With no food the first action opens the food shop (15) instead of feeding (9).
		tank.foodStock = 0;
		tank.setLevel(2);
		action(0);
		assertEquals(15, Game.screenState);
		press(FIRE);
		assertEquals(17, Game.screenState);
		assertEquals(350, tank.foodStock);
		// 350 food costs 20: 300 to 280.
		assertEquals(280, Game.moneyHave);

		action(5);
		assertEquals(16, Game.screenState);
		press(FIRE);
		assertEquals(3, tank.level);
		// Level 2 to 3 costs 100: 280 to 180.
		assertEquals(180, Game.moneyHave);

		tank.setLevel(4);
		action(5);
		// At level 4 message 113 shows instead of the upgrade screen.
		assertEquals(17, Game.screenState);
		assertSame(text(113), Game.messageText);

		tank.setLevel(2);
		// 10 is too little for the upgrade: screen 18, level unchanged.
		Game.moneyHave = 10;
		action(5);
		press(FIRE);
		assertEquals(18, Game.screenState);
		assertEquals(2, tank.level);
	}

	/** Browse the shop and buy a fish; a full tank offers selling, no money a top-up. */
	@Test
	public void fishShopSellsTheChosenKind() {
		Aquarium tank = model();
		action(4);
		assertEquals(14, Game.screenState);
		assertEquals(0, Game.selectedFish);
		press(RIGHT, RIGHT);
		assertEquals(2, Game.selectedFish);
		press(LEFT);
		assertEquals(1, Game.selectedFish);
		int fish = tank.fishCount;
		press(SOFT1);
		confirmYes();
		assertEquals(17, Game.screenState);
		assertEquals(fish + 1, tank.fishCount);
		assertEquals(1, tank.fishType[tank.maxSlot]);
		assertEquals(300 - Aquarium.fishPrices[1], Game.moneyHave);

		Game.moneyHave = 10;
		// Fire closes the message; soft key 1 buys again, now with 10.
		press(FIRE, SOFT1);
		assertEquals(18, Game.screenState);

		// addFish returns false once the tank is full.
		while (tank.addFish((byte) 0)) {
		}
		Game.moneyHave = 300;
		// Soft key 2 leaves screen 18; soft key 1 tries to buy into the full tank.
		press(SOFT2, SOFT1);
		confirmYes();
		assertEquals(19, Game.screenState);
		// The sell screen remembers the shop, so soft key 2 goes back there.
		assertTrue(Game.returnToShop);
		// A full tank holds 20 fish.
		assertEquals(20, tank.fishCount);
		press(SOFT2);
		assertEquals(14, Game.screenState);
	}

	/** Browse the living fish and sell one; an empty tank shows a notice. */
	@Test
	public void sellingTakesTheFishOut() {
		Aquarium tank = model();
		while (tank.fishCount > 0) {
			tank.removeFish(tank.maxSlot);
		}
		action(2);
		assertEquals(17, Game.screenState);
		assertSame(text(27), Game.messageText);

		tank.addFish((byte) 3);
		tank.addFish((byte) 5);
		action(2);
		assertEquals(19, Game.screenState);
		// The cursor starts at slot 0; right selects the kind 5 fish, leaving the kind 3 one.
		assertEquals(0, Game.selectedSlot);
		press(RIGHT);
		assertEquals(1, Game.selectedSlot);
		press(SOFT1);
		confirmYes();
		assertEquals(17, Game.screenState);
		assertSame(text(54), Game.messageText);
		assertEquals(1, tank.fishCount);
		assertEquals(3, tank.fishType[tank.maxSlot]);
	}

	/** The status screen cleans a dirty tank on the left soft key. */
	@Test
	public void tankStatusCleansADirtyTank() {
		model().aquaHealth = 100000;
		action(1);
		assertEquals(20, Game.screenState);
		press(SOFT1);
		// Cleaning sets aquaHealth to 262144 whatever it was.
		assertEquals(262144, model().aquaHealth);
	}

	/** The emulator's SMS never pays: the failure message shows and the money stays. */
	@Test
	public void smsTopUpFailsOnTheEmulator() {
		action(3);
		assertEquals(13, Game.screenState);
		press(FIRE);
		// The SMS is sent in the background, so the result screen comes later.
		waitFor(() -> Game.screenState == 17, 10000);
		assertSame(text(125), Game.messageText);
		assertEquals(300, Game.moneyHave);
	}

	/** Help pages scroll, the icon page places its icons, about shows the version. */
	@Test
	public void helpAndAboutShowTheirPages() {
		choose("mainMenu", 4);
		assertEquals(7, Game.screenState);
		choose("helpMenu", 1);
		assertEquals(21, Game.screenState);
		assertSame(text(79), Game.scrollText);
		press(DOWN);
		// One press of down scrolls the page.
		assertTrue(Game.scrollY > 1);
		press(SOFT2);
		assertEquals(7, Game.screenState);
		choose("helpMenu", 4);
		assertSame(text(85), Game.scrollText);
		// Icon 10 is placed below icon 0.
		assertTrue(Game.scrollPositions[10] > Game.scrollPositions[0]);
		home();

		choose("mainMenu", 5);
		assertEquals(21, Game.screenState);
		// The text is held as glyph codes, so the version is compared as codes too.
		assertTrue(contains(text(12).codes, new StyledText("1.0.0").codes));
	}

	/** Hidden, the loop idles; shown again from the tank view, the main menu comes back. */
	@Test
	public void pauseIdlesAndResumesOnTheMainMenu() {
		choose("mainMenu", 0);
		assertEquals(9, Game.screenState);
		// Hiding pauses the game and drops it to the main menu.
		Midlet.canvas.hideNotify();
		assertTrue(Midlet.paused);
		assertEquals(5, Game.screenState);
		// The first sleep lets a running frame end; frameStart must then stay still for 600 ms.
		sleep(600);
		long frame = Midlet.frameStart;
		sleep(600);
		assertEquals(frame, Midlet.frameStart);
		Midlet.canvas.showNotify();
		waitFor(() -> Midlet.frameStart != frame, 2000);
		assertEquals(5, Game.screenState);
	}

	/** 9-1-1 and 1-9-9 toggle the overlays, which the canvas draws at the screen's top left. */
	@Test
	public void keySequencesToggleTheOverlays() {
		// Each sequence starts with key 0; pressed twice, it turns its flag on and then off.
		int[][] sequences = {{48, 57, 49, 49}, {48, 49, 57, 57}};
		for (int i = 0; i < sequences.length; i++) {
			press(sequences[i]);
			assertTrue(KeyHandler.cheatFlags[i]);
			assertTrue("overlay " + i + " on screen", overlayShown());
			press(sequences[i]);
			assertFalse(KeyHandler.cheatFlags[i]);
			assertFalse(overlayShown());
		}
	}

	/** Paints the game's canvas into an image and looks for the overlay's white text at its top left. */
	private static boolean overlayShown() {
		// Any pure white pixel in the top left 24 by 12 counts, alpha ignored, so nothing else
		// white may show there.
		Image screen = Image.createImage(Midlet.canvas.getWidth(), Midlet.canvas.getHeight());
		Midlet.canvas.paint(screen.getGraphics());
		int[] rgb = new int[24 * 12];
		screen.getRGB(rgb, 0, 24, 0, 0, 24, 12);
		for (int pixel : rgb) {
			if ((pixel & 0xFFFFFF) == 0xFFFFFF) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty part is always found.
	 */
	private static boolean contains(short[] codes, short[] part) {
		for (int i = 0; i + part.length <= codes.length; i++) {
			int j = 0;
			while (j < part.length && codes[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return true;
			}
		}
		return false;
	}
}

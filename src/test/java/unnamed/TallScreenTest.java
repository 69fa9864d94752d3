/*
 * Starts a 240x320 device with a matching config.ini and checks the wide layout: a preview tank
 * drawn from the 320-high aquarium picture with no tile map, a mirrored swimming fish, and STAR
 * moving from screen 9 to 22.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A 240x320 config.ini on a 240x320 screen takes the wide layout. */
public class TallScreenTest extends GameHarness {

	@BeforeClass
	public static void start() throws Exception {
		writeConfig("scr_width=240", "scr_height=320");
		startGame("--resizableDevice", "240", "320");
	}

	@Test
	public void tankIsDrawnTurnedFromTheAquariumPicture() {
		assertTrue(Game.wideScreen);
		assertEquals("aquarium", Config.graphNames[0]);
		Aquarium tank = model();
		assertTrue(tank.preview);
		assertNull(tank.tileMap);
		assertEquals(320, Aquarium.backgroundImage.getHeight());
		tank.addFish((byte) 8);
		choose("mainMenu", 0);
		assertEquals(9, Game.screenState);
		AnimatedSprite fish = tank.fish[tank.maxSlot];
		waitFor(() -> fish.posX > 0, 5000);
		assertTrue(fish.mirrored);
		// After 300 ms screen 9 must still be showing.
		sleep(300);
		assertEquals(9, Game.screenState);
		press(STAR);
		assertEquals(22, Game.screenState);
	}
}

/*
 * Shows an error and checks that the soft key, fire and a change to state 5 all leave screen 11 in
 * place with the MIDlet running, until key code 48, the 0 key, ends it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Midlet;

/** The error screen holds until key 0 ends the MIDlet. */
public class ErrorScreenTest extends GameHarness {

	@BeforeClass
	public static void start() throws Exception {
		writeConfig();
		startGame();
	}

	@Test
	public void errorScreenHoldsUntilKeyZero() {
		Midlet.showError("Not loaded: test");
		assertEquals(11, Game.screenState);
		press(SOFT2, FIRE);
		Game.changeState((byte) 5, null);
		assertEquals(11, Game.screenState);
		assertTrue(Midlet.running);
		press(48);
		assertFalse(Midlet.running);
	}
}

/*
 * Sets the money, exits through main menu item 6 and answers its question with yes, then reads the
 * money back from the saved profile record.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Midlet;

/** Exit from the main menu ends the MIDlet and saves its state. */
public class ExitTest extends GameHarness {

	@BeforeClass
	public static void start() throws Exception {
		writeConfig();
		startGame();
	}

	@Test
	public void exitSavesAndEnds() throws Exception {
		Game.moneyHave = 77;
		choose("mainMenu", 6);
		assertEquals(6, Game.screenState);
		confirmYes();
		assertFalse(Midlet.running);
		sleep(500);
		byte[] record = profile();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		// The money is the short standing 4 bytes before the tank's save time, which timeOffset
		// locates; skipping to that point and reading 2 bytes must give 77.
		in.skipBytes(timeOffset(record) - 4);
		assertEquals(77, in.readShort());
	}
}

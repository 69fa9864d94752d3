package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends GameHarness {

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		startGame();
	}

	@Test
	public void startsIntoTheMainMenu() {
		assertEquals(5, GameCanvas2.screenState);
	}
}

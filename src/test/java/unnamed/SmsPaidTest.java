/*
 * Drives the paid top-up path from an empty purse to a sent SMS and a completed fish purchase.
 * payingSms registers proxy-built "sms" connections with ImplFactory so that each payload text set
 * on a message is recorded in sent. The test then checks the screen states along the path, the
 * credited Game.price, the payload "aq101", and that a fish is bought for fishPrices[0].
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** The paid SMS branch: only through this test's own SMS stand-in, which sends every message. */
public class SmsPaidTest extends GameHarness {

	/**
	 * Static and never cleared, so it keeps payloads across every test in this class.
	 */
	static final List<String> sent = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		writeConfig();
		startGame();
	}

	/** This test's own SMS connections: each message sent is kept, so the top-up is paid. */
	static void payingSms() {
		TextMessage message = (TextMessage) Proxy.newProxyInstance(SmsPaidTest.class.getClassLoader(),
				new Class<?>[] { TextMessage.class }, (proxy, method, args) -> {
					if (method.getName().equals("setPayloadText")) {
						sent.add((String) args[0]);
					}
					return null;
				});
		MessageConnection connection = (MessageConnection) Proxy.newProxyInstance(SmsPaidTest.class.getClassLoader(),
				new Class<?>[] { MessageConnection.class },
				(proxy, method, args) -> method.getName().equals("newMessage") ? message : null);
		// Must run before the game opens an "sms" connection, since the delegate hands back the
		// same recording connection each time.
		ImplFactory.registerGCF("sms", Proxy.newProxyInstance(SmsPaidTest.class.getClassLoader(),
				new Class<?>[] { ConnectorDelegate.class }, (proxy, method, args) -> connection));
	}

	@Test
	public void paidTopUpRepeatsThePurchase() {
		payingSms();
		Aquarium tank = model();
		int fish = tank.fishCount;
		// With no money the purchase cannot be paid, which leads to the top-up question on screen
		// 18.
		Game.moneyHave = 0;
		action(4);
		press(SOFT1);
		assertEquals(18, Game.screenState);
		confirmYes();
		assertEquals(13, Game.screenState);
		press(FIRE);
		// Allows up to 10000 ms for the send to end on the message screen 17.
		waitFor(() -> Game.screenState == 17, 10000);
		assertSame(text(124), Game.messageText);
		assertEquals(Game.price, Game.moneyHave);
		assertEquals("aq101", sent.get(0));

		press(FIRE);
		waitFor(() -> tank.fishCount == fish + 1, 5000);
		// Credited Game.price minus the first fish price is what remains after the repeated
		// purchase.
		assertEquals(Game.price - Aquarium.fishPrices[0], Game.moneyHave);
	}
}

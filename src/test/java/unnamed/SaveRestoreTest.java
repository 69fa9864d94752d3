/*
 * Plays a feeding and a fish purchase through the menus so the game saves its profile. It then
 * fakes a later start by editing the stored record, clearing the live state and showing the canvas
 * again. The assertions check that the money, fish count and fish type come back, and that restore
 * applies a day of ageing, eating and tank wear.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Midlet;

/** The profile and tank are kept in the RecordStore and restored on the next start. */
public class SaveRestoreTest extends GameHarness {

	@BeforeClass
	public static void start() throws Exception {
		writeConfig();
		startGame();
	}

	@Test
	public void purchaseIsSavedAndRestoredWithTheTimeAway() throws Exception {
		Aquarium tank = model();
		tank.addFish((byte) 0);
		tank.fishFullness[tank.maxSlot] = 0x20000;
		tank.foodStock = 350;
		tank.setLevel(2);
		// With 350 in stock, action 0 starts feeding. FIRE drops food and SOFT1 ends feeding,
		// leaving food in the water for the restore to feed to the hungry fish.
		action(0);
		press(FIRE);
		press(SOFT1);
		int food = tank.foodCount;
		assertTrue(food > 0);
		action(4);
		press(SOFT1);
		confirmYes();
		assertEquals(17, Game.screenState);
		short money = Game.moneyHave;
		int fish = tank.fishCount;
		int age = tank.fishAge[0];

		// The next start, a day later: the saved time is moved back and the start's restore runs
		Midlet.canvas.hideNotify();
		byte[] record = profile();
		ByteBuffer buffer = ByteBuffer.wrap(record);
		int at = timeOffset(record);
		// Only the save time found by timeOffset is changed, moved back 86,400,000 ms, and the
		// whole record is written back as record 1.
		buffer.putLong(at, buffer.getLong(at) - 86400000L);
		RecordStore store = RecordStore.openRecordStore("profiles", false);
		store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();
		Game.moneyHave = 0;
		tank.removeFish(0);
		ServerSync.reset();
		Midlet.canvas.showNotify();

		assertEquals(money, Game.moneyHave);
		assertEquals(fish, tank.fishCount);
		assertEquals(0, tank.fishType[0]);
		assertTrue(tank.fishAge[0] >= age + 86400);
		assertTrue("the hungry fish ate the food left", tank.foodCount < food);
		// aquaHealth starts full at 262144 and loses 86400 × 2 / 32 = 5400, giving 256744 within
		// 64.
		assertEquals("a day of 2 fish wears the tank", 262144 - 86400 * 2 / 32, tank.aquaHealth, 64);
	}
}

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The shop (the left soft key in game): lives and items bought with the score. */
public class ShopTest
{
	Phone phone = new Phone();

	@After
	public void retire()
	{
		phone.retire();
	}

	@Test
	public void theShopSellsLivesAndItemsOnlyForAScoreThatCoversThePrice()
	{
		phone.newGame();
		SelfTank me = phone.self();
		int lives = me.getLife();
		phone.tap(Phone.SOFT_LEFT);
		phone.awaitState(15);
		// With a score of 0 the 8000 price is refused: state 17, with score and lives untouched.
		phone.tap(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);	// two lives, 8000 for a score of 0
		phone.awaitState(16);							// 确认购买
		phone.press(Phone.FIRE);						// 是
		phone.awaitState(17);							// 分数不足
		phone.release(Phone.FIRE);
		assertEquals(0, me.getScore());
		assertEquals(lives, me.getLife());
		phone.tap(Phone.LEFT);
		phone.awaitState(15);

		phone.paused(() -> Phone.set(me, "iScore", 10000));
		// A life and the first item cost 7000 in all, so 10000 leaves 3000.
		phone.tap(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.FIRE, Phone.FIRE);	// a life and the first item, 7000
		phone.awaitState(15);
		// Awaited, because the score can change on the game thread after state 15 is seen.
		Phone.await("the purchase", 2000, () -> me.getScore() == 3000);
		assertEquals(lives + 1, me.getLife());
		assertArrayEquals(new int[] { 1, 0, 0, 0, 0 }, phone.items());
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitState(6);
	}
}

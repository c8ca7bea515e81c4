import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** A stage played from the keys: the tank, its shots, the super shot, the items, and the enemies. */
public class StageTest
{
	Phone phone = new Phone();

	@After
	public void retire()
	{
		phone.retire();
	}

	@Test
	public void theTankMovesTurnsBreaksBricksFiresItsSuperShotAndUsesAnItemWhileEnemiesComeIn()
	{
		phone.newGame();
		SelfTank me = phone.self();
		phone.paused(() -> me.setProtect(1000000));		// no enemy shot ends the test early
		phone.hold(Phone.UP, 300);
		// From its start, 300 ms of UP moves the tank above y 192.
		assertTrue(me.getY() < 192);
		// A short press only turns the tank: RIGHT gives direction 4, UP gives 1.
		phone.hold(Phone.RIGHT, 100);
		assertEquals(4, me.iDirection);
		phone.hold(Phone.UP, 100);
		assertEquals(1, me.iDirection);

		// the bricks ahead, rows 16-17 of the map
		int bricks = bricks(me);
		phone.hold(Phone.FIRE, 100);
		Phone.await("a shot into the bricks", 5000, () -> bricks(me) < bricks);

		// 1 held charges the super shot, and its release fires it; 1 also chose the item to its left
		phone.press("1");
		Phone.await("a full charge", 5000, () -> me.getEnergyValue() >= SelfTank.getMaxEnergyValue());
		phone.release("1");
		Phone.await("the super shot", 2000, () -> me.bullet[0].getState() == 1 && me.bullet[0].getDamageLevel() == 2);
		assertEquals(0, me.getEnergyValue());
		// 1 moved the choice left from the first item, round to the fifth.
		assertEquals(5, phone.canvas.getItemChoice());

		// 3 chooses the item to the right, round to the first (a level up), and uses it
		phone.items()[0] = 1;
		// With the game thread held, the key event moves the choice to 1 but no frame runs, so the
		// release below is what uses the item.
		phone.paused(() -> {
			phone.press("3");
			Phone.await("the choice", 2000, () -> phone.canvas.getItemChoice() == 1);
		});
		phone.release("3");
		Phone.await("the item used", 2000, () -> phone.items()[0] == 0);
		assertEquals(1, me.getLevel());

		Phone.await("an enemy on its way", 20000, () -> {
			for (EnemyTank e : phone.enemies())
				if (e.getState() == 1 && e.getY() > 0)
					return true;
			return false;
		});
		Phone.await("an enemy's shot", 20000, () -> {
			for (EnemyTank e : phone.enemies())
				if (e.bullet[0].getState() != 0)
					return true;
			return false;
		});
	}

	/** The brick quarters in the tank's column at rows 16-17. */
	private static int bricks(SelfTank me)
	{
		int n = 0;
		// Layer 0 holds 4-pixel cells, so 8-pixel rows 16-17 are rows 32-35, and x/4 to x/4 + 3
		// cover the tank's 16 pixels: x 64 gives columns 16-19.
		for (int i = 32; i < 36; i++)
			for (int j = me.getX() / 4; j < me.getX() / 4 + 4; j++)
				if (MySprite.tlmap[0][i][j] != 0)
					n++;
		return n;
	}
}

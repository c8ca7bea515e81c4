/*
 * Checks the stage's rules by calling the game's own methods rather than pressing keys. One phone
 * starts a stage once for the whole class, and retire leaves its game thread blocked so that only
 * the tests move the tanks and bullets. Before each case the map is emptied and the tanks are
 * reset. A case then builds a 16x16 block of brick or steel in front of the tank, or places an
 * enemy there, and steps a shot until it stops.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that a stage rests on, played out on the game's own objects: one stage is
 * started, its thread parked, and each case sets its field up and runs the game's code.
 */
public class RulesTest
{
	static Phone phone;
	static SelfTank me;
	static EnemyTank enemy;

	@BeforeClass
	public static void start()
	{
		phone = new Phone();
		phone.newGame();
		// From here on the game thread stays blocked at getKeyStates, so the tests can call
		// sceneUpdate, fire and action without racing it.
		phone.retire();
		me = phone.self();
		enemy = phone.enemies()[0];
	}

	@AfterClass
	public static void stop()
	{
		phone = null;
	}

	/** An empty field: the tank at (64, 160) facing up, the enemies out of it, no item. */
	@Before
	public void emptyField()
	{
		// Zeroing every cell of every map layer leaves nothing in a shot's way.
		for (int[][] layer : MySprite.tlmap)
			for (int[] row : layer)
				Arrays.fill(row, 0);
		for (EnemyTank e : phone.enemies())
		{
			e.levelInit();
			e.iBulletNum = 1;
			e.iBulletSpeed = 1;
		}
		me.numInit();
		me.setLevel(0);
		me.bDestroyRock = false;
		place(me, 64, 160, 1);
		Tank.bItemAppeared = false;
		Tank.iFlagAroundState = 0;
		// Enemies leave items alone unless a case sets 2.
		EnemyTank.iCollidesChoice = 1;
	}

	private static void place(Tank tank, int x, int y, int direction)
	{
		tank.levelInit();
		tank.setPosition(x, y);
		tank.iDirection = direction;
		tank.toAppear();
	}

	/** A 16x16 block on the map's 8-pixel rows 16-17 and columns 8-9, in the tank's way. */
	private static void block(int layer, int value)
	{
		// Layer 0 cells are half the size, so the same 16x16 pixels are its rows 32-35 and columns
		// 16-19, while layer 1 uses rows 16-17 and columns 8-9. Both span y 128-143 and x 64-79,
		// just above the tank at (64, 160).
		int scale = layer == 0 ? 2 : 1;
		for (int i = 16 * scale; i < 18 * scale; i++)
			for (int j = 8 * scale; j < 10 * scale; j++)
				MySprite.tlmap[layer][i][j] = value;
	}

	/** Which of the block's rows still stand, top to bottom. */
	private static String rows(int layer)
	{
		int scale = layer == 0 ? 2 : 1;
		String rows = "";
		for (int i = 16 * scale; i < 18 * scale; i++)
		{
			int n = 0;
			for (int j = 8 * scale; j < 10 * scale; j++)
				n += MySprite.tlmap[layer][i][j] != 0 ? 1 : 0;
			// A row counts as # when all its cells are set, . when none are and ? otherwise. Layer
			// 0 gives four rows of 4 pixels and layer 1 two rows of 8, so ###. means the bottom
			// quarter of the brick is gone.
			rows += n == 2 * scale ? "#" : n == 0 ? "." : "?";
		}
		return rows;
	}

	/** Fires a shot of the given damage from the tank and runs it until it ends; whether it got past the block. */
	private static boolean shoot(Tank tank, int damage)
	{
		Bullet bullet = tank.bullet[0];
		bullet.levelInit();
		tank.fire(damage);
		// State 1 is a bullet in flight; the 60-step cap ends the loop if the bullet never stops.
		for (int i = 0; i < 60 && bullet.getState() == 1; i++)
			bullet.sceneUpdate();
		// y 128 is the block's top edge, so a smaller y means the shot got past the block.
		return bullet.getY() < 128;
	}

	@Test
	public void aShotTakesOneRowOfBrickAndStopsAtSteel()
	{
		block(0, 1);
		assertFalse(shoot(me, 1));
		assertEquals("###.", rows(0));
		block(0, 0);
		block(1, 2);
		assertFalse(shoot(me, 1));
		assertEquals("##", rows(1));
	}

	@Test
	public void aTankThatBreaksRockTakesTwoRowsOfBrickOrOneOfSteel()
	{
		me.bDestroyRock = true;
		block(0, 1);
		shoot(me, 1);
		assertEquals("##..", rows(0));
		block(0, 0);
		block(1, 2);
		assertFalse(shoot(me, 1));
		assertEquals("#.", rows(1));
	}

	@Test
	public void superShotsGoThroughBrickAndBiteIntoSteelByTheirDamage()
	{
		block(0, 1);
		assertTrue(shoot(me, 2));
		assertEquals("....", rows(0));
		block(1, 2);
		assertFalse(shoot(me, 2));
		assertEquals("#.", rows(1));
		block(1, 2);
		assertFalse(shoot(me, 3));
		assertEquals("..", rows(1));
		block(1, 2);
		assertTrue(shoot(me, 4));
		assertEquals("..", rows(1));
	}

	@Test
	public void aBigTankTakesANormalShotAndFallsToASuperShotScoringFourHundred()
	{
		place(enemy, 64, 100, 2);
		Phone.set(enemy, "iStyle", 9);
		Phone.set(enemy, "bIsRed", false);
		enemy.iBloodNum = 4;
		int killed = EnemyTank.getKilledNum();
		int score = me.getScore();
		shoot(me, 1);
		assertEquals(1, enemy.getState());
		assertEquals(score, me.getScore());
		shoot(me, 2);
		assertEquals(2, enemy.getState());
		assertEquals(score + 400, me.getScore());
		assertEquals(1, me.getKillEnemyNum(3));
		assertEquals(killed + 1, EnemyTank.getKilledNum());
	}

	@Test
	public void anEnemyShotBlowsUpTheTankUnlessItIsProtected()
	{
		place(enemy, 64, 100, 2);
		Phone.set(me, "bProtect", false);
		me.setProtect(100);
		shoot(enemy, 1);
		assertEquals(1, me.getState());
		Phone.set(me, "bProtect", false);
		shoot(enemy, 1);
		assertEquals(2, me.getState());
	}

	@Test
	public void aRedTankDropsAnItemAndEachItemActsWhenTheTankDrivesOverIt()
	{
		place(enemy, 64, 100, 2);
		Phone.set(enemy, "iStyle", 1);
		Phone.set(enemy, "bIsRed", true);
		enemy.iBloodNum = 4;
		shoot(me, 1);
		assertTrue(Tank.isItemAppeared());
		assertEquals(false, Phone.get(enemy, "bIsRed"));

		int life = me.getLife();
		int score = me.getScore();
		pickUp(1);
		assertEquals(life + 1, me.getLife());
		pickUp(2);
		assertEquals(1, me.getLevel());
		pickUp(3);
		assertTrue(enemy.bPause);
		Phone.set(me, "bProtect", false);
		pickUp(4);
		assertEquals(true, Phone.get(me, "bProtect"));
		pickUp(5);
		for (int k = 11; k < 15; k++)
			assertEquals(2, MySprite.tlmap[1][23][k]);
		assertEquals(2, MySprite.tlmap[1][25][11]);
		assertEquals(2, MySprite.tlmap[1][25][14]);
		pickUp(6);
		assertEquals(2, enemy.getState());
		assertEquals(score + 6 * 500, me.getScore());
	}

	/** An item of the given kind where the tank drives over it. */
	private static void pickUp(int style)
	{
		// Eight pixels right of the tank's corner and at its height, the item overlaps the tank,
		// so one sceneUpdate reaches it.
		Tank.iItemX = me.getX() + 8;
		Tank.iItemY = me.getY();
		Tank.iItemStyle = style;
		Tank.bItemAppeared = true;
		me.sceneUpdate();
		assertFalse(Tank.isItemAppeared());
	}

	@Test
	public void enemiesTakeItemsOnlyWhenTheSettingsSaySo()
	{
		place(enemy, 64, 100, 2);
		Tank.iItemX = 72;
		Tank.iItemY = 100;
		Tank.iItemStyle = 6;
		Tank.bItemAppeared = true;
		// With iCollidesChoice 1 the enemy drives over the bomb without taking it. With 2 it takes
		// the bomb, and the bomb blows up the player's tank.
		enemy.sceneUpdate();
		assertTrue(Tank.isItemAppeared());
		EnemyTank.iCollidesChoice = 2;
		enemy.sceneUpdate();
		assertFalse(Tank.isItemAppeared());
		assertEquals(2, me.getState());
	}

	@Test
	public void theSuperShotFiresOnlyFullyChargedWithTheTankStillAndHitsHarderAtHigherLevels()
	{
		// Holding 512 while the count t rises short of getMaxEnergyValue, then releasing with
		// action(0, 0), fires nothing and empties the charge.
		for (int t = 1; t < SelfTank.getMaxEnergyValue(); t++)
			me.action(512, t);
		me.action(0, 0);
		assertEquals(0, me.getEnergyValue());
		assertEquals(0, me.bullet[0].getState());
		me.action(512, 0);
		for (int t = 1; t < SelfTank.getMaxEnergyValue(); t++)
			me.action(512 | 2, t);		// charging, with up held
		// UP held during the charge leaves y at 160, so charging keeps the tank still.
		assertEquals(160, me.getY());
		me.action(0, 0);
		assertEquals(1, me.bullet[0].getState());
		assertEquals(2, me.bullet[0].getDamageLevel());

		me.bullet[0].levelInit();
		me.setLevel(2);
		for (int t = 0; t < SelfTank.getMaxEnergyValue(); t++)
			me.action(512, t);
		me.action(0, 0);
		assertEquals(4, me.bullet[0].getDamageLevel());
	}
}

/*
 * Starts single-player games from the settings screen (state 4) and checks its three settings. The
 * tests cover their ranges and wrap-around as the canvas holds them, and how they reach stage 1
 * through EnemyTank's statics and the chosen tank.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** 单人游戏 → 开始游戏: the tank, the settings and stage 1. */
public class NewGameTest
{
	Phone phone = new Phone();

	@After
	public void retire()
	{
		phone.retire();
	}

	private int setting(String name)
	{
		// Reads the canvas field by reflection and unboxes it, so the named field must hold an
		// int.
		return (Integer) Phone.get(phone.canvas, name);
	}

	@Test
	public void theSecondTankWithTheSettingsChosenStartsStageOne()
	{
		phone.toSettings(Phone.RIGHT);
		// Difficulty starts at 1, as the wrap test shows, so three RIGHTs give the 4 asserted
		// below.
		phone.tap(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);		// 困难
		phone.tap(Phone.DOWN, Phone.RIGHT, Phone.RIGHT);		// 6 enemies at once
		phone.tap(Phone.DOWN, Phone.RIGHT);						// enemies take items
		phone.tap(Phone.SOFT_LEFT);
		phone.awaitStage();
		SelfTank me = phone.self();
		assertEquals(1, Phone.get(TankCanvas.class, "iLevel"));
		assertEquals(1, me.getSide());
		assertEquals(128, me.getX());
		assertEquals(4, EnemyTank.iDegree);
		assertEquals(23, EnemyTank.getMaxNum());
		assertEquals(6, phone.enemies().length);
		assertEquals(2, EnemyTank.iCollidesChoice);
		assertArrayEquals(new int[] { 1, 1, 1, 1, 1 }, phone.items());
		assertEquals(2, me.getLife());
	}

	@Test
	public void theSettingsWrapAround()
	{
		phone.toSettings();
		phone.tap(Phone.LEFT);
		assertEquals(5, setting("iDegree"));
		phone.tap(Phone.RIGHT);
		assertEquals(1, setting("iDegree"));
		phone.tap(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT);
		// Enemies at once start at 4, so three LEFTs reach 1 and a fourth LEFT wraps to 10.
		assertEquals(1, setting("iMaxScreenEnemyNum"));
		phone.tap(Phone.LEFT);
		assertEquals(10, setting("iMaxScreenEnemyNum"));
		phone.tap(Phone.RIGHT);
		assertEquals(1, setting("iMaxScreenEnemyNum"));
		phone.tap(Phone.DOWN, Phone.LEFT);
		assertEquals(2, setting("iCollidesChoice"));
		phone.tap(Phone.RIGHT);
		assertEquals(1, setting("iCollidesChoice"));
		phone.tap(Phone.DOWN, Phone.RIGHT);					// from the last line round to the first
		assertEquals(2, setting("iDegree"));
		// UP from the first line wraps to the last line, the items setting.
		phone.tap(Phone.UP, Phone.RIGHT);
		assertEquals(2, setting("iCollidesChoice"));
	}
}

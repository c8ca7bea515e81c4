/*
 * Covers saving from the in-game menu (state 8) and loading through 继续游戏. Slots are records in the
 * canvas's RecordStore, and each is read back as 13 ints. Scores, lives and settings are changed
 * by reflection while the game thread is held, so the saved and loaded values can be told apart.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The menu in game (the right soft key), saving into the two slots, and 继续游戏. */
public class SaveTest
{
	Phone phone = new Phone();

	@After
	public void retire()
	{
		phone.retire();
	}

	/** The saved game in a slot: stage, tank level, tank, lives, score, five items, difficulty, enemies at once, items taken. */
	private int[] slot(int slot) throws Exception
	{
		RecordStore store = (RecordStore) Phone.get(phone.canvas, "recordStore");
		// Record ids are the slot numbers. DataInputStream reads each int as four big-endian bytes
		// and throws EOFException if the record is shorter than 52 bytes.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot)));
		int[] saved = new int[13];
		for (int i = 0; i < saved.length; i++)
			saved[i] = in.readInt();
		return saved;
	}

	private void setScore(int score)
	{
		// paused holds the canvas lock and waits for the game thread to block at its frame start,
		// so the write does not land mid-frame.
		phone.paused(() -> Phone.set(phone.self(), "iScore", score));
	}

	@Test
	public void theMenuGoesBackToTheGameSavesWithConfirmationOverwritesAndReturnsToTheTitle() throws Exception
	{
		phone.newGame();
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitState(8);
		phone.tap(Phone.FIRE);						// 返回游戏
		phone.awaitState(6);
		setScore(300);
		phone.tap(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);	// 保存游戏
		phone.awaitState(11);
		phone.tap(Phone.FIRE);						// slot 1
		phone.awaitState(12);						// 确认存档
		phone.tap(Phone.DOWN, Phone.FIRE);			// 否
		phone.awaitState(11);
		RecordStore store = (RecordStore) Phone.get(phone.canvas, "recordStore");
		// Answering 否 writes nothing, so the store is still empty.
		assertEquals(0, store.getNumRecords());
		phone.tap(Phone.FIRE, Phone.FIRE);			// slot 1, 是
		phone.awaitState(11);
		// Index 4 is the score in the slot's layout.
		assertEquals(300, slot(1)[4]);
		setScore(500);
		phone.tap(Phone.FIRE, Phone.FIRE);			// slot 1 again: 确认覆盖存档, 是
		phone.awaitState(11);
		// Overwriting replaces slot 1's record rather than adding a second one.
		assertEquals(1, store.getNumRecords());
		assertEquals(500, slot(1)[4]);
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitState(8);
		phone.tap(Phone.DOWN, Phone.FIRE);			// 返回标题
		phone.awaitState(9);
		phone.tap(Phone.SOFT_RIGHT);				// 否
		phone.awaitState(8);
		phone.tap(Phone.FIRE);
		phone.awaitState(9);
		phone.tap(Phone.SOFT_LEFT);					// 是
		phone.awaitState(1);
	}

	@Test
	public void aGameOverCannotBeSaved()
	{
		phone.newGame();
		// The menu treats a destroyed base as a game over; the flag is set while the game thread
		// is held.
		phone.paused(() -> MySprite.bFlagDestroyed = true);
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitState(8);
		phone.tap(Phone.DOWN, Phone.FIRE);
		phone.awaitState(10);						// 游戏结束无法存档
		phone.tap(Phone.LEFT);
		phone.awaitState(8);
	}

	@Test
	public void continueGoesOnAtTheSavedStageWithTheSavedLivesScoreItemsAndSettings() throws Exception
	{
		phone.toSettings();
		phone.tap(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);	// 简单, 5 enemies, enemies take items
		phone.tap(Phone.SOFT_LEFT);
		phone.awaitStage();
		SelfTank me = phone.self();
		phone.paused(() -> {
			Phone.set(TankCanvas.class, "iLevel", 2);
			Phone.set(me, "iScore", 1234);
			me.setLife(5);
			me.setLevel(1);
			phone.items()[2] = 3;
		});
		phone.tap(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		phone.awaitState(11);
		phone.tap(Phone.DOWN, Phone.FIRE, Phone.FIRE);	// slot 2, 是
		phone.awaitState(11);
		phone.tap(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);	// 返回标题, 是
		phone.awaitState(1);
		// The canvas settings are changed after saving, so the asserts after loading can pass only
		// if the values come from slot 2.
		Phone.set(phone.canvas, "iDegree", 1);
		Phone.set(phone.canvas, "iMaxScreenEnemyNum", 4);
		Phone.set(phone.canvas, "iCollidesChoice", 1);

		phone.tap(Phone.FIRE, Phone.DOWN, Phone.FIRE);	// 单人游戏, 继续游戏
		phone.awaitState(13);
		phone.tap(Phone.DOWN, Phone.FIRE);			// slot 2
		phone.awaitState(14);						// 确认读档
		phone.tap(Phone.FIRE);
		phone.awaitStage();
		SelfTank loaded = phone.self();
		assertEquals(2, Phone.get(TankCanvas.class, "iLevel"));
		assertEquals(5, loaded.getLife());
		assertEquals(1234, loaded.getScore());
		assertEquals(1, loaded.getLevel());
		assertArrayEquals(new int[] { 0, 0, 3, 0, 0 }, phone.items());
		// Difficulty 2 is one RIGHT from 1, and five enemies is one RIGHT from the default 4.
		assertEquals(2, EnemyTank.iDegree);
		assertEquals(5, phone.enemies().length);
		assertEquals(2, EnemyTank.iCollidesChoice);
	}
}

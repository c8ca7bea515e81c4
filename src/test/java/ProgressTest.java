import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The end of a stage: won, on to the next stage or, after the last, the screen after all stages; or lost. */
public class ProgressTest
{
	Phone phone = new Phone();

	@After
	public void retire()
	{
		phone.retire();
	}

	/** Counts every enemy of the stage as killed, as the last kill does. */
	private void winStage()
	{
		// Set while the game thread is held, so its next frame sees every enemy down at once.
		phone.paused(() -> Phone.set(EnemyTank.class, "iKilledNum", EnemyTank.getMaxNum()));
	}

	@Test
	public void aWonStageTalliesThenGoesOnAndTheLastLeadsThroughTheScreenAfterAllStagesToTheMainMenu()
	{
		phone.newGame();
		winStage();
		// State 30 is the tally; the next stage starts with the lives unchanged.
		phone.awaitState(30);
		phone.awaitStage();
		assertEquals(2, Phone.get(TankCanvas.class, "iLevel"));
		assertEquals(2, phone.self().getLife());
		winStage();
		// The second win goes to state 31, not to a third stage.
		phone.awaitState(31);
		Phone.await("the main menu", 60000, () -> {
			phone.hold(Phone.LEFT, 300);
			return phone.state() == 1;
		});
	}

	@Test
	public void aShotIntoTheBaseEndsTheGameThroughItsScreenToTheMainMenu()
	{
		phone.newGame();
		phone.paused(() -> phone.self().setProtect(1000000));
		phone.hold(Phone.RIGHT, 400);		// to the base's bricks
		// At most three shots, stopping as soon as the flag is down.
		for (int shot = 0; shot < 3 && !MySprite.isFlagDestroyed(); shot++)
		{
			phone.hold(Phone.FIRE, 100);
			Phone.sleep(500);
		}
		assertTrue(MySprite.isFlagDestroyed());
		phone.awaitState(30);
		// 320 / 2 - 29 - 10 = 121, so the probe at (120, 131) turns this red once the screen is
		// up.
		int boxTop = 320 / 2 - 29 - 10;
		Phone.await("the game over screen", 10000, () -> phone.pixel(120, boxTop + 10) == 0xC02020);
		phone.awaitState(1);
	}
}

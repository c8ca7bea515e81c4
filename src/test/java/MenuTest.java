/*
 * Walks the title screens by key taps and checks where they land: iGameState 1 for the main menu,
 * 20 for 帮助 and 21 for 关于. Pages are told apart by comparing whole screens pixel by pixel. Each
 * test gets its own phone from the field, and the @After parks that phone's game thread so that
 * the next test's phone runs alone.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The logo, the main menu, 帮助 and 关于, and 退出游戏. */
public class MenuTest
{
	Phone phone = new Phone();

	@After
	public void retire()
	{
		phone.retire();
	}

	@Test
	public void aKeySkipsTheLogoAndTheMainMenuMovesUpAndDownRound()
	{
		phone.toMainMenu();
		phone.tap(Phone.UP, Phone.UP, Phone.FIRE);		// from 单人游戏 round to 退出游戏, then 关于
		phone.awaitState(21);
		// The count that follows starts from 关于, so it relies on the menu keeping its cursor there
		// on the way back.
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitState(1);
		phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);	// 退出游戏, round to 单人游戏, 双人游戏, 帮助
		phone.awaitState(20);
	}

	@Test
	public void helpAndAboutTurnTheirPagesUpAndDownAndTheRightSoftKeyGoesBack()
	{
		phone.toMainMenu();
		phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.awaitState(20);
		int[] first = page();
		phone.tap(Phone.DOWN);
		// A page turn must change at least one pixel of the screen.
		assertFalse(Arrays.equals(first, page()));
		phone.tap(Phone.UP);
		assertArrayEquals(first, page());
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitState(1);
		phone.tap(Phone.DOWN, Phone.FIRE);
		phone.awaitState(21);
		first = page();
		phone.tap(Phone.UP);						// round to the last of its two pages
		int[] last = page();
		assertFalse(Arrays.equals(first, last));
		phone.tap(Phone.UP);
		assertArrayEquals(first, page());
		phone.tap(Phone.DOWN);
		assertArrayEquals(last, page());
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitState(1);
	}

	@Test
	public void theHelpTextFillsFivePagesThatComeRoundAgain()
	{
		phone.toMainMenu();
		phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.awaitState(20);
		List<int[]> pages = new ArrayList<>();
		pages.add(page());
		for (int i = 1; i < 5; i++)
		{
			phone.tap(Phone.DOWN);
			int[] next = page();
			for (int[] seen : pages)
				assertFalse("page " + (i + 1) + " repeats one before it", Arrays.equals(seen, next));
			pages.add(next);
		}
		// A sixth DOWN comes round to the first page, and UP from there goes back round to the
		// fifth.
		phone.tap(Phone.DOWN);
		assertArrayEquals(pages.get(0), page());
		phone.tap(Phone.UP);
		assertArrayEquals(pages.get(4), page());
	}

	@Test
	public void exitEndsTheMidlet()
	{
		phone.toMainMenu();
		phone.tap(Phone.UP, Phone.FIRE);
		Phone.await("the MIDlet's end", 5000, () -> !phone.running());
	}

	/** The page on the screen, once a redraw has shown it. */
	private int[] page()
	{
		// 300 ms outlasts the 200 ms loop of a text page, so the screen read here has been redrawn
		// since the last tap.
		Phone.sleep(300);
		return phone.screen();
	}
}

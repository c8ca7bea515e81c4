import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

/**
 * The two-player game over Bluetooth. BlueCove's emulator stands in for the radios, with its
 * server in this process (bluecove.emu.rmiRegistryPort=0) and a device for each side: this
 * thread is one side, the phone's game thread or a thread of the test's the other.
 */
public class TwoPlayerTest
{
	Phone phone;
	/**
	 * A single thread for the other side, so a device it takes stays with every task submitted
	 * after.
	 */
	ExecutorService otherSide = Executors.newSingleThreadExecutor();

	@Before
	public void ownDevice()
	{
		BlueCoveImpl.useThreadLocalBluetoothStack();
	}

	@After
	public void shutdown()
	{
		if (phone != null)
			phone.retire();
		otherSide.shutdownNow();
		// Cleared before the shutdown, so the next test's phone does not inherit this test's
		// device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
		BlueCoveImpl.shutdown();
	}

	/** The phone's game thread gets a device of its own, and this thread another. */
	private void startPhone() throws Exception
	{
		// Order matters: this thread's device becomes the default for new threads (the game
		// thread) before this thread drops it and takes a new one.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		BlueCoveImpl.releaseThreadBluetoothStack();
		BlueCoveImpl.useThreadLocalBluetoothStack();
		phone = new Phone();
		phone.toMainMenu();
		phone.tap(Phone.DOWN, Phone.FIRE);			// 双人游戏: the notice
		phone.awaitState(26);
		phone.tap(Phone.SOFT_LEFT);
		phone.awaitState(3);
	}

	/** The phone hosts: the first tank, the settings as they are, and the wait for a guest. */
	private void hostOnPhone() throws Exception
	{
		startPhone();
		phone.tap(Phone.FIRE);
		phone.awaitState(4);
		phone.tap(Phone.SOFT_LEFT);
		phone.awaitState(18);						// 正在搜索客户端...
	}

	private void toMainMenuThroughTheLostLink()
	{
		Phone.await("the main menu", 30000, () -> {
			phone.hold(Phone.LEFT, 300);			// 与对方连接断开, any key
			return phone.state() == 1;
		});
	}

	@Test
	public void aHostAndAGuestConnectAndTheIntsOneSideAddsArriveInOrderOnTheOther() throws Exception
	{
		BlueTooth host = new BlueTooth(null);
		BlueTooth guest = new BlueTooth(null);
		// The host's device and its search live on the other side's thread; hostName is what the
		// guest must see as device 0.
		String hostName = otherSide.submit(() -> {
			BlueCoveImpl.useThreadLocalBluetoothStack();
			return LocalDevice.getLocalDevice().getFriendlyName();
		}).get();
		Future<Boolean> accepted = otherSide.submit(host::searchClient);
		assertTrue(guest.searchServer());
		assertEquals(hostName, guest.getBlueToothName(0));
		guest.searchServerService(0);
		assertTrue(accepted.get(10, TimeUnit.SECONDS));

		otherSide.submit(() -> {
			host.startSend();
			host.addElement(7);
			host.addElement(-2);
			// A negative value and one above 16 bits check that the whole int gets across.
			host.addElement(65536);
			host.overSend();
		}).get(10, TimeUnit.SECONDS);
		guest.startReceive();
		assertEquals(7, guest.getIntElement());
		assertEquals(-2, guest.getIntElement());
		assertEquals(65536, guest.getIntElement());

		guest.startSend();
		guest.addElement(11);
		guest.addElement(12);
		guest.overSend();
		assertArrayEquals(new int[] { 11, 12 }, otherSide.submit(() -> {
			// The host reads on its own thread too, where its connection was made.
			host.startReceive();
			return new int[] { host.getIntElement(), host.getIntElement() };
		}).get(10, TimeUnit.SECONDS));
	}

	@Test
	public void aServiceSearchThatCompletesBeforeTheGuestWaitsForItStillConnects() throws Exception
	{
		BlueTooth host = new BlueTooth(null);
		BlueTooth guest = new BlueTooth(null);
		Future<Boolean> accepted = otherSide.submit(() -> {
			BlueCoveImpl.useThreadLocalBluetoothStack();
			return host.searchClient();
		});
		assertTrue(guest.searchServer());
		// The searching thread uses this thread's device, the one the guest found the host with.
		Object device = BlueCoveImpl.getThreadBluetoothStackID();
		Thread searching = new Thread(() -> {
			BlueCoveImpl.setThreadBluetoothStackID(device);
			guest.searchServerService(0);
		});
		// the search started, the caller held back at its wait until the search has completed
		synchronized (guest)
		{
			searching.start();
			// Both must hold at once: a BlueCove thread is inside serviceSearchCompleted, and the
			// searching thread is blocked on the guest's lock behind it.
			Phone.await("the search's end and its caller at the guest's lock", 10000, () ->
				searching.getState() == Thread.State.BLOCKED && completingASearch());
			// Suspended, so it cannot take the lock as soon as this block lets go, but only after
			// the search has completed.
			searching.suspend();
		}
		Phone.await("the search's end", 10000, () -> !completingASearch());
		// Only now does the caller reach its wait, with the search already over; it must still
		// return.
		searching.resume();
		searching.join(5000);
		assertFalse("the guest still waits for the search", searching.isAlive());
		assertTrue(accepted.get(10, TimeUnit.SECONDS));
	}

	/** Whether a thread of BlueCove's is in BlueTooth.serviceSearchCompleted. */
	private static boolean completingASearch()
	{
		return Thread.getAllStackTraces().values().stream().anyMatch(stack ->
			stack.length > 0 && stack[0].getMethodName().equals("serviceSearchCompleted"));
	}

	@Test
	public void aGuestThatFindsNoHostGetsFalse()
	{
		// With no host on the emulator the search finds nothing and returns false instead of
		// waiting.
		assertFalse(new BlueTooth(null).searchServer());
	}

	@Test
	public void theHostsWaitForAGuestCanBeCancelledTriedAgainAndLeft() throws Exception
	{
		hostOnPhone();
		phone.tap(Phone.SOFT_RIGHT);				// 取消
		phone.awaitState(23);						// 无客户端连接
		Phone.sleep(2000);
		phone.tap(Phone.SOFT_LEFT);					// 重新搜索
		phone.awaitState(18);
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitState(23);
		phone.tap(Phone.SOFT_RIGHT);				// 取消: back to the settings
		phone.awaitState(4);
	}

	@Test
	public void aGuestJoinsThePhonesGameWhichRefusesToSaveAndGoesBackToTheMainMenuWhenTheLinkBreaks() throws Exception
	{
		hostOnPhone();
		BlueTooth guest = new BlueTooth(null);
		assertTrue(guest.searchServer());
		guest.searchServerService(0);
		guest.startReceive();						// the host's settings
		// The host's settings as they stand: difficulty 1, 4 enemies at once, item choice 1.
		assertEquals(1, guest.getIntElement());
		assertEquals(4, guest.getIntElement());
		assertEquals(1, guest.getIntElement());

		// the guest's side of the play: a frame of its own for each of the host's (24 bytes, six ints)
		L2CAPConnection link = (L2CAPConnection) Phone.get(guest, "l2capConnection");
		Object device = BlueCoveImpl.getThreadBluetoothStackID();
		otherSide.submit((Callable<Void>) () -> {
			BlueCoveImpl.setThreadBluetoothStackID(device);
			// 40 bytes holds any longer packet, but only 24-byte frames are answered, each with 24
			// zero bytes.
			byte[] frame = new byte[40];
			while (true)
				if (link.receive(frame) == 24)
					link.send(new byte[24]);
		});
		phone.awaitStage();
		phone.tap(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);	// 保存游戏
		phone.awaitState(10);						// 双人模式下无法存档
		// Closing the guest's side breaks the link the phone is playing on.
		guest.closeConnect();
		toMainMenuThroughTheLostLink();
	}

	@Test
	public void thePhoneAsGuestFindsAHostJoinsItWithItsSettingsShopsForItsOwnTankAndGoesBackToTheMainMenuWhenTheLinkBreaks() throws Exception
	{
		startPhone();
		BlueTooth host = new BlueTooth(null);
		Future<Boolean> accepted = otherSide.submit(() -> {
			BlueCoveImpl.useThreadLocalBluetoothStack();
			return host.searchClient();
		});
		phone.tap(Phone.RIGHT, Phone.FIRE);			// the second tank: 正在搜索服务器...
		phone.awaitState(25);						// the hosts found
		// Exactly one host is found: the one the other side offers.
		assertEquals(1, ((BlueTooth) Phone.get(phone.canvas, "blueTooth")).vector.size());
		phone.tap(Phone.FIRE);
		assertTrue(accepted.get(10, TimeUnit.SECONDS));
		otherSide.submit(() -> {
			host.startSend();
			// Difficulty 3, 7 enemies at once and item choice 2, read back below.
			host.addElement(3);
			host.addElement(7);
			host.addElement(2);
			host.overSend();
		});
		phone.awaitState(6);
		assertEquals(3, EnemyTank.iDegree);
		assertEquals(7, phone.enemies().length);
		assertEquals(2, EnemyTank.iCollidesChoice);

		// the host's side of the play: one packet over and over, which the phone reads as the host's
		// tank (at 1,1, facing up, no shot) or as an enemy's move (up, no shot), style or item
		AtomicBoolean playing = new AtomicBoolean(true);
		L2CAPConnection link = (L2CAPConnection) Phone.get(host, "l2capConnection");
		otherSide.submit((Callable<Void>) () -> {
			// Three ints of 1, then twelve zero bytes.
			byte[] packet = ByteBuffer.allocate(24).putInt(1).putInt(1).putInt(1).array();
			byte[] in = new byte[40];
			while (playing.get())
			{
				link.send(packet);
				// The phone's packets are drained so they do not pile up unread.
				while (link.ready())
					link.receive(in);
				Thread.sleep(5);
			}
			// Closing the link is what sends the phone to its lost-link screen.
			host.closeConnect();
			return null;
		});
		SelfTank[] tanks = (SelfTank[]) Phone.get(phone.canvas, "selfTank");
		// The phone as guest plays tank 1; tank 0 is the host's.
		SelfTank mine = tanks[1];
		Phone.await("the guest's tank on the field", 30000, () -> mine.getState() == 1);
		int lives = mine.getLife();
		phone.tap(Phone.SOFT_LEFT);					// 商店
		phone.awaitState(15);
		phone.paused(() -> Phone.set(mine, "iScore", 5000));
		phone.tap(Phone.RIGHT, Phone.FIRE, Phone.FIRE);	// a life, 4000
		// 5000 less 4000 for a life leaves 1000, on the guest's tank only.
		Phone.await("the guest's purchase", 5000, () -> mine.getScore() == 1000);
		assertEquals(lives + 1, mine.getLife());
		assertEquals(0, tanks[0].getScore());
		phone.tap(Phone.SOFT_RIGHT);
		phone.awaitState(6);
		playing.set(false);
		toMainMenuThroughTheLostLink();
	}
}

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: the Tanks MIDlet started by MicroEmulator in-process and headless
 * (org.microemu.app.Headless, memory RMS, a 240x320 screen), its buttons pressed
 * through MicroEmulator's input method, and the game's state read from the canvas.
 */
class Phone
{
	final Tanks midlet;
	final TankCanvas canvas;
	final Thread game;

	Phone()
	{
		// The game thread is the new "Thread-" thread (Java's default name) alive after the start;
		// if several match, the last one seen is kept.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "Tanks" });
		midlet = (Tanks) MIDletBridge.getCurrentMIDlet();
		canvas = (TankCanvas) get(midlet, "tc");
		Thread found = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-") && t.isAlive())
				found = t;
		game = found;
	}

	/** Parks the game's thread for good at its next getKeyStates(), so that the next phone runs alone. */
	void retire()
	{
		// The holder takes the canvas's monitor and never gives it up, so the game thread blocks
		// at its next frame and does not run again beside the next test's phone.
		Thread holder = new Thread(() -> {
			synchronized (canvas)
			{
				while (true)
					try { Thread.sleep(60000); } catch (InterruptedException e) { return; }
			}
		});
		// A daemon, so the held monitor does not keep the JVM alive after the tests.
		holder.setDaemon(true);
		holder.start();
		// A game thread that does not get there within 30 s is left as it is; retiring never fails
		// a test.
		try { await("game thread parked", 30000, this::parked); } catch (AssertionError e) { }
	}

	private boolean parked()
	{
		// A finished game thread counts as parked, so retire() and paused() do not sit out their
		// timeouts on it.
		if (!game.isAlive())
			return true;
		StackTraceElement[] stack = game.getStackTrace();
		return game.getState() == Thread.State.BLOCKED && stack.length > 0 && stack[0].getMethodName().equals("getKeyStates");
	}

	/** Runs r while the game's thread waits at the start of its next frame. */
	void paused(Runnable r)
	{
		// While this thread holds the canvas, the game thread stops between frames, so r changes
		// state that no frame is reading. After retire() this blocks for good, because the holder
		// keeps the monitor.
		synchronized (canvas)
		{
			await("game thread waiting", 10000, this::parked);
			r.run();
		}
	}

	// the buttons, by their names in MicroEmulator's default device
	static final String UP = "UP", DOWN = "DOWN", LEFT = "LEFT", RIGHT = "RIGHT", FIRE = "SELECT", SOFT_LEFT = "SOFT1", SOFT_RIGHT = "SOFT2";

	static J2SEButton button(String name)
	{
		for (Object b : DeviceFactory.getDevice().getButtons())
			if (((J2SEButton) b).getName().equals(name))
				return (J2SEButton) b;
		throw new IllegalArgumentException(name);
	}

	void press(String name)
	{
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
	}

	void release(String name)
	{
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
	}

	void hold(String name, int ms)
	{
		press(name);
		sleep(ms);
		release(name);
		// The pause after the release lets the game see the key go up before the next press.
		sleep(300);
	}

	/** Presses each button in turn, long enough for the slowest screen (a page of text, 200 ms a loop). */
	void tap(String... names)
	{
		for (String name : names)
			hold(name, 250);
	}

	int state()
	{
		return (Integer) get(canvas, "iGameState");
	}

	void awaitState(int state)
	{
		// The "now" in the message is the state when the wait began, not when it timed out.
		await("game state " + state + " (now " + state() + ")", 30000, () -> state() == state);
	}

	/** The screen as it was last drawn. */
	int[] screen()
	{
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		// Row-major ARGB, 240 pixels a row; pixel() indexes it as y * 240 + x and drops the alpha
		// byte.
		return image.getRGB(0, 0, 240, 320, null, 0, 240);
	}

	int pixel(int x, int y)
	{
		return screen()[y * 240 + x] & 0xFFFFFF;
	}

	boolean running()
	{
		MIDlet current = MIDletBridge.getCurrentMIDlet();
		return current == midlet;
	}

	/** From the logo to the main menu. */
	void toMainMenu()
	{
		// any key skips the logo and the menu's entrance; LEFT does nothing in the menu
		await("main menu", 30000, () -> {
			// Pressed again on every poll until the menu shows, so a press lost on the logo or the
			// entrance is repeated.
			hold(LEFT, 300);
			return state() == 1;
		});
	}

	/** A new single-player game with the first tank and the settings as they are, up to the tank on the field. */
	void newGame()
	{
		toSettings();
		tap(SOFT_LEFT);
		awaitStage();
	}

	/** 单人游戏 → 开始游戏, the tank picked after the given keys, up to the settings. */
	void toSettings(String... tank)
	{
		toMainMenu();
		tap(FIRE);
		awaitState(2);
		tap(FIRE);
		awaitState(3);
		tap(tank);
		tap(FIRE);
		awaitState(4);
	}

	void awaitStage()
	{
		awaitState(6);
		// State 6 comes before the tank has appeared; tank state 1 means it is on the field.
		await("tank on the field", 30000, () -> self().getState() == 1);
	}

	SelfTank self()
	{
		return ((SelfTank[]) get(canvas, "selfTank"))[0];
	}

	int[] items()
	{
		return (int[]) get(self(), "iItemNum");
	}

	EnemyTank[] enemies()
	{
		return (EnemyTank[]) get(canvas, "enemyTank");
	}

	static void await(String what, long ms, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + ms;
		// Polls every 20 ms. The condition is tried at least once, even with ms 0, and a timeout
		// fails the test like an assertion.
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(long ms)
	{
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	static Object get(Object o, String name)
	{
		// A Class reaches its static field, an instance its own field. Reflective failures come
		// back unchecked.
		try { return field(o, name).get(o instanceof Class ? null : o); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
	}

	static void set(Object o, String name, Object value)
	{
		try { field(o, name).set(o instanceof Class ? null : o, value); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
	}

	private static Field field(Object o, String name) throws NoSuchFieldException
	{
		// getDeclaredField sees only one class, so the walk up the superclasses finds fields
		// declared by a parent, private ones included.
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e) { }
		throw new NoSuchFieldException(name);
	}
}

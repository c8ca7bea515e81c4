/*
 * MIDlet entry point: each startApp shows the single TankCanvas and calls its start; exitGame ends
 * the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tanks extends MIDlet
{
	private Display display;
	private TankCanvas tc;

	public void startApp()
	{
		// Created only once, so a resume reuses it.
		if (tc == null)
			tc = new TankCanvas(this);
		display = Display.getDisplay(this);
		display.setCurrent(tc);
		tc.start();
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional){}
 
	public void exitGame()
	{
		destroyApp(true);
		notifyDestroyed();
	}
	
}

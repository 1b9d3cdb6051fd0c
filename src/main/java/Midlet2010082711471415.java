/*
 * MIDlet entry point that stores itself in the static app field; the first startApp creates the
 * game canvas, shows it and runs it on a new thread, and later calls reuse it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet2010082711471415 extends MIDlet
{
	public static Midlet2010082711471415 app;
	private static GameCanvas gameCanvas;
	
	public Midlet2010082711471415()
	{
		app = this;
	}

	public void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		gameCanvas = null;
	}
	
	public void pauseApp()
	{
		notifyPaused();
	}
	
	public void startApp()
	{
		if(gameCanvas == null)
		{
			gameCanvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		}
	}
}

/*
 * MIDlet that shows a GameCanvas and runs it as a Runnable on its own thread; destroyApp only sets
 * the canvas's exiting flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PuzzleMagic4 extends MIDlet 
{
	
	public Display display;
	private GameCanvas canvas;
	private Thread thread = null;
	public String name;
	
	public PuzzleMagic4() 
	{
		this.display = Display.getDisplay(this);
		this.canvas = new GameCanvas(this);
	}
	
	public final void startApp()
	{
		this.display.setCurrent(this.canvas);
		
		// startApp may run again after a pause, so the null check keeps a second thread from
		// starting on the same canvas.
		if(this.thread == null)
		{
			this.thread = new Thread(this.canvas);
			this.thread.start();
		}
	}
	
	public final void pauseApp()
	{
		
	}
	
	public final void destroyApp(boolean unconditional)
	{
		this.canvas.exiting = true;
	}
	
}

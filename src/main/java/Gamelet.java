import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows GameCanvas and starts its repaint loop, which drives loading and play. */
public final class Gamelet extends MIDlet {
	public static Gamelet instance;
	private GameCanvas canvas;

	public Gamelet() {
		// instance is set when the platform creates the MIDlet, before startApp.
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after pauseApp, so the canvas is made only once.
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// Shutdown is handed to GameCanvas.stop.
		GameCanvas.stop();
	}
}

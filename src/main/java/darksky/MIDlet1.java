package darksky;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class that the host calls. It creates the one game canvas and shows it.
 */
public class MIDlet1 extends MIDlet {

	MainCanvas canvas = null;

	protected void startApp() {
		// startApp runs again after each pause. The null check keeps the same canvas, and with it
		// the game state.
		if (canvas == null)
			canvas = new MainCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}

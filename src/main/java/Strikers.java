import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Strikers extends MIDlet {

	private StrikersCanvas canvas;

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
		// startApp also runs again after a resume from pauseApp, and then the running game
		// is left as it is.
		if (canvas == null) {
			canvas = new StrikersCanvas(this);
			canvas.startGame();
		}
	}

}

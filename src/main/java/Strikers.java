import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Strikers extends MIDlet {

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
		// startApp also runs again after a resume from pauseApp, so each resume builds a new
		// canvas and starts a new game.
		StrikersCanvas canvas = new StrikersCanvas(this);
		canvas.startGame();
	}

}

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitOnTheMainMenuEndsTheMidlet() {
		Host.start();
		// From the first item, -1 wraps to the last one, which the test takes as the exit item.
		Host.key(-1);
		// This is a press only. A release through run() would need the MIDlet's display, and
		// exiting destroys the MIDlet.
		Host.access().keyPressed(-5);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof Strikers; i++) {
			Host.sleep(100);
		}
		// the host has destroyed the game and gone back to its launcher
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Strikers);
	}
}

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the Strikers MIDlet in MicroEmulator's headless host, as a phone's
 * application manager does, and drives it through the host's event thread, which also paints,
 * so keys, commands and checks never race a frame. Test classes that extend it share one started
 * MIDlet and its canvas.
 */
public class Host {

	public interface Check {
		boolean holds();
	}

	/**
	 * Set by start() and shared by every test class that extends Host.
	 */
	static StrikersCanvas canvas;

	@BeforeClass
	public static void startMidlet() {
		start();
	}

	/** Starts the MIDlet and waits for the main menu after the splash and title. */
	static StrikersCanvas start() {
		// The system class loader is used so that the game's class matches the StrikersCanvas the
		// tests cast to. A class from another loader would fail the cast.
		Headless.main(new String[] { "--usesystemclassloader", "Strikers" });
		// canInput is also awaited, because state 2 alone does not mean the menu takes keys yet.
		waitFor(() -> current() instanceof StrikersCanvas
				&& ((StrikersCanvas) current()).gameState == 2
				&& ((StrikersCanvas) current()).canInput);
		canvas = (StrikersCanvas) current();
		return canvas;
	}

	static Display display() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Runs the task on the host's event thread and waits for it. */
	static void run(final Runnable task) {
		final CountDownLatch done = new CountDownLatch(1);
		// A RuntimeException from the task is held here and rethrown on the test thread.
		final RuntimeException[] failure = new RuntimeException[1];
		display().callSerially(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				failure[0] = e;
			} finally {
				done.countDown();
			}
		});
		try {
			// Ten seconds bounds a stuck event thread, so the test fails instead of hanging.
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the host's event thread did not answer");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	static void press(int keyCode) {
		access().keyPressed(keyCode);
		// An empty task on the event thread is awaited, so the key has been handled before the
		// test goes on.
		run(() -> {
		});
	}

	static void release(int keyCode) {
		access().keyReleased(keyCode);
		run(() -> {
		});
	}

	/** A press and release, as a short tap on a phone key. */
	static void key(int keyCode) {
		press(keyCode);
		release(keyCode);
	}

	static void command(final Command command, final Displayable on) {
		run(() -> access().commandAction(command, on));
	}

	/** Waits, checking on the event thread, until the check holds; fails after 20 s. */
	static void waitFor(final Check check) {
		long end = System.currentTimeMillis() + 20000;
		final boolean[] result = new boolean[1];
		while (true) {
			try {
				// A check that throws, for example on a table not yet built, counts as not holding
				// yet.
				run(() -> result[0] = check.holds());
			} catch (RuntimeException e) {
				result[0] = false;
			}
			if (result[0]) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the game, in state "
						+ (canvas == null ? -1 : canvas.gameState));
			}
			// The 20 ms pause leaves the event thread free to run frames between checks.
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the canvas is in the given state and takes input again. */
	static void waitForState(final int state) {
		waitFor(() -> canvas.gameState == state && canvas.canInput);
	}

	/** Waits until the game has drawn the given number of stage frames. */
	static void frames(int count) {
		final int[] start = new int[1];
		// The start count is read on the event thread, as the checks are.
		run(() -> start[0] = canvas.frameCounter);
		waitFor(() -> canvas.frameCounter >= start[0] + count);
	}

	/** From the menu, picks the plane (0 to 2) and takes off into stage play. */
	static void takeOff(int plane) {
		// -1 wraps at the top, so this reaches item 0 from any item.
		while (canvas.menuSelection != 0) {
			key(-1);
		}
		key(-5);
		waitForState(8);
		// Each -4 moves one plane on, so plane n takes n presses from the first plane.
		for (int i = 0; i < plane; i++) {
			key(-4);
		}
		key(-5);
		waitForState(9);
	}

	/** Restarts from play through the pause menu, or leaves the high scores, to the menu. */
	static void toMenu() {
		// In states 9, 11 and 12, select opens the pause menu, state 7. Its second item restarts
		// to the menu.
		if (canvas.gameState == 9 || canvas.gameState == 11 || canvas.gameState == 12) {
			key(-5);
			waitForState(7);
			key(-2);
			key(-5);
		}
		// Select is repeated until the table is left, in case a press comes before the table takes
		// input.
		while (canvas.gameState == 4) {
			key(-5);
			sleep(200);
		}
		waitForState(2);
	}

	/** Brings the game into stage play with 3 lives and the plane kept from harm. */
	static void toPlay() {
		// In the continue menu, state 17, select goes back into play.
		if (canvas.gameState == 17) {
			key(-5);
		} else if (canvas.gameState == 2) {
			takeOff(0);
		}
		waitForState(9);
		run(() -> {
			canvas.lives = 3;
			canvas.invulnerable = true;
			// A grace time far longer than any wait keeps the plane unharmed for the whole test.
			canvas.graceTimer = 100000;
		});
	}

	/** Puts an enemy bullet on the plane, with its grace time over, as a hit on the next frame. */
	static void hitPlane() {
		run(() -> {
			// Both guards are dropped so the bullet hits on the next frame.
			canvas.invulnerable = false;
			canvas.graceTimer = 0;
			// This throws if enemyShots is full, as findFreeSlot then gives -1.
			int[] bullet = canvas.enemyShots[canvas.findFreeSlot(canvas.enemyShots)];
			bullet[0] = 1;
			bullet[1] = 31;
			bullet[3] = canvas.player.x;
			bullet[4] = canvas.player.y;
			bullet[5] = 0;
			bullet[6] = 0;
			canvas.configureSprite(bullet);
		});
	}
}

/*
 * Checks the main menu and the screens it leads to. Each test returns to state 2 through
 * Host.toMenu, taps keys, and waits on gameState or the current Displayable before checking the
 * fields that each step sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The start, the main menu and the screens it leads to. */
public class MenuTest extends Host {

	@Before
	public void backToMenu() {
		Host.toMenu();
	}

	@Test
	public void startShowsTheCanvasAndReachesTheMenuWithTheSeededHighScores() {
		assertSame(canvas, Host.current());
		assertEquals(2, canvas.gameState);
		String[] seeded = { "AAA--100000", "AAA--50000", "AAA--25000", "AAA--10000", "AAA--100" };
		// formatScoreEntry renders a row as its three initials, two dashes and the score.
		for (int i = 0; i < seeded.length; i++) {
			assertEquals(seeded[i], canvas.formatScoreEntry(canvas.scores[i]));
		}
	}

	@Test
	public void downAndUpWrapAroundTheFiveItems() {
		// Five down taps from item 0 give 1, 2, 3, 4 and then 0 again, hence i % 5. One up tap
		// from 0 then wraps to 4.
		for (int i = 1; i <= 5; i++) {
			Host.key(-2);
			assertEquals(i % 5, canvas.menuSelection);
		}
		Host.key(-1);
		assertEquals(4, canvas.menuSelection);
		Host.key(-2);
		assertEquals(0, canvas.menuSelection);
	}

	@Test
	public void difficultyNormalAndHardSetTheOffsetAndReturnToTheMenu() {
		// Item 1 opens the difficulty screen in state 3. There, down and fire pick the second
		// choice and set difficultyOffset to 25, while fire alone picks the first and sets it to
		// 0. Either choice returns to the menu.
		Host.key(-2);
		Host.key(-5);
		Host.waitForState(3);
		Host.key(-2);
		Host.key(-5);
		assertEquals(25, canvas.difficultyOffset);
		Host.waitForState(2);
		Host.key(-2);
		Host.key(-5);
		Host.waitForState(3);
		Host.key(-5);
		assertEquals(0, canvas.difficultyOffset);
		Host.waitForState(2);
	}

	@Test
	public void helpShowsTheGameHelpFormAndItsOkReturnsToTheMenu() {
		// Item 2 shows a Form rather than the canvas, so the wait checks the current Displayable,
		// and the form's OK command is sent through the host's command path.
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		Host.waitFor(() -> Host.current() instanceof Form);
		assertEquals("Game Help", Host.current().getTitle());
		Host.command(canvas.confirmCommand, Host.current());
		Host.waitForState(2);
		assertSame(canvas, Host.current());
	}

	@Test
	public void highScoresFromTheMenuListTheTableAndSelectGoesBack() {
		// Item 3 opens the table with highScoreRank 6, so no row is in edit and fire simply goes
		// back.
		for (int i = 0; i < 3; i++) {
			Host.key(-2);
		}
		Host.key(-5);
		Host.waitForState(4);
		assertEquals(6, canvas.highScoreRank);
		assertEquals("AAA--100000", canvas.formatScoreEntry(canvas.scores[0]));
		assertEquals("AAA--100", canvas.formatScoreEntry(canvas.scores[4]));
		Host.key(-5);
		Host.waitForState(2);
	}

	@Test
	public void planeSelectChangesThePlaneGoesBackAndTakesOff() {
		Host.key(-5);
		Host.waitForState(8);
		int[] frames = { 14, 0, 15 };
		// Each right tap moves to another of the three planes and planeFrame follows. Left steps
		// back, and -7 leaves for the menu without taking off.
		for (int i = 0; i < frames.length; i++) {
			Host.key(-4);
			assertEquals(frames[i], canvas.planeFrame);
		}
		Host.key(-3);
		assertEquals(0, canvas.planeFrame);
		Host.key(-7);
		Host.waitForState(2);

		Host.key(-5);
		Host.waitForState(8);
		Host.key(-4);
		Host.key(-4);
		Host.key(-5);
		// State 20 comes between the plane select and play, so the test sees it before it waits
		// for play to take input.
		Host.waitFor(() -> canvas.gameState == 20);
		Host.waitForState(9);
		assertEquals(3, canvas.lives);
		assertEquals(2, canvas.planeType);
		// the third plane starts with one shot stream and its six-hit shield
		assertEquals(1, canvas.player.mode);
		assertEquals(6, canvas.player.shield);
	}
}

/*
 * Drives a game over on the shared canvas. Each test first returns to the menu and into play, then
 * sets one life and a score and lets Host.hitPlane take that life, stepping through the states
 * that follow with key taps and waits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Losing the last life: the upload prompt, the continue menu and the high-score entry. */
public class GameOverTest extends Host {

	@Before
	public void play() {
		Host.toMenu();
		Host.toPlay();
	}

	/** Takes the last life with a score below the next extra life. */
	static void loseLastLife(final int score) {
		Host.run(() -> {
			canvas.lives = 1;
			canvas.score = score;
		});
		Host.hitPlane();
	}

	@Test
	public void gameOverOffersUploadAndContinuesThenAfterTheThirdTheHighScores() {
		// Three times, key 2 in state 28 and fire in state 17 restart play at 3 lives and 0
		// points. The fourth loss goes straight to the high scores, where 18000 ranks at index 3,
		// below the seeded 25000.
		for (int i = 0; i < 3; i++) {
			loseLastLife(1000 + i);
			Host.waitForState(28);
			assertEquals(String.valueOf(1000 + i), canvas.scoreText);
			Host.key(50);
			Host.waitForState(17);
			Host.key(-5);
			Host.waitForState(9);
			assertEquals(3, canvas.lives);
			assertEquals(0, canvas.score);
		}
		loseLastLife(18000);
		Host.waitForState(4);
		assertEquals(3, canvas.highScoreRank);
		assertEquals("AAA--" + canvas.score, canvas.formatScoreEntry(canvas.scores[3]));
	}

	@Test
	public void initialsAreEditedAndSavedToTheStore() throws Exception {
		// A deathCount of 3 skips the continue rounds, so this loss leads straight to high-score
		// entry.
		Host.run(() -> canvas.deathCount = 3);
		loseLastLife(15000);
		Host.waitForState(4);
		final int rank = canvas.highScoreRank;
		assertTrue(rank < 5);
		// -2 steps the letter at the cursor from 'A' to 'B', and two -1 taps wrap it back past 'A'
		// to 'Z'. With three letters, -4 moves the cursor to 1 and two -3 taps wrap it 1, 0, 2, so
		// fire saves "ZBA".
		Host.key(-2);
		assertEquals('B', canvas.scores[rank][0]);
		Host.key(-1);
		Host.key(-1);
		assertEquals('Z', canvas.scores[rank][0]);
		Host.key(-4);
		Host.key(-2);
		Host.key(-3);
		Host.key(-3);
		assertEquals(2, canvas.menuSelection);
		Host.key(-5);
		// Rank 6 means no row is being edited. The store keeps rank r at record r + 1, since RMS
		// record ids start at 1.
		assertEquals(6, canvas.highScoreRank);
		RecordStore store = RecordStore.openRecordStore("striker", false);
		assertEquals("ZBA--15000", canvas.formatScoreEntry(store.getRecord(rank + 1)));
		store.closeRecordStore();
	}
}

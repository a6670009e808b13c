/*
 * Calls the canvas's helper rules directly with chosen inputs and checks worked results. Any call
 * that reads or changes game tables runs on the host's event thread, so no frame runs in between.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the jobs rest on, run on the game's canvas in the host's event thread. */
public class RulesTest extends Host {

	@Test
	public void insertHighScorePlacesBelowEqualScoresAndReportsNoPlaceAs6() {
		Host.run(() -> {
			// 50000 ties the seeded row 1 and goes below it at index 2, pushing 25000 and 10000
			// down and the 100 out. 200000 then goes first. After that, 10000 falls below the last
			// row, 25000, so the result is 6.
			canvas.score = 50000;
			assertEquals(2, canvas.insertHighScore());
			assertEquals("AAA--50000", canvas.formatScoreEntry(canvas.scores[2]));
			assertEquals("AAA--25000", canvas.formatScoreEntry(canvas.scores[3]));
			assertEquals("AAA--10000", canvas.formatScoreEntry(canvas.scores[4]));
			canvas.score = 200000;
			assertEquals(0, canvas.insertHighScore());
			assertEquals("AAA--100000", canvas.formatScoreEntry(canvas.scores[1]));
			canvas.score = 10000;
			assertEquals(6, canvas.insertHighScore());
		});
	}

	@Test
	public void urlEncodeKeepsLettersAndDigitsAndPercentEncodesEachOtherByte() {
		// Letters and digits pass through, and every other byte becomes %XX in uppercase hex: the
		// space gives %20, 'é' gives its two UTF-8 bytes, and '-' and tab are escaped too.
		assertEquals("Ann%20Lee9", canvas.urlEncode("Ann Lee9"));
		assertEquals("%C3%A9%2D%09", canvas.urlEncode("\u00e9-\t"));
	}

	@Test
	public void spawnWavePlacesEnemiesFromPackedCellsAndShortensFireIntervals() {
		// Fields are two decimal digits each, counted from the right: 3050709 splits as
		// 3|05|07|09, so field 0 is 9, field 1 is 7 and field 3 is 3.
		assertEquals(9, canvas.getPackedValue(3050709, 0));
		assertEquals(7, canvas.getPackedValue(3050709, 1));
		assertEquals(3, canvas.getPackedValue(3050709, 3));
		Host.run(() -> {
			canvas.stageNumber = 1;
			canvas.loadWaves();
			// A fresh 40-row table cleared by clearTable gives room for every enemy from the three
			// waves, filled in order from row 0.
			canvas.enemySprites = new int[40][12];
			canvas.clearTable(canvas.enemySprites);
			canvas.difficultyOffset = 2;
			// { 1250, 2, 3, 10002, 20100, 2, 2, -1 }: x cells 2, 0, 1 and y cells 0, 1, 2
			canvas.spawnWave(26);
			// { 950, 2, 4, 3050709, 0, 0, 2, 100 } and { 100, 2, 1, 6, 0, 0, 2, 1000 }
			canvas.spawnWave(22);
			canvas.spawnWave(2);
		});
		int[][] rows = canvas.enemySprites;
		// Cells map at 16 pixels each: x = 16 × cell − 32 and y = 16 × cell − 16. So x cells 9, 7,
		// 5, 3 give 112, 80, 48, 16, and y cell 0 gives −16.
		int[] x = { 0, -32, -16, 112, 80, 48, 16, 64 };
		int[] y = { -16, 0, 16, -16, -16, -16, -16, -16 };
		// At offset 2, the interval 100 in the wave data becomes 98, while −1 and 1000 are kept as
		// they are.
		int[] interval = { -1, -1, -1, 98, 98, 98, 98, 1000 };
		for (int i = 0; i < x.length; i++) {
			assertEquals(x[i], rows[i][3]);
			assertEquals(y[i], rows[i][4]);
			assertEquals(interval[i], rows[i][8]);
			assertEquals(20, rows[i][9]);
		}
	}

	@Test
	public void steerSpriteAimsAtATargetCloserThanItsSpeed() {
		int[] sprite = new int[9];
		sprite[6] = 4;
		canvas.steerSprite(sprite, 3, 1);
		assertEquals(4, sprite[5]);
		assertEquals(1, sprite[6]);
		sprite = new int[9];
		sprite[6] = 4;
		canvas.steerSprite(sprite, -1, 3);
		assertEquals(-1, sprite[5]);
		assertEquals(4, sprite[6]);
	}

	@Test
	public void findFreeSlotPassesTheEndMarkersAndGivesMinusOneWhenFull() {
		// clearTable puts end markers in rows 10 and 20, which findFreeSlot steps over. Slots
		// therefore run 0 to 9 and then 11 to 19, so this table holds 19 rows. Once it is full,
		// the markers read 3.
		int[][] table = new int[21][9];
		canvas.clearTable(table);
		assertEquals(2, table[10][0]);
		assertEquals(2, table[20][0]);
		int taken = 0;
		for (int slot; (slot = canvas.findFreeSlot(table)) != -1; taken++) {
			assertEquals(taken < 10 ? taken : taken + 1, slot);
			table[slot][0] = 1;
		}
		assertEquals(19, taken);
		assertEquals(3, table[10][0]);
		assertEquals(3, table[20][0]);
	}
}

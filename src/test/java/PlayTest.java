/*
 * Exercises stage play with the first plane. Before each test, Host.toPlay brings the game to
 * state 9 with three lives and grace time. Tests then tap keys or write straight into sprite
 * tables and fields on the event thread, and wait for later frames to act on them. Table rows are
 * int arrays: slot 0 set to 1 marks a row in use, slot 1 holds its type, and slots 3 and 4 hold
 * its position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Stage play with the first plane: keys, shots, bombs, waves, pause and the collision rules. */
public class PlayTest extends Host {

	@Before
	public void play() {
		Host.toPlay();
	}

	static boolean anyRow(int[][] table, int type) {
		// Only rows with slot 0 equal to 1 count, so free rows and the end markers that clearTable
		// writes (2, or 3 once full) are skipped.
		for (int i = 0; i < table.length; i++) {
			if (table[i][0] == 1 && table[i][1] == type) {
				return true;
			}
		}
		return false;
	}

	/** Puts a sprite of the given type on the plane and waits for the game to take it. */
	static void touch(final int type) {
		// The row is held in a one-element array so the wait below watches the same row that the
		// event thread filled.
		final int[][] row = new int[1][];
		Host.run(() -> {
			row[0] = canvas.enemySprites[canvas.findFreeSlot(canvas.enemySprites)];
			row[0][0] = 1;
			row[0][1] = type;
			row[0][2] = 8;
			row[0][3] = canvas.player.x;
			row[0][4] = canvas.player.y;
			row[0][5] = 0;
			row[0][6] = 0;
			canvas.configureSprite(row[0]);
		});
		// The game sets slot 0 back to 0 once it takes the sprite, which ends this wait.
		Host.waitFor(() -> row[0][0] == 0);
	}

	@Test
	public void movementKeysMoveThePlaneAndStopAtTheFieldsEdge() {
		// Holding -4 moves the plane right until its centre sits halfWidth from the right edge at
		// x 128. Three more frames show it stays there. Key 50 likewise moves it up until its
		// centre is halfHeight from the top.
		Host.press(-4);
		Host.waitFor(() -> canvas.player.x == 128 - canvas.player.halfWidth);
		Host.frames(3);
		assertEquals(128 - canvas.player.halfWidth, canvas.player.x);
		Host.release(-4);
		Host.press(50);
		Host.waitFor(() -> canvas.player.y == canvas.player.halfHeight);
		Host.frames(3);
		assertEquals(canvas.player.halfHeight, canvas.player.y);
		Host.release(50);
	}

	@Test
	public void key3TogglesAutofireAndShotsAppear() {
		// Key 3 (51) sets autofire to 5, and later frames put type-30 shots into playerShots. A
		// second tap sets autofire back to 0.
		Host.key(51);
		assertEquals(5, canvas.player.autofire);
		Host.waitFor(() -> anyRow(canvas.playerShots, 30));
		Host.key(51);
		assertEquals(0, canvas.player.autofire);
	}

	@Test
	public void key1UsesABombAndWithNoBombsDoesNothing() {
		// With one bomb, key 1 starts it and uses it up. Once bombActive clears, another tap with
		// no bombs left changes nothing.
		Host.run(() -> canvas.bombs = 1);
		Host.key(49);
		assertTrue(canvas.bombActive);
		assertEquals(0, canvas.bombs);
		Host.waitFor(() -> !canvas.bombActive);
		Host.key(49);
		assertTrue(!canvas.bombActive);
		assertEquals(0, canvas.bombs);
	}

	@Test
	public void fireAndWavesIntoAFullTableAreDropped() {
		// Marking every row of both tables in use leaves findFreeSlot no room, so the shot and the
		// wave must be dropped. The test passes if neither call throws. Clearing the tables
		// afterwards leaves later tests a normal field.
		Host.run(() -> {
			for (int i = 0; i < canvas.enemyShots.length; i++) {
				canvas.enemyShots[i][0] = 1;
				canvas.enemySprites[i][0] = 1;
			}
			int[] enemy = new int[12];
			enemy[1] = 2;
			enemy[3] = canvas.player.x;
			enemy[4] = canvas.player.y - 40;
			canvas.fireEnemyWeapon(enemy);
			canvas.spawnWave(0);
			canvas.clearTable(canvas.enemyShots);
			canvas.clearTable(canvas.enemySprites);
		});
	}

	@Test
	public void theWaveTableSendsItsEnemies() {
		Host.run(() -> {
			canvas.clearTable(canvas.enemySprites);
			// With waveIndex 0 and frameCounter three frames before the first wave's start frame
			// in column 0, the game spawns that wave within a few frames. Column 6 maps to 6 × 16
			// − 32 = 64.
			canvas.waveIndex = 0;
			canvas.frameCounter = canvas.waveTable[0][0] - 3;
		});
		// stage 1's first wave: one enemy of type 2 in column 6
		Host.waitFor(() -> anyRow(canvas.enemySprites, 2));
		assertEquals(64, canvas.enemySprites[0][3]);
	}

	@Test
	public void aShotThatDestroysAnEnemyRaisesTheScore() {
		final int[] before = new int[1];
		Host.run(() -> {
			canvas.clearTable(canvas.enemySprites);
			int[] enemy = canvas.enemySprites[canvas.findFreeSlot(canvas.enemySprites)];
			enemy[0] = 1;
			enemy[1] = 2;
			enemy[3] = canvas.player.x;
			enemy[4] = canvas.player.y - 40;
			enemy[5] = 0;
			enemy[6] = 0;
			canvas.configureSprite(enemy);
			enemy[8] = -1;
			before[0] = canvas.score;
		});
		// The enemy sits 40 pixels straight above the plane, in its line of fire, so autofire
		// destroys it for at least 100 points. The second tap turns autofire off for the tests
		// that follow.
		Host.key(51);
		Host.waitFor(() -> canvas.score >= before[0] + 100);
		Host.key(51);
	}

	@Test
	public void pauseResumesThePausedStateOrRestartsToTheMenu() {
		// Fire in play pauses into state 7 and records 9 as previousState, and fire resumes play.
		// Down then fire picks the restart, which goes to the menu with score and levelScore
		// zeroed.
		Host.key(-5);
		Host.waitForState(7);
		assertEquals(9, canvas.previousState);
		Host.key(-5);
		Host.waitForState(9);

		Host.run(() -> canvas.score = 500);
		Host.key(-5);
		Host.waitForState(7);
		Host.key(-2);
		Host.key(-5);
		Host.waitForState(2);
		assertEquals(0, canvas.score);
		assertEquals(0, canvas.levelScore);
	}

	@Test
	public void resumeAfterAPauseKeepsTheRunningGame() {
		final int stageFrame = canvas.frameCounter;
		// pauseApp then startApp, each run on the event thread, must leave the same canvas current
		// and stage frames still advancing in state 9.
		Host.run(() -> org.microemu.MIDletBridge.getMIDletAccess().pauseApp());
		Host.run(() -> {
			try {
				org.microemu.MIDletBridge.getMIDletAccess().startApp();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Host.frames(2);
		assertSame(canvas, Host.current());
		assertEquals(9, canvas.gameState);
		assertTrue(canvas.frameCounter > stageFrame);
	}

	@Test
	public void pickupsGivePowerLivesAndBombsUpToTheirLimitsThenPoints() {
		// Mode 3 and 2 bombs are one below their limits of 4 and 3, so the first power, life and
		// bomb pickups (20, 21, 23) raise them without points. Taken again at the limits, those
		// three plus pickup 22 add 800 points in all.
		Host.run(() -> {
			canvas.player.mode = 3;
			canvas.bombs = 2;
		});
		int score = canvas.score;
		touch(20);
		assertEquals(4, canvas.player.mode);
		touch(21);
		assertEquals(4, canvas.lives);
		touch(23);
		assertEquals(3, canvas.bombs);
		assertEquals(score, canvas.score);
		touch(20);
		touch(21);
		touch(23);
		touch(22);
		assertEquals(4, canvas.player.mode);
		assertEquals(4, canvas.lives);
		assertEquals(3, canvas.bombs);
		assertEquals(score + 800, canvas.score);
	}

	@Test
	public void anExtraLifeComesAtEach20000PointsUpToFour() {
		// A nextLifeScore of 20000 with score 20001 gives a life and moves the mark to 40000. At
		// 40001 the mark still moves to 60000, but lives stay capped at 4.
		Host.run(() -> {
			canvas.nextLifeScore = 20000;
			canvas.score = 20001;
		});
		Host.waitFor(() -> canvas.lives == 4);
		assertEquals(40000, canvas.nextLifeScore);
		Host.run(() -> canvas.score = 40001);
		Host.waitFor(() -> canvas.nextLifeScore == 60000);
		assertEquals(4, canvas.lives);
	}

	@Test
	public void theShieldAbsorbsHitsUntilItsLastPoint() {
		// Clearing enemyShots leaves only the bullet that hitPlane places. With shield 2, the
		// first hit takes it to 1 with no death countdown. The second hit, on the last point,
		// starts the countdown and empties the shield, and when the countdown ends a life is gone,
		// leaving 2.
		Host.run(() -> {
			canvas.player.shield = 2;
			canvas.clearTable(canvas.enemyShots);
		});
		Host.hitPlane();
		Host.waitFor(() -> canvas.player.shield == 1);
		assertEquals(0, canvas.deathCountdown);
		assertEquals(0, canvas.player.state);
		Host.hitPlane();
		Host.waitFor(() -> canvas.deathCountdown > 0);
		Host.run(() -> canvas.clearTable(canvas.enemySprites));
		assertEquals(0, canvas.player.shield);
		Host.waitFor(() -> canvas.deathCountdown == 0);
		assertEquals(2, canvas.lives);
	}
}

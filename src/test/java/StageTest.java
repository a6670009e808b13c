import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The end of a stage at frame 1800: the result screen, the next stage, the stage-4 boss and the
 * game-complete screen after stage 8.
 */
public class StageTest extends Host {

	@Before
	public void play() {
		Host.toPlay();
	}

	/** Runs the stage to its end frame and waits for the next stage's play. */
	static void clearStage() {
		// Five frames before the end frame, so the stage ends within a few frames.
		Host.run(() -> canvas.frameCounter = canvas.stageLength - 5);
		Host.waitFor(() -> canvas.gameState == 10);
		Host.waitFor(() -> canvas.gameState == 20);
		Host.toPlay();
	}

	/** Waits for the boss state, destroys every part of the boss and waits for the result screen. */
	static void beatBoss(final int state, final int parts) {
		Host.waitFor(() -> canvas.gameState == state);
		Host.run(() -> {
			for (int i = 0; i < parts; i++) {
				// Column 7 holds a part's hit points, and the boss parts fill the first rows.
				canvas.enemySprites[i][7] = 0;
			}
		});
		Host.waitFor(() -> canvas.gameState == 10);
	}

	/** From play, loads the given boss stage, runs it to its boss and beats it. */
	static void clearBossStage(final int stage, final int state, final int parts) {
		// clearStage moves on from stage - 1, so play starts in the given stage.
		Host.run(() -> canvas.stageNumber = stage - 1);
		clearStage();
		// The boss state is reached at the stage's end frame.
		Host.run(() -> canvas.frameCounter = canvas.stageLength - 5);
		beatBoss(state, parts);
	}

	@Test
	public void theFirstGameClearLoopsToStageOneAtTheHardOffsetAndTheSecondRecordsTheScore() {
		// stage 5 sets up the spawn schedule that the later stages use
		clearBossStage(4, 11, 6);
		Host.waitFor(() -> canvas.gameState == 20);
		Host.toPlay();
		clearBossStage(8, 12, 7);
		// State 15 is the game-complete screen.
		Host.waitFor(() -> canvas.gameState == 15);
		Host.key(-5);
		Host.waitFor(() -> canvas.gameState == 20);
		assertEquals(1, canvas.stageNumber);
		// After the first clear the offset is 27.
		assertEquals(27, canvas.difficultyOffset);

		Host.toPlay();
		// 990000 tops the table, so the high-score entry comes with rank 0.
		Host.run(() -> canvas.score = 990000);
		clearBossStage(8, 12, 7);
		Host.waitFor(() -> canvas.gameState == 15);
		Host.key(-5);
		Host.waitFor(() -> canvas.gameState == 4);
		assertEquals(0, canvas.highScoreRank);
		Host.toMenu();
	}

	@Test
	public void frame1800EndsTheStageAndTheNextKeepsTheScore() {
		final int stage = canvas.stageNumber;
		Host.run(() -> canvas.score = 4321);
		clearStage();
		assertEquals(stage + 1, canvas.stageNumber);
		assertEquals(4321, canvas.levelScore);
		assertEquals(4321, canvas.score);
	}

	@Test
	public void aDeathCountdownOverTheEndFrameStillEndsTheStage() {
		// Four frames before the end, the death countdown runs past the end frame. The stage still
		// ends, and the life is still taken.
		Host.run(() -> canvas.frameCounter = canvas.stageLength - 4);
		Host.hitPlane();
		Host.waitFor(() -> canvas.deathCountdown > 0);
		Host.run(() -> canvas.clearTable(canvas.enemySprites));
		Host.waitFor(() -> canvas.gameState == 10);
		assertEquals(2, canvas.lives);
		Host.waitFor(() -> canvas.gameState == 20);
	}

	@Test
	public void stageFourStartsItsBossAfterADeathCountdownAndEndsWhenEveryPartIsDestroyed() {
		Host.run(() -> canvas.stageNumber = 3);
		clearStage();
		assertEquals(4, canvas.stageNumber);

		Host.run(() -> canvas.frameCounter = canvas.stageLength - 4);
		Host.hitPlane();
		Host.waitFor(() -> canvas.deathCountdown > 0);
		Host.waitFor(() -> canvas.gameState == 11);
		// the boss is built once: a part's hit points stay as the fight left them
		Host.run(() -> {
			canvas.invulnerable = true;
			canvas.graceTimer = 100000;
			// A part set to 1 hit point mid-fight must keep it for three frames, which shows the
			// boss is not rebuilt.
			canvas.enemySprites[1][7] = 1;
		});
		Host.frames(3);
		assertEquals(11, canvas.gameState);
		assertEquals(1, canvas.enemySprites[1][7]);

		beatBoss(11, 6);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: fire starts a game, the keys steer, dots score, and a game with no lives left ends. */
public class PlayTest {

	static int score() throws Exception {
		return Harness.mem(0x4E80) | Harness.mem(0x4E81) << 8 | Harness.mem(0x4E82) << 16;
	}

	/** The tiles of a maze row as text: column c of row r stands at 0x4000 + 32 * (29 - c) + r - 2. */
	static String rowText(int row, int column, int length) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int c = column; c < column + length; ++c) {
			// For example, row 20 and column 9 give 0x4000 + 32 * 20 + 18 = 0x4292.
			b.append((char) Harness.mem(0x4000 + 32 * (29 - c) + row - 2));
		}
		return b.toString();
	}

	@Test
	public void startSteerScoreAndLose() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.waitForTitle();
		Harness.key(Harness.FIRE);
		// 0x4E00 is 2 while the game starts and 3 in play.
		Harness.waitFor("the game's start", 5000, () -> Harness.mem(0x4E00) == 2);
		Harness.waitFor("play", 10000, () -> Harness.mem(0x4E00) == 3 && Harness.mem(0x4E04) == 3);
		assertEquals(0, score());

		// the player's position is (0x4D08 down, 0x4D09 left): left then right, each held
		int across = Harness.mem(0x4D09);
		Harness.key(Harness.LEFT);
		// 0x4D09 grows as the player goes left. The margin of 8 asks for a clear move, not a small
		// shift.
		Harness.waitFor("the player to go left", 3000, () -> Harness.mem(0x4D09) > across + 8);
		int left = Harness.mem(0x4D09);
		Harness.key('6');
		Harness.waitFor("the player to go right", 3000, () -> Harness.mem(0x4D09) < left - 8);

		// eating dots adds 10 points each, counted in decimal
		Harness.waitFor("dots eaten", 3000, () -> Harness.mem(0x4E0E) >= 2);
		int dots = Harness.mem(0x4E0E);
		// Each dot adds 0x10 in decimal coding. One dot's points may still be pending, so 2 dots
		// give at least 0x10.
		assertTrue(score() >= 0x10 * dots - 0x10);
		// Every dot is worth 10, so the units digit stays 0.
		assertEquals(0, score() & 0x0F);

		// with one life left, the ghosts' touch ends the game and the program returns to the title
		Harness.poke(0x4E14, 1);
		Harness.waitFor("the game to end", 120000, () -> Harness.mem(0x4E14) == 0);
		Harness.waitFor("the game-over text", 10000, () -> rowText(20, 9, 10).equals("GAME@@OVER"));
		Harness.waitFor("the title", 30000, () -> Harness.mem(0x4E00) == 1 && Harness.screenState() == 3);
	}
}

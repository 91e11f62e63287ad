import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules between the player and the ghosts: a touch costs a life; an energizer turns them. */
public class GhostRulesTest {

	static int score() throws Exception {
		// The score is three decimal-coded bytes, lowest first.
		return Harness.mem(0x4E80) | Harness.mem(0x4E81) << 8 | Harness.mem(0x4E82) << 16;
	}

	/** Puts the first ghost on the player's cell, as if it had caught up with the player. */
	static void firstGhostOnThePlayer() throws Exception {
		// Both pairs are copied, 0x4D08/09 to 0x4D00/01 and 0x4D39/3A to 0x4D31/32, so the ghost
		// matches the player in each.
		Harness.poke(0x4D00, Harness.mem(0x4D08));
		Harness.poke(0x4D01, Harness.mem(0x4D09));
		Harness.poke(0x4D31, Harness.mem(0x4D39));
		Harness.poke(0x4D32, Harness.mem(0x4D3A));
	}

	@Test
	public void touchCostsALifeAndAnEnergizerMakesGhostsEdible() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.startGame();
		Harness.waitFor("play", 10000, () -> Harness.mem(0x4E04) == 3);
		int lives = Harness.mem(0x4E14);

		// The ghost is put back on every poll because it moves on between polls.
		Harness.waitFor("the ghost's touch", 5000, () -> {
			firstGhostOnThePlayer();
			return Harness.mem(0x4DA4) != 0;
		});
		Harness.waitFor("the life to be lost", 10000, () -> Harness.mem(0x4E14) == lives - 1);
		Harness.waitFor("the next round", 15000, () -> Harness.mem(0x4E04) == 3);

		// the row the player starts on leads straight left to an energizer
		Harness.key(Harness.LEFT);
		// Tile 0x14 is the energizer, as counted in LevelTest. The tile changes once it is eaten.
		Harness.waitFor("the energizer", 15000, () -> Harness.mem(0x4398) != 0x14);
		assertEquals(1, Harness.mem(0x4DA6));
		assertEquals(1, Harness.mem(0x4DA7));

		// the player stops at the wall beyond it, so no other points come in
		Harness.waitFor("the player to stop", 5000, () -> {
			int position = Harness.mem(0x4D09);
			Thread.sleep(200);
			return position == Harness.mem(0x4D09);
		});
		int before = score();
		// The ghost is moved only while none has been eaten, so an eaten ghost is not pushed back
		// onto the player.
		Harness.waitFor("a ghost eaten", 5000, () -> {
			if (Harness.mem(0x4DD0) == 0) {
				firstGhostOnThePlayer();
			}
			return Harness.mem(0x4DD0) != 0;
		});
		assertEquals(1, Harness.mem(0x4DD0));
		Harness.waitFor("the points", 3000, () -> score() != before);
		// The first ghost is worth 200 points, added as 0x200 in decimal coding.
		assertEquals(Integer.toHexString(before + 0x200), Integer.toHexString(score()));
		assertEquals(lives - 1, Harness.mem(0x4E14));
	}
}

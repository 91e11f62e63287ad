import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: a game that beats the best score saves it, shows it on the title and blinks the record. */
public class BestScoreTest {

	static int stored() throws Exception {
		byte[] settings = Harness.settings();
		// Bytes 2 to 5 of the settings hold the best score, lowest byte first. For example, 0x36,
		// 0x01, 0, 0 reads as 310.
		return (settings[5] & 255) << 24 | (settings[4] & 255) << 16 | (settings[3] & 255) << 8 | settings[2] & 255;
	}

	static int yellowPixels() throws Exception {
		int yellow = 0;
		for (int pixel : Harness.paint()) {
			yellow += pixel == 0xffff00 ? 1 : 0;
		}
		return yellow;
	}

	@Test
	public void aBetterScoreIsSavedAndShown() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.waitForTitle();
		assertEquals(0, stored());

		Harness.startGame();
		Harness.waitFor("play", 10000, () -> Harness.mem(0x4E04) == 3);
		Harness.key(Harness.LEFT);
		Harness.waitFor("dots eaten", 5000, () -> Harness.mem(0x4E0E) >= 3);
		// With one life left, the next touch of a ghost ends the game.
		Harness.poke(0x4E14, 1);

		// the game ends with its score above the stored best: the record message blinks
		Harness.waitFor("the record message", 120000, () -> Harness.screenState() == 8 && Harness.getInt("blinkTimer") > 0);
		Harness.waitFor("the saved record", 3000, () -> stored() > 0);
		Harness.waitFor("the message to show", 3000, () -> yellowPixels() > 20);
		int best = stored();
		// At least the 3 dots eaten, at 10 points each.
		assertTrue(best >= 30);
		int score = Harness.mem(0x4E80) | Harness.mem(0x4E81) << 8 | Harness.mem(0x4E82) << 16;
		// The score in memory is decimal-coded, and the stored best is its plain value: memory
		// 0x000310 is stored as 310.
		assertEquals(Integer.toHexString(score), Integer.toString(best));

		// the title shows the stored best, and the next game starts from it
		Harness.waitFor("the title", 30000, () -> Harness.mem(0x4E00) == 1 && Harness.screenState() == 3);
		assertEquals(best, stored());
		Harness.startGame();
		// 0x4E88 to 0x4E8A hold the best score in the same decimal-coded form as the score.
		assertEquals(Integer.toHexString(score), Integer.toHexString(
				Harness.mem(0x4E88) | Harness.mem(0x4E89) << 8 | Harness.mem(0x4E8A) << 16));
	}
}

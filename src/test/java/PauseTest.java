/*
 * Starts a game, then checks several things in turn. Pause must freeze the memory from 0x4D00 to
 * 0x4DFF, draw the pause text and show Resume and Quit. Resume must set the game going again.
 * Hiding the canvas must pause the game, and showing it again must leave it paused. Quit must
 * return to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: Pause freezes a running game and shows the pause text; Resume and Quit; hiding pauses. */
public class PauseTest {

	static boolean pauseTextShown() throws Exception {
		int[] rgb = Harness.paint();
		int white = 0;
		for (int pixel : rgb) {
			white += pixel == 0xffffff ? 1 : 0;
		}
		// More than 20 pure white pixels count as the pause text; a stray few do not.
		return white > 20;
	}

	static String frozenState() throws Exception {
		StringBuilder b = new StringBuilder();
		// Records the 256 bytes as one comma-separated string, so two snapshots can be compared
		// with equals.
		for (int address = 0x4D00; address < 0x4E00; ++address) {
			b.append(Harness.mem(address)).append(',');
		}
		return b.toString();
	}

	@Test
	public void pauseResumeQuitAndHiding() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.startGame();
		Harness.waitFor("play", 10000, () -> Harness.mem(0x4E04) == 3);
		assertTrue(!pauseTextShown());

		Harness.command(2);
		Harness.waitFor("the pause", 5000, () -> Harness.screenState() == 6);
		String frozen = frozenState();
		Thread.sleep(500);
		assertEquals(frozen, frozenState());
		assertTrue(pauseTextShown());
		int[] shown = (int[]) Harness.get("commandShown");
		assertEquals(1, shown[3]);
		assertEquals(1, shown[5]);

		Harness.command(3);
		// Resume sets state 5 at once, so this is checked without waiting.
		assertEquals(5, Harness.screenState());
		Harness.waitFor("the game to go on", 5000, () -> !frozen.equals(frozenState()));

		// hiding the program pauses the game; showing it again keeps it paused
		Harness.notify("hideNotify");
		assertEquals(6, Harness.screenState());
		Harness.notify("showNotify");
		Thread.sleep(300);
		assertEquals(6, Harness.screenState());

		Harness.command(5);
		Harness.waitForTitle();
		assertEquals(1, Harness.mem(0x4E00));
	}
}

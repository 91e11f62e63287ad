import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the help command opens the text page, up and down scroll it, Back returns. */
public class HelpTest {

	@Test
	public void opensScrollsAndGoesBack() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.waitForTitle();

		Harness.command(4);
		waitForHelp();
		assertEquals(0, Harness.getInt("helpScroll"));

		String[] lines = (String[]) Harness.of(Harness.get("strings"), "lines");
		int fontHeight = ((javax.microedition.lcdui.Font) Harness.get("font")).getHeight();
		// A screen holds height / fontHeight rows. For example, 40 lines, a 320 px screen and a 16
		// px font give 20 rows and last = 40 - 19 = 21.
		int last = lines.length - (Harness.canvas().getHeight() / fontHeight - 1);
		assertTrue("the help runs longer than one screen", last > 0);

		// DOWN and '8' scroll down by one line; UP and '2' scroll up.
		Harness.key(Harness.DOWN);
		assertEquals(1, Harness.getInt("helpScroll"));
		Harness.key('8');
		assertEquals(2, Harness.getInt("helpScroll"));
		Harness.key(Harness.UP);
		assertEquals(1, Harness.getInt("helpScroll"));
		// scrolling stops at the last screenful and at the top
		for (int i = 0; i < last + 2; ++i) {
			Harness.key(Harness.DOWN);
		}
		assertEquals(last, Harness.getInt("helpScroll"));
		// Painting at the bottom scroll position must not throw.
		Harness.paint();
		for (int i = 0; i < last + 2; ++i) {
			Harness.key('2');
		}
		assertEquals(0, Harness.getInt("helpScroll"));

		Harness.command(1);
		// Screen state 7 is the help page.
		Harness.waitFor("the title screen", 5000, () -> Harness.screenState() != 7);
		assertEquals(1, ((int[]) Harness.get("commandShown"))[4]);

		// from a running game, Back returns to the game, paused
		Harness.startGame();
		Harness.waitFor("play", 10000, () -> Harness.mem(0x4E04) == 3);
		Harness.command(4);
		waitForHelp();
		Harness.command(1);
		// Screen state 6 is the paused game.
		Harness.waitFor("the paused game with Resume", 5000,
				() -> Harness.screenState() == 6 && ((int[]) Harness.get("commandShown"))[3] == 1);
	}

	/** The game thread opens the page first and shows its Back command just after. */
	static void waitForHelp() throws Exception {
		Harness.waitFor("the help page with Back", 5000,
				() -> Harness.screenState() == 7 && ((int[]) Harness.get("commandShown"))[1] == 1);
	}
}

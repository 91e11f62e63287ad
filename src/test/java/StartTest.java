import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: startApp, the loading screen, the logo splash and the title screen. */
public class StartTest {

	@Test
	public void loadsThenShowsSplashAndTitle() throws Exception {
		Harness.start(Harness.LARGE);
		assertNotNull(Harness.midlet);
		Harness.waitFor("the canvas to be current", 5000, () -> Harness.canvas().isShown());

		// loading: the text and a progress bar as long as the load steps taken so far
		boolean sawLoading = false;
		while (Harness.screenState() == 1) {
			int progress = Harness.getInt("loadProgress");
			int[] rgb = Harness.paint();
			int width = Harness.canvas().getWidth();
			if (progress == Harness.getInt("loadProgress") && Harness.screenState() == 1 && progress > 0) {
				int filled = progress * 200 / 326;
				assertEquals(0x0000ff, rgb[145 * width + 20 + filled - 1]);
				assertEquals(0, rgb[145 * width + 20 + filled + 1]);
				assertEquals(0xffffff, rgb[140 * width + 18]);
				sawLoading = true;
			}
		}
		assertTrue("the loading screen was drawn", sawLoading);

		// the logo splash, then the title screen
		Harness.waitFor("the splash", 10000, () -> Harness.screenState() == 2);
		Harness.waitForTitle();

		// title: the menu and sound lines, with the sound icon while sound is on
		int[] rgb = Harness.paint();
		int white = 0;
		for (int pixel : rgb) {
			white += pixel == 0xffffff ? 1 : 0;
		}
		assertTrue("the title texts are drawn", white > 500);
		assertEquals(1, Harness.settings()[1]);
	}
}

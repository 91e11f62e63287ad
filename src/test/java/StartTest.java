import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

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
			// Loading goes on while this loop paints, so a frame counts only if progress and
			// screen state were the same before and after the paint.
			if (progress == Harness.getInt("loadProgress") && Harness.screenState() == 1 && progress > 0) {
				// The bar starts at x 20 on row 145 and grows to 200 pixels at 326 load steps.
				// Progress 163 fills 100 pixels, so x 119 is blue and x 121 is still black.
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

	/** A picture whose read fails is read again from its place in the file, and loading ends. */
	@Test
	public void pictureThatFailsToReadIsReadAgain() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.waitForTitle();

		// loading again: the size tables, released after loading, from the test's own copy of the class
		Method initFields = Pacman.class.getDeclaredMethod("initFields");
		initFields.setAccessible(true);
		initFields.invoke(null);
		for (String table : new String[] { "pngSizes", "bgSizes", "spriteSizes" }) {
			java.lang.reflect.Field f = Pacman.class.getDeclaredField(table);
			f.setAccessible(true);
			Harness.set(table, f.get(null));
		}
		Harness.set("daaStream", Harness.game().getResourceAsStream("/daa.bin"));
		Harness.set("romStream", Harness.game().getResourceAsStream("/rom.bin"));
		// each file's third picture fails once, after its bytes were taken from the stream
		Harness.set("pngStream", failingRead("/png.dat", 3));
		Harness.set("bgStream", failingRead("/bg.dat", 3));
		Harness.set("spriteStream", failingRead("/sp.dat", 3));

		Exception[] failure = new Exception[1];
		// Loading runs on a daemon thread with a 20 s join. A hang then fails the test instead of
		// blocking it or keeping the JVM alive.
		Thread loading = new Thread(() -> {
			try {
				Harness.game().getMethod("loadResources").invoke(Harness.midlet);
			} catch (Exception e) {
				// A one-element array holds the exception because the lambda can only capture
				// effectively final locals.
				failure[0] = e;
			}
		});
		loading.setDaemon(true);
		loading.start();
		loading.join(20000);
		assertTrue("loading ended", !loading.isAlive());
		assertNull(failure[0]);
	}

	static InputStream failingRead(String name, int failing) {
		return new FilterInputStream(Harness.game().getResourceAsStream(name)) {
			int reads;

			// Only read(byte[]) is counted. The failing call throws after super.read has already
			// taken the bytes, so the stream stays past them.
			public int read(byte[] b) throws IOException {
				int n = super.read(b);
				if (++reads == failing) {
					throw new IOException("read failed");
				}
				return n;
			}
		};
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: '*' toggles the sound setting, saves it at once and the title's icon follows. */
public class SoundSettingTest {

	/** Leftmost x of the title's sound line, which moves left to make room for the icon. */
	static int soundLineLeft() throws Exception {
		int width = Harness.canvas().getWidth(), height = Harness.canvas().getHeight();
		int fontHeight = ((javax.microedition.lcdui.Font) Harness.get("font")).getHeight();
		int y1 = Harness.getInt("offsetY") + 72, y2 = height - 60;
		// The sound line sits three fifths of the way from y1 to y2, then half a font height
		// lower. For example, offsetY 0 and height 320 give (216 + 520) / 5 + fontHeight / 2 = 147
		// + fontHeight / 2.
		int soundY = (3 * y1 + 2 * y2) / 5 + (fontHeight >> 1);
		int[] rgb = Harness.paint();
		int left = width;
		// Only the band one font height tall that ends at soundY is scanned.
		for (int y = soundY - fontHeight; y < soundY; ++y) {
			for (int x = 0; x < width; ++x) {
				if (rgb[y * width + x] == 0xffffff) {
					left = Math.min(left, x);
				}
			}
		}
		return left;
	}

	@Test
	public void starTogglesAndTheSettingSurvivesARestart() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.waitForTitle();
		// settings[1] is 1 when the sound is on.
		assertEquals(1, Harness.settings()[1]);

		int withIcon = soundLineLeft();
		Harness.key(Harness.STAR);
		assertEquals(0, Harness.settings()[1]);
		// Without the icon, the line starts 13 px further right.
		assertEquals(withIcon + 13, soundLineLeft());
		// turning sound off released both players
		Object effect = Harness.get("effectPlayer");
		assertTrue(effect == null
				|| ((javax.microedition.media.Player) effect).getState() != javax.microedition.media.Player.STARTED);

		// the MIDlet ends and starts again on the same record store: the setting was saved
		Harness.command(0);
		Harness.restart();
		Harness.waitForTitle();
		assertEquals(0, Harness.settings()[1]);

		Harness.key(Harness.STAR);
		assertEquals(1, Harness.settings()[1]);
		Harness.command(0);
		Harness.restart();
		Harness.waitForTitle();
		assertEquals(1, Harness.settings()[1]);
	}
}

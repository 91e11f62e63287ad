import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: a short screen takes the compact layout; a landscape size turns the maze. */
public class ScreenSizeTest {

	static final int BLUE = 0x0000ff;

	@Test
	public void shortScreenUsesTheCompactLayoutWithItsStatusBar() throws Exception {
		Harness.start(null); // the default device: a 176x176 canvas
		Harness.startGame();
		assertTrue(Harness.getBoolean("compactLayout"));
		assertEquals(232, Harness.getInt("viewBottom"));
		int offsetX = Harness.getInt("offsetX"), offsetY = Harness.getInt("offsetY");

		// while the round's start text shows, the status bar is drawn below the maze
		Harness.waitFor("the round's start text", 10000, () -> Harness.mem(0x4252) == 'R');
		int[] rgb = Harness.paint(240, 320);
		assertEquals(BLUE, rgb[(219 + offsetY) * 240 + 98 + offsetX]);
		assertEquals(BLUE, rgb[(219 + offsetY + 13) * 240 + 98 + offsetX + 97]);
	}

	@Test
	public void landscapeTurnsTheMaze() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.startGame();
		assertEquals(0, Harness.getInt("orientation"));
		int width = Harness.canvas().getWidth(), height = Harness.canvas().getHeight();

		Harness.sizeChanged(height, width);
		assertEquals(6, Harness.getInt("orientation"));
		// the maze's width runs along the screen's height; the 240 px left are too short for it
		assertEquals((height - 196) >> 1, Harness.getInt("offsetX"));
		assertTrue(Harness.getBoolean("compactLayout"));
		int offsetX = Harness.getInt("offsetX"), offsetY = Harness.getInt("offsetY");
		Harness.waitFor("the round's start text", 10000, () -> Harness.mem(0x4252) == 'R');
		int[] rgb = Harness.paint(height, width);
		// the status bar stands turned at the left
		assertEquals(BLUE, rgb[offsetX * height + 219 + offsetY]);

		Harness.sizeChanged(width, height);
		assertEquals(0, Harness.getInt("orientation"));
		assertTrue(!Harness.getBoolean("compactLayout"));
	}
}

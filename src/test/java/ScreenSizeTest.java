import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** Job 10: a short screen takes the compact layout; a landscape size turns the maze. */
public class ScreenSizeTest {

	static final int BLUE = 0x0000ff;

	@Test
	public void shortScreenUsesTheCompactLayoutWithItsStatusBar() throws Exception {
		// The default device has a 176x176 canvas.
		Harness.start(null); // the default device: a 176x176 canvas
		Harness.startGame();
		assertTrue(Harness.getBoolean("compactLayout"));
		assertEquals(232, Harness.getInt("viewBottom"));
		int offsetX = Harness.getInt("offsetX"), offsetY = Harness.getInt("offsetY");

		// while the round's start text shows, the status bar is drawn below the maze
		Harness.waitFor("the round's start text", 10000, () -> Harness.mem(0x4252) == 'R');
		// The picture is taller than the screen, so the status bar below the maze can be read.
		int[] rgb = Harness.paint(240, 320);
		// Two points of the status bar, 13 rows and 97 columns apart, both relative to the maze's
		// offsets.
		assertEquals(BLUE, rgb[(219 + offsetY) * 240 + 98 + offsetX]);
		assertEquals(BLUE, rgb[(219 + offsetY + 13) * 240 + 98 + offsetX + 97]);
	}

	@Test
	public void landscapeTurnsTheMaze() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.startGame();
		assertEquals(0, Harness.getInt("orientation"));
		int width = Harness.canvas().getWidth(), height = Harness.canvas().getHeight();

		// Swapping width and height turns the screen landscape. 6 is the value of
		// Sprite.TRANS_ROT270.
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

		// Going back to portrait restores the upright, full layout.
		Harness.sizeChanged(width, height);
		assertEquals(0, Harness.getInt("orientation"));
		assertTrue(!Harness.getBoolean("compactLayout"));
	}

	@Test
	public void shortPortraitScreenCentresTheCompactMazeOnItsHeight() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.waitForTitle();

		// the screen turns 200 wide and 240 high: the 233-px compact maze is centred on the height
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayPaintable(new Rectangle(0, 0, 200, 240));
		Method sizeChanged = Displayable.class.getDeclaredMethod("sizeChanged", Display.class);
		sizeChanged.setAccessible(true);
		sizeChanged.invoke(Harness.canvas(), Display.getDisplay(Harness.midlet));
		assertEquals(0, Harness.getInt("orientation"));
		assertTrue(Harness.getBoolean("compactLayout"));
		// (240 - 233) >> 1 = 3.
		assertEquals((240 - 233) >> 1, Harness.getInt("offsetY"));

		// a game started on that screen takes the same place
		Harness.restart();
		Harness.waitForTitle();
		assertTrue(Harness.getBoolean("compactLayout"));
		assertEquals((240 - 233) >> 1, Harness.getInt("offsetY"));
	}
}

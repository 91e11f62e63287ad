import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.Test;

/** The level's rules: the bonus item at 70 dots, the level's end after 244 items, the cut-scene. */
public class LevelTest {

	static int dotTiles() throws Exception {
		int dots = 0;
		// The maze tiles run from 0x4000 to 0x43FF. 0x10 and 0x14 are both counted, giving 244 at
		// the start of a level.
		for (int address = 0x4000; address < 0x4400; ++address) {
			dots += Harness.mem(address) == 0x10 || Harness.mem(address) == 0x14 ? 1 : 0;
		}
		return dots;
	}

	@Test
	public void bonusItemThenLevelEndThenCutScene() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.startGame();
		Harness.waitFor("play", 10000, () -> Harness.mem(0x4E04) == 3);
		assertEquals(244, dotTiles());
		Harness.key(Harness.LEFT);

		// the 70th dot brings the bonus item out, below the ghosts' house
		Harness.waitFor("a dot eaten", 5000, () -> Harness.mem(0x4E0E) >= 1);
		// At 69, the next dot eaten is the 70th.
		Harness.poke(0x4E0E, 69);
		Harness.waitFor("the bonus item", 5000, () -> Harness.mem(0x4DD4) != 0);
		assertEquals(148, Harness.mem(0x4DD2));
		assertEquals(128, Harness.mem(0x4DD3));

		// the second level's last item ends it: the maze flashes, a cut-scene plays, and the
		// third level starts with all its dots
		Harness.poke(0x4E13, 1);
		// At 243, the next item eaten is the level's 244th and last.
		Harness.poke(0x4E0E, 243);
		BitSet steps = new BitSet(), scene = new BitSet();
		// States are gathered over every poll, since each one passes by while the test waits.
		Harness.waitFor("the next level", 60000, () -> {
			steps.set(Harness.mem(0x4E04));
			scene.set(Harness.mem(0x4E06));
			return Harness.mem(0x4E13) == 2 && Harness.mem(0x4E04) == 3;
		});
		assertTrue("the maze flashed", steps.get(15) && steps.get(29));
		assertTrue("the cut-scene", steps.get(33));
		assertTrue("the cut-scene's states", scene.cardinality() > 3);
		assertEquals(0, Harness.mem(0x4E0E));
		assertEquals(244, dotTiles());
	}
}

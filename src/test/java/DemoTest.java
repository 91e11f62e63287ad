import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.Test;

/** Job 4: after the title's 10 s the game plays itself; a key goes back to the title. */
public class DemoTest {

	@Test
	public void attractSequenceRunsThroughTheChaseAndAKeyEndsIt() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.waitForTitle();
		assertEquals(1, Harness.mem(0x4E00));
		// Step 36 of the attract sequence is the title.
		assertEquals(36, Harness.mem(0x4E02));

		// every step of the attract sequence is taken, the chase of steps 30 to 34 included,
		// until the demo game of step 35
		BitSet seen = new BitSet();
		// Every step is recorded as it is polled, so each step must last at least one 20 ms poll
		// to count as seen.
		Harness.waitFor("the demo game", 90000, () -> {
			seen.set(Harness.mem(0x4E02));
			return Harness.mem(0x4E02) == 35;
		});
		for (int step = 30; step <= 35; ++step) {
			assertTrue("step " + step, seen.get(step));
		}
		assertEquals(4, Harness.screenState());
		// the demo player moves by itself
		int x = Harness.mem(0x4D08), y = Harness.mem(0x4D09);
		Harness.waitFor("the demo player to move", 5000, () -> Harness.mem(0x4D08) != x || Harness.mem(0x4D09) != y);

		// '5' is not one of the steering keys, yet it still ends the demo.
		Harness.key('5');
		Harness.waitForTitle();
		assertEquals(36, Harness.mem(0x4E02));
	}
}

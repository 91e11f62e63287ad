import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: the Exit command ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Object midlet = Harness.start(Harness.LARGE);
		Harness.waitForTitle();
		// Command 0 is Exit.
		Harness.command(0);
		// the host has destroyed the MIDlet and shows its launcher instead
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}

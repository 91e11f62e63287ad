import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The score addition: binary adds corrected to decimal by the daa.bin table, with carries. */
public class ScoreAdditionTest {

	static int addPoints(int score, int points) throws Exception {
		Harness.poke(0x4E80, score & 0xFF);
		Harness.poke(0x4E81, (score >> 8) & 0xFF);
		// This is not masked, so the score must fit in six decimal digits.
		Harness.poke(0x4E82, score >> 16);
		// The points go little-endian at 0x2B17 and 0x2B18, where addScore reads them.
		Harness.poke(0x2B17, points & 0xFF);
		Harness.poke(0x2B18, points >> 8);
		Harness.set("regB", 0);
		Method m = Harness.game().getDeclaredMethod("addScore");
		m.setAccessible(true);
		m.invoke(null);
		return Harness.mem(0x4E80) | Harness.mem(0x4E81) << 8 | Harness.mem(0x4E82) << 16;
	}

	@Test
	public void pointsAddInDecimal() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.waitForTitle();
		// the program's own pause freezes its thread, so the registers are the test's alone
		Harness.notify("hideNotify");
		Thread.sleep(200);
		Harness.poke(0x4E00, 3);
		Harness.poke(0x4E71, 0);

		assertEquals(0x000020, addPoints(0x000010, 0x0010));
		assertEquals(0x001000, addPoints(0x000990, 0x0010)); // 0x90 + 0x10 carries a decimal 1
		assertEquals(0x010049, addPoints(0x009999, 0x0050)); // the carry runs through every byte
		assertEquals(0x001600, addPoints(0x000800, 0x0800)); // the half carry of 8 + 8
	}
}

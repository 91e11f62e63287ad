import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 11: while sound is on, the game's sound bytes start the MIDI players. */
public class SoundsTest {

	@Test
	public void soundBytesStartThePlayers() throws Exception {
		Harness.start(Harness.LARGE);
		Harness.waitForTitle();
		Player[] players = (Player[]) Harness.get("musicPlayers");
		assertEquals(8, players.length);
		for (Player player : players) {
			assertEquals("audio/midi", player.getContentType());
		}

		// a new game sets 0x4ECC bit 0: the start tune, s0
		Harness.startGame();
		// assertSame compares identity, so the current player must be the very object held in
		// musicPlayers, not merely an equal one.
		assertSame(players[0], Harness.get("currentPlayer"));

		// a ghost eaten sets 0x4EBC bit 3, which starts s4 on the music channel
		Harness.waitFor("the start tune to end", 10000, () -> Harness.mem(0x4ECC) == 0 || Harness.mem(0x4E04) == 3);
		Harness.poke(0x4EBC, 0x08);
		Harness.waitFor("s4", 5000, () -> Harness.get("currentPlayer") == players[4]);
		// The poked bit must be cleared again, which shows the request was taken up rather than
		// left pending.
		assertEquals(0, Harness.mem(0x4EBC) & 0x08);
	}
}

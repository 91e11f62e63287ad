// Writes src/main/resources/rom.bin: the 16384-byte data image that Pacman.loadResources reads
// into memory from address 0. All of it is our own data, in the form the game code reads
// (addresses in hex; everything not listed is 0):
//   0219  timed-task clock: (low-nibble limit, byte limit) for the counters at 4C86..4C89
//   058B.. 22 timed-task records [timer][task][0], timer = class<<6 | count (class 1 = 0.1 s,
//         class 2 = 1 s at the game's 52.6 steps a second); task = runTimedTasks's case
//   0796  21 level entries [speed record][unused][0843 rec][084F rec][0861 rec][0873 rec]
//   0843  dot counts at which ghosts 2-4 leave home; 084F remaining-dot thresholds of the first
//         ghost's two speed-ups; 0861 frightened time; 0873 ticks without a dot eaten before
//         the next ghost is sent out
//   0EFD  bonus item per level [sprite image][colour][points index]
//   0000-1FFF elsewhere: pseudo-random filler (nextRandom takes its random bytes from there)
//   2728  extra life (BCD thousands); 272C pointer to the level list 2730 (0, 1, ..., 20)
//   2B17  points table (BCD); 2B73 fill of the lives area
//   32FF  direction vectors, twice; 330F 7 speed records (7 move patterns, 7 scatter/chase ticks)
//   3435  walls, run-length coded, right half (drawWalls mirrors them); 35B5 240 dot deltas
//   36A5  text pointers for ids 00..36; 3713 text records, text 0 (the score heading) first
//   3B08  level icons
// The maze comes from tools/maze.txt (31 lines = rows 3..33, 28 columns): '#' wall, '.' dot,
// 'o' energizer, '-' ghost-house door, ' ' open; the generator checks what the code fixes about
// it. Walls get tile 0xD0 on the right half and 0xD1 (mirrored) on the left, drawn by the maze
// pictures (overlays 3 and 4); the door is 0xCE/0xCF.
// Texts (row, column of the first character): 0 score heading (0, 9); 3 game start (14, 9);
// 5 game over and demo (20, 9); 6 ready (20, 11); 8 game start, one step (20, 10); 27-34 bonus
// points (20, 12); attract: 12 heading (4, 7), ghost names 20/22/51/53 (7/10/13/16, 7) and
// nicknames 13/15/47/49 (same rows, 18), 17 dot points (24, 10), 18 energizer points (26, 10),
// 19 closing line (30, 5). Other ids point to one hidden blank cell.
// Run from the project root: java tools/GenerateRom.java [maze.txt [rom.bin]]
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class GenerateRom {

	/**
	 * Every byte is written once, through put. used makes a second write to an address fail, and
	 * it keeps filler off written bytes.
	 */
	static final byte[] rom = new byte[0x4000];
	static final boolean[] used = new boolean[0x4000];

	// game steps per second: Pacman.run() runs 3 steps every 3 * 19 ms
	static final double TICKS = 1000.0 / 19;
	// the clock's first counter carries every CLOCK ticks (class 1, about 0.1 s) and its byte
	// wraps after 10 carries (class 2, about 1 s)
	static final int CLOCK = 5;

	public static void main(String[] args) throws IOException {
		Path mazePath = Path.of(args.length > 0 ? args[0] : "tools/maze.txt");
		Path out = Path.of(args.length > 1 ? args[1] : "src/main/resources/rom.bin");

		clock();
		timedTasks();
		levels();
		bonusItems();
		put(0x2728, 0x10); // extra life at 10,000 points
		scores();
		put(0x2B73, 0x12, 0x40, 0x40, 10, 2); // blank the five life slots 4012..403B
		vectors();
		speeds();
		maze(Files.readAllLines(mazePath, StandardCharsets.US_ASCII));
		texts();
		levelIcons();
		// Runs after all other writes so it can see which bytes are taken. verifyTexts then reads
		// the finished image.
		filler();
		verifyTexts();

		Files.createDirectories(out.toAbsolutePath().getParent());
		Files.write(out, rom);
		System.out.println("wrote " + out + " (" + rom.length + " bytes)");
	}

	/**
	 * Writes consecutive bytes starting at address. Each must be 0..255 and not yet written, and
	 * going past 0x3FFF throws on the array index.
	 */
	static void put(int address, int... bytes) {
		for (int b : bytes) {
			if (used[address]) {
				throw new IllegalStateException("overlap at " + hex(address));
			}
			if (b < 0 || b > 0xFF) {
				throw new IllegalArgumentException("byte " + b + " at " + hex(address));
			}
			used[address] = true;
			rom[address++] = (byte) b;
		}
	}

	/**
	 * Little-endian: 0x2730 is stored as 30 27.
	 */
	static void putWord(int address, int word) {
		put(address, word & 0xFF, (word >> 8) & 0xFF);
	}

	static String hex(int v) {
		return String.format("%04X", v);
	}

	// ---- clock and timed tasks ----

	static void clock() {
		put(0x0219, CLOCK, 0xA0, 0x0A, 0x60, 0x0A, 0x60, 0x0A, 0xA0);
	}

	// timer byte for a wait of the given seconds
	static int timer(double seconds) {
		int tenths = (int) Math.round(seconds * 10);
		if (tenths >= 1 && tenths <= 63) {
			return 0x40 | tenths;
		}
		int whole = (int) Math.round(seconds);
		if (whole >= 1 && whole <= 63) {
			return 0x80 | whole;
		}
		throw new IllegalArgumentException("timer " + seconds);
	}

	static final int PLAY_STEP = 0, START_STEP = 1, ATTRACT_STEP = 2, EAT_PAUSE = 3, BONUS_OFF = 4,
			BONUS_POINTS_OFF = 5, READY_OFF = 6, SCENE1_STEP = 7, SCENE2_STEP = 8, SCENE3_STEP = 9;

	static void task(int address, double seconds, int task) {
		put(address, timer(seconds), task, 0);
	}

	static void timedTasks() {
		task(0x058B, 1.0, ATTRACT_STEP); // attract: heading, ghost picture, point lines
		task(0x059E, 0.5, ATTRACT_STEP); // attract: a ghost's name and nickname
		task(0x06A0, 2.0, START_STEP); // game start: "PLAYER ONE" and "READY" shown
		task(0x08B8, 2.0, PLAY_STEP); // first round: actors shown, then play
		task(0x08BC, 2.0, READY_OFF); // first round: "READY" erased as play starts
		task(0x0959, 3.0, PLAY_STEP); // "GAME OVER" shown, then back to the attract
		task(0x09B7, 2.0, PLAY_STEP); // later round: ready wait, then play
		task(0x09C1, 2.0, READY_OFF); // later round: "READY" erased as play starts
		task(0x09D9, 1.0, PLAY_STEP); // level cleared: pause before the maze flashes
		task(0x09F0, 0.2, PLAY_STEP); // each half of the maze flash
		task(0x0A24, 0.5, PLAY_STEP); // empty maze before the next level
		task(0x0EF9, 9.5, BONUS_OFF); // bonus item stays this long
		task(0x126F, 1.0, EAT_PAUSE); // pause showing a ghost's points
		task(0x19C5, 2.0, BONUS_POINTS_OFF); // bonus points text stays this long
		task(0x216A, 1.0, SCENE1_STEP); // cut-scene 1: pause before the chase turns
		task(0x2196, 1.0, PLAY_STEP); // cut-scene 1 over
		task(0x21DC, 1.0, SCENE2_STEP); // cut-scene 2: pause at the start
		task(0x2265, 2.0, SCENE2_STEP); // cut-scene 2: the ghost caught
		task(0x2280, 1.5, SCENE2_STEP); // cut-scene 2: the ghost torn free
		task(0x2287, 2.0, SCENE2_STEP); // cut-scene 2: before it ends
		task(0x22D8, 1.0, SCENE3_STEP); // cut-scene 3: pause at the turn
		task(0x2303, 1.0, PLAY_STEP); // cut-scene 3 over
	}

	// ---- level settings ----

	static int ticks(double seconds) {
		// Example: 2 s is 105.26 steps, stored as 105.
		return (int) Math.round(seconds * TICKS);
	}

	static void levels() {
		// level entries: level n uses entry n-1, from level 21 on entry 20; the attract's chase
		// uses entry 20 and the cut-scenes entry 19
		int[][] entries = new int[21][];
		for (int i = 0; i < 21; ++i) {
			// Each column is a record number into the tables below: speed below 7, release below
			// 4, and elroy, fright and idle below 9. Entry 0 uses record 0 throughout.
			int speed = i == 0 ? 0 : i < 4 ? 1 : i < 20 ? 2 : 3;
			int release = i == 0 ? 0 : i == 1 ? 1 : 2;
			int elroy = i == 0 ? 0 : i < 3 ? 1 : i < 5 ? 2 : i < 8 ? 3 : 4;
			int fright = i == 0 ? 0 : i == 1 ? 1 : i < 4 ? 2 : i < 8 ? 3 : 4;
			int idle = i < 4 ? 0 : 1;
			entries[i] = new int[] { speed, 0, release, elroy, fright, idle };
		}
		for (int i = 0; i < 21; ++i) {
			put(0x0796 + 6 * i, entries[i]);
		}
		// 0843: dots eaten while waiting before ghosts 2, 3, 4 leave home (4 records)
		int[][] release = { { 0, 24, 56 }, { 0, 0, 40 }, { 0, 0, 0 }, { 0, 0, 0 } };
		for (int i = 0; i < release.length; ++i) {
			put(0x0843 + 3 * i, release[i]);
		}
		// 084F: remaining dots at which the first ghost speeds up, then again (9 records)
		int[][] elroy = { { 20, 10 }, { 30, 15 }, { 40, 20 }, { 50, 25 }, { 60, 30 }, { 60, 30 },
				{ 60, 30 }, { 60, 30 }, { 60, 30 } };
		for (int i = 0; i < elroy.length; ++i) {
			put(0x084F + 2 * i, elroy[i]);
		}
		// 0861: frightened time, counted down twice a tick; the ghosts blink below 256 (9 records)
		double[] fright = { 6, 5, 4, 3.4, 3, 3, 3, 3, 3 };
		for (int i = 0; i < fright.length; ++i) {
			// Doubled because the time is counted down twice a tick: 6 s is 316 ticks, stored as
			// 632.
			putWord(0x0861 + 2 * i, 2 * ticks(fright[i]));
		}
		// 0873: ticks without a dot eaten before the next ghost is sent out (9 records)
		double[] idle = { 4, 3, 3, 3, 3, 3, 3, 3, 3 };
		for (int i = 0; i < idle.length; ++i) {
			// Example: 4 s is 211 ticks.
			putWord(0x0873 + 2 * i, ticks(idle[i]));
		}
		// 272C: pointer to the list of entry numbers, one per level; it stops at 20
		int list = 0x2730;
		putWord(0x272C, list);
		for (int i = 0; i <= 20; ++i) {
			put(list + i, i);
		}
	}

	// bonus item (0..7) of each level; its sprite is image k, its points index 6 + k
	static final int[] ITEM = { 0, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7 };
	static final int[] ITEM_COLOUR = { 0x01, 0x03, 0x07, 0x09, 0x05, 0x0F, 0x01, 0x0B };

	static void bonusItems() {
		for (int i = 0; i < ITEM.length; ++i) {
			put(0x0EFD + 3 * i, ITEM[i], ITEM_COLOUR[ITEM[i]], 6 + ITEM[i]);
		}
	}

	static void levelIcons() {
		for (int i = 0; i < 19; ++i) {
			// Icon codes step by 4 per item, so item 3 gives 0x9C. The 19 pairs fill 3B08..3B2D,
			// which record jumps over.
			put(0x3B08 + 2 * i, 0x90 + 4 * ITEM[i], ITEM_COLOUR[ITEM[i]]);
		}
	}

	// points: 0 dot, 1 energizer, 2-5 ghosts in a row, 6-13 bonus items 0..7
	static final int[] POINTS = { 10, 50, 200, 400, 800, 1600, 100, 200, 400, 700, 1000, 1500, 2500, 4000 };

	static void scores() {
		for (int i = 0; i < POINTS.length; ++i) {
			// BCD is made by reading the decimal digits as hex: 1600 becomes 0x1600, stored as 00
			// 16. Points must stay below 10000 to fit four BCD digits.
			putWord(0x2B17 + 2 * i, Integer.parseInt(Integer.toString(POINTS[i]), 16));
		}
	}

	static void vectors() {
		// (dY, dX) in the actors' pixel coordinates: 0 right, 1 down, 2 left, 3 up; twice,
		// because chooseRandomDirection steps its pointer past entry 3
		for (int k = 0; k < 2; ++k) {
			// 0xFF is -1 as a signed byte.
			put(0x32FF + 8 * k, 0x00, 0xFF, 0x01, 0x00, 0x00, 0x01, 0xFF, 0x00);
		}
	}

	// a 32-step move pattern with n steps that move, spread evenly
	static int pattern(int n) {
		// Bit 31-i is set where the running count i*n/32 steps up, so exactly n bits are set for n
		// in 0..32. n 16 gives 0x55555555 and n 32 gives all ones.
		int p = 0;
		for (int i = 0; i < 32; ++i) {
			if ((i + 1) * n / 32 > i * n / 32) {
				p |= 1 << (31 - i);
			}
		}
		return p;
	}

	static void speeds() {
		// moves per 32 actor steps (two steps a tick): player, player energized, first ghost
		// after its second / first speed-up, ghosts, frightened ghosts, ghosts in the tunnel
		int[][] moves = {
				{ 18, 20, 19, 18, 17, 10, 8 },
				{ 20, 22, 21, 20, 19, 11, 9 },
				{ 22, 23, 23, 22, 21, 12, 10 },
				{ 22, 23, 23, 22, 21, 12, 10 },
				{ 22, 23, 23, 22, 21, 12, 10 },
				{ 22, 23, 23, 22, 21, 12, 10 },
				{ 22, 23, 23, 22, 21, 12, 10 },
		};
		// seconds of scatter, chase, scatter, chase, scatter, chase, scatter; then chase
		double[][] phases = {
				{ 7, 20, 7, 20, 5, 20, 5 },
				{ 7, 20, 7, 20, 5, 30, 5 },
				{ 5, 20, 5, 20, 5, 40, 3 },
				{ 5, 20, 5, 20, 5, 40, 3 },
				{ 5, 20, 5, 20, 5, 40, 3 },
				{ 5, 20, 5, 20, 5, 40, 3 },
				{ 5, 20, 5, 20, 5, 40, 3 },
		};
		for (int r = 0; r < 7; ++r) {
			// Each record is 42 bytes: 7 patterns of 4 bytes, then 7 tick words.
			int a = 0x330F + 42 * r;
			for (int k = 0; k < 7; ++k) {
				// loadSpeedPatterns: int = b2 | b3<<8 | b0<<16 | b1<<24
				int p = pattern(moves[r][k]);
				// Example: pattern 0x12345678 is stored as 34 12 78 56, which loadSpeedPatterns
				// puts back together into the same int.
				put(a, (p >>> 16) & 0xFF, (p >>> 24) & 0xFF, p & 0xFF, (p >>> 8) & 0xFF);
				a += 4;
			}
			double t = 0;
			for (int k = 0; k < 7; ++k) {
				// Times are cumulative, so phases of 7, 20 and 7 s end at 368, 1421 and 1789
				// ticks.
				t += phases[r][k];
				putWord(a, ticks(t));
				a += 2;
			}
		}
	}

	// ---- maze ----

	static final int ROWS = 31, COLS = 28;
	static char[][] grid;

	// tile address of playfield row r (2..33), column c (0..27)
	static int cell(int r, int c) {
		// Columns run right to left in 32-byte strips. Row 3, column 27 is 0x4000 + 64 + 1 =
		// 0x4041.
		return 0x4000 + 32 * (29 - c) + (r - 2);
	}

	static char at(int r, int c) {
		// Rows outside 3..33 read as wall. Columns wrap modulo 28, so column -1 reads column 27
		// across the tunnel.
		if (r < 3 || r > 33) {
			return '#';
		}
		return grid[r - 3][Math.floorMod(c, COLS)];
	}

	static boolean open(int r, int c) {
		char ch = at(r, c);
		// The door counts as closed, so it never opens a path in the dead-end and corridor checks.
		return ch != '#' && ch != '-';
	}

	static void maze(List<String> lines) {
		while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
			lines.remove(lines.size() - 1);
		}
		check(lines.size() == ROWS, "maze: " + lines.size() + " lines, want " + ROWS);
		grid = new char[ROWS][];
		for (int i = 0; i < ROWS; ++i) {
			String l = lines.get(i);
			check(l.length() == COLS, "maze line " + (i + 1) + ": " + l.length() + " characters, want " + COLS);
			check(l.matches("[#. o-]*"), "maze line " + (i + 1) + ": unknown character");
			grid[i] = l.toCharArray();
		}
		int dots = 0;
		for (int r = 3; r <= 33; ++r) {
			for (int c = 0; c < COLS; ++c) {
				// Only the right half is stored and then mirrored, so each cell must equal its
				// mirror at column 27-c.
				char ch = at(r, c), m = at(r, 27 - c);
				check(ch == m, "maze not symmetric at row " + r + " column " + c);
				if (ch == '.') {
					dots++;
				}
				boolean energizer = (r == 6 || r == 26) && (c == 1 || c == 26);
				check((ch == 'o') == energizer, "energizers must be exactly at rows 6/26, columns 1/26 (row " + r + " column " + c + ")");
				boolean door = r == 15 && (c == 13 || c == 14);
				check((ch == '-') == door, "the door must be exactly row 15, columns 13-14 (row " + r + " column " + c + ")");
			}
		}
		check(dots == 240, "maze has " + dots + " dots, want 240");
		checkLayout();

		// walls, right half (columns 27..14) in ascending address order
		List<Integer> data = new ArrayList<>();
		int dest = 0x4000;
		// Going from column 27 downward and from row 3 upward gives ascending addresses, so every
		// skip is positive.
		for (int c = 27; c >= 14; --c) {
			for (int r = 3; r <= 33; ++r) {
				char ch = at(r, c);
				if (ch != '#' && ch != '-') {
					continue;
				}
				int tile = ch == '-' ? 0xCE : 0xD0;
				// A gap of 1 is implied. Longer gaps are written as a skip byte before the tile,
				// at most 0x7F, which is below the tile codes 0xCE and 0xD0.
				int a = cell(r, c), skip = a - dest;
				check(skip >= 1 && skip <= 0x7F, "wall gap too long at row " + r + " column " + c);
				if (skip > 1) {
					data.add(skip);
				}
				data.add(tile);
				dest = a;
			}
		}
		// A 0 ends the wall data, which must finish before the dot table at 35B5.
		data.add(0);
		check(0x3435 + data.size() <= 0x35B5, "wall data too long: " + data.size() + " bytes");
		int a = 0x3435;
		for (int b : data) {
			put(a++, b);
		}
		System.out.println("walls: " + data.size() + " bytes at 3435");

		// dots in ascending address order, as deltas from 4000 (energizers are separate)
		List<Integer> cells = new ArrayList<>();
		// The 240 one-byte deltas fill 35B5..36A4, ending just before the text pointers at 36A5.
		for (int c = 27; c >= 0; --c) {
			for (int r = 3; r <= 33; ++r) {
				if (at(r, c) == '.') {
					cells.add(cell(r, c));
				}
			}
		}
		int prev = 0x4000;
		a = 0x35B5;
		for (int x : cells) {
			check(x - prev >= 1 && x - prev <= 0xFF, "dot gap too long");
			put(a++, x - prev);
			prev = x;
		}
	}

	// what the code fixes about the maze (see the notes above each check)
	static void checkLayout() {
		// the ghost-house interior, where the ghosts start and bounce
		for (int r = 16; r <= 18; ++r) {
			for (int c = 11; c <= 16; ++c) {
				check(at(r, c) == ' ', "ghost house interior (rows 16-18, columns 11-16) must be open without dots");
			}
		}
		// the exit above the door and the eyes' target; rows 14 and 26, columns 10-17 are
		// straight corridors: colorMaze marks columns 11-16 there as cells without ghost decisions
		for (int r : new int[] { 14, 26 }) {
			for (int c = 10; c <= 17; ++c) {
				check(open(r, c), "row " + r + " columns 10-17 must be open");
			}
			for (int c = 11; c <= 16; ++c) {
				check(!open(r - 1, c) && !open(r + 1, c), "row " + r + " columns 11-16 must have walls above and below");
			}
		}
		// texts shown during play and the bonus item: row 20, columns 9-18; "PLAYER ONE": row 14,
		// columns 9-18
		for (int c = 9; c <= 18; ++c) {
			check(at(20, c) == ' ' && at(14, c) == ' ', "rows 14 and 20, columns 9-18 must be open without dots");
		}
		// the player's start between columns 13 and 14 of row 26
		check(at(26, 13) != '.' && at(26, 14) != '.', "the player's start (row 26, columns 13-14) must be without dots");
		// tunnel on row 17, open at both edges, walls above and below at columns 0-4 and 23-27
		for (int c = 0; c <= 4; ++c) {
			// Only the left edge is checked, since symmetry makes the right edge the same.
			check(open(17, c) && !open(16, c) && !open(18, c), "tunnel: row 17 columns 0-4 must be a corridor");
		}
		// no dead ends: a frightened ghost's random walk never turns back
		for (int r = 3; r <= 33; ++r) {
			for (int c = 0; c < COLS; ++c) {
				if (!open(r, c) || (r >= 16 && r <= 18 && c >= 11 && c <= 16)) {
					continue;
				}
				int n = (open(r - 1, c) ? 1 : 0) + (open(r + 1, c) ? 1 : 0) + (open(r, c - 1) ? 1 : 0)
						+ (open(r, c + 1) ? 1 : 0);
				check(n >= 2, "dead end at row " + r + " column " + c);
			}
		}
	}

	static void check(boolean ok, String message) {
		if (!ok) {
			throw new IllegalStateException(message);
		}
	}

	// ---- texts ----

	static final int TEXTS = 0x37; // ids 00..36
	static int textPtr = 0x3713;

	// colour that colorMaze(1) leaves on a playfield cell, restored when a text is erased
	static int mazeColour(int r, int c) {
		if ((r == 14 || r == 26) && c >= 11 && c <= 16) {
			return 0x1A;
		}
		if (r >= 16 && r <= 18 && (c <= 4 || c >= 23)) {
			return 0x1B;
		}
		if (r == 15 && (c == 13 || c == 14)) {
			return 0x18;
		}
		return 0x10;
	}

	// tile codes of a text: letters, digits and punctuation as ASCII, ' ' the blank 0x40,
	// 'd' a dot, 'e' an energizer
	static int[] tiles(String s) {
		int[] t = new int[s.length()];
		for (int i = 0; i < t.length; ++i) {
			char ch = s.charAt(i);
			// 0x2F is refused because it ends each part of a text record.
			t[i] = ch == ' ' ? 0x40 : ch == 'd' ? 0x10 : ch == 'e' ? 0x14 : ch;
			check(t[i] != 0x2F && (t[i] == 0x10 || t[i] == 0x14 || (t[i] >= 0x26 && t[i] < 0x60)),
					"text character '" + ch + "'");
		}
		return t;
	}

	/**
	 * A record is: offset low, offset high, tiles, 2F, colours, 2F, erase colours. A record that
	 * would run into the level icons at 3B08 is moved past them.
	 */
	static void record(int id, int offset, int[] text, int[] colours, int[] erase) {
		check(text.length >= 1, "empty text");
		List<Integer> b = new ArrayList<>();
		b.add(offset & 0xFF);
		b.add(offset >> 8);
		for (int t : text) {
			b.add(t);
		}
		b.add(0x2F);
		for (int x : colours) {
			check(x != 0x2F, "colour 2F");
			b.add(x);
		}
		b.add(0x2F);
		for (int x : erase) {
			check(x != 0x2F, "colour 2F");
			b.add(x);
		}
		if (textPtr < 0x3B08 && textPtr + b.size() > 0x3B08) {
			textPtr = 0x3B08 + 2 * 19; // past the level icons
		}
		check(textPtr + b.size() <= 0x4000, "text data too long");
		putWord(0x36A5 + 2 * id, textPtr);
		for (int x : b) {
			put(textPtr++, x);
		}
	}

	// a text on playfield row r, starting at column c, one colour; erasing restores the maze colours
	static void text(int id, int r, int c, String s, int colour) {
		int[] t = tiles(s);
		check(r >= 3 && r <= 33 && c >= 0 && c + t.length <= COLS, "text " + id + " off the playfield");
		int[] erase = new int[t.length];
		for (int i = 0; i < t.length; ++i) {
			erase[i] = mazeColour(r, c + i);
		}
		// A single colour carries bit 0x80, which verifyTexts reads as one colour for every
		// character.
		record(id, 32 * (29 - c) + (r - 2), t, new int[] { 0x80 | colour }, erase);
	}

	static void texts() {
		boolean[] drawn = new boolean[TEXTS];
		// 0: score heading on the top line, columns 9-18; its 4th character lands on 43D1,
		// which the program compares with 'H' ('E' after the French patch)
		int[] heading = tiles("HIGH SCORE");
		// 32*30 + 20 is 0x3D4. With bit 15 set, each character steps one address down, so the 4th
		// character lands at 0x4000 + 0x3D4 - 3 = 0x43D1.
		int offset0 = 32 * 30 + (29 - 9);
		check(0x4000 + offset0 - 3 == 0x43D1 && heading[3] == 'H', "text 0 layout");
		record(0, 0x8000 | offset0, heading, new int[] { 0x8F }, new int[] { 0x8F });
		// Text 0 must be the first record. Its 'H' follows the two offset bytes at 3715, and its
		// end mark comes ten bytes later at 371F.
		check(rom[0x3715] == 'H' && rom[0x371F] == 0x2F, "text 0 must sit at 3713 with 10 characters");
		drawn[0] = true;

		// shown during play: row 14 columns 9-18 and row 20 columns 9-18 (dot-free)
		text(3, 14, 9, "PLAYER ONE", 0x05); // game start, erased when the round starts
		text(5, 20, 9, "GAME  OVER", 0x01); // no lives left; also over the demo game
		text(6, 20, 11, "READY ", 0x09); // round start, erased as play starts
		text(8, 20, 10, "1 PLAYER", 0x0F); // game start, gone at the next step
		for (int k = 0; k < 8; ++k) { // bonus item points, ids 27..34, same cells
			String p = Integer.toString(POINTS[6 + k]);
			// These are ids 27..34, right-aligned in four cells: 100 becomes " 100".
			text(21 + 6 + k, 20, 12, " ".repeat(4 - p.length()) + p, 0x03);
		}
		for (int id : new int[] { 3, 5, 6, 8, 27, 28, 29, 30, 31, 32, 33, 34 }) {
			drawn[id] = true;
		}

		// attract: heading, then each ghost's name and nickname beside its picture (rows 6-8,
		// 9-11, 12-14, 15-17, columns 4-5), the point lines and a closing line
		text(12, 4, 7, "GHOST      ALIAS", 0x0F);
		text(20, 7, 7, "-HUNTER", 0x01);
		text(13, 7, 18, "RUFUS", 0x01);
		text(22, 10, 7, "-TRICKSTER", 0x03);
		text(15, 10, 18, "PEARL", 0x03);
		text(51, 13, 7, "-WANDERER", 0x05);
		text(47, 13, 18, "SKY", 0x05);
		text(53, 16, 7, "-SLOWPOKE", 0x07);
		text(49, 16, 18, "MARIGOLD", 0x07);
		// the dot and the energizer keep colour 0x10; blinkPowerPellets blinks 4678 (row 26,
		// column 10), the energizer of text 18
		int[] dotLine = tiles("d 10 PTS"), energizerLine = tiles("e 50 PTS");
		int[] lineColours = { 0x10, 0x0F, 0x0F, 0x0F, 0x0F, 0x0F, 0x0F, 0x0F };
		int[] lineErase = { 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10 };
		// The first colour 0x10 lacks bit 0x80, so these records give one colour per character,
		// eight colours for eight tiles.
		record(17, 32 * (29 - 10) + (24 - 2), dotLine, lineColours, lineErase);
		record(18, 32 * (29 - 10) + (26 - 2), energizerLine, lineColours, lineErase);
		// The energizer is the line's first character, at offset 0x278.
		check(0x4400 + 32 * (29 - 10) + (26 - 2) == 0x4678, "text 18 energizer cell");
		text(19, 30, 5, "(C) 1980 ACME GAMES", 0x03);
		for (int id : new int[] { 12, 13, 15, 17, 18, 19, 20, 22, 47, 49, 51, 53 }) {
			drawn[id] = true;
		}

		// ids no caller draws: one blank cell in the hidden part of the top line
		int blank = textPtr;
		record(1, 0x8000 | (32 * 30 + 1), tiles(" "), new int[] { 0x8F }, new int[] { 0x8F });
		drawn[1] = true;
		for (int id = 0; id < TEXTS; ++id) {
			if (!drawn[id]) {
				putWord(0x36A5 + 2 * id, blank);
			}
		}
		System.out.println("texts: 3713.." + hex(textPtr - 1));
	}

	// reads every text id the way drawText does, in both forms
	static void verifyTexts() {
		for (int id = 0; id < TEXTS; ++id) {
			int p = (rom[0x36A5 + 2 * id] & 0xFF) | (rom[0x36A6 + 2 * id] & 0xFF) << 8;
			int offset = (rom[p] & 0xFF) | (rom[p + 1] & 0xFF) << 8;
			// Bit 15 of the offset selects steps of one address, otherwise steps of 32. Both move
			// toward lower addresses.
			int stride = (offset & 0x8000) != 0 ? -1 : -32, cell = 0x4000 + (offset & 0x7FFF);
			p += 2;
			int n = 0;
			while (rom[p] != 0x2F) {
				check(cell >= 0x4000 && cell < 0x4400, "text " + id + " leaves the screen");
				cell += stride;
				p++;
				n++;
				check(n < 40, "text " + id + " has no end");
			}
			check(n >= 1, "text " + id + " is empty");
			p++;
			for (int form = 0; form < 2; ++form) { // colours, then erase colours
				int start = p;
				// A first colour with bit 0x80 stands for all characters; otherwise there is one
				// colour per character.
				p += (rom[p] & 0x80) != 0 ? 1 : n;
				for (int i = start; i < p; ++i) {
					check(rom[i] != 0x2F, "text " + id + ": colours too short");
				}
				if (form == 0) {
					check(rom[p] == 0x2F, "text " + id + ": no erase colours");
					p++;
				}
			}
		}
		// drawGame shows the compact status bar while 4252 (row 20, column 11) holds 'R'
		int p6 = (rom[0x36A5 + 12] & 0xFF) | (rom[0x36A6 + 12] & 0xFF) << 8;
		int o6 = (rom[p6] & 0xFF) | (rom[p6 + 1] & 0xFF) << 8;
		// 32*(29-11) + (20-2) is 0x252, so text 6's first character sits on cell 4252.
		check(o6 == 0x252 && rom[p6 + 2] == 'R', "text 6 must put its 'R' on 4252");
	}

	// ---- random filler ----

	static void filler() {
		// nextRandom reads bytes from 0000-1FFF as its random source
		int x = 0x2545F491;
		for (int a = 0; a < 0x2000; ++a) {
			if (!used[a]) {
				x ^= x << 13;
				x ^= x >>> 17;
				x ^= x << 5;
				rom[a] = (byte) x;
			}
		}
	}
}

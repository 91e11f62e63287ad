import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host (one emulator per test JVM) and reads the
 * program's own state: its fields, the emulated memory and what paintScreen draws.
 */
class Harness {

	static final String LARGE = "org/microemu/device/large/device.xml";

	/**
	 * UP, DOWN, LEFT and FIRE are negative device key codes. STAR is the character code of '*'.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, STAR = '*';

	static MIDlet midlet;

	/** Starts the MIDlet with the descriptor's lines plus extra ones, on the given device. */
	static MIDlet start(String device, String... jadLines) throws Exception {
		File jad = File.createTempFile("pacman", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// A descriptor line whose key matches an extra line is dropped, so the extra lines
		// override it. Empty lines are dropped as well.
		for (String line : new String(java.nio.file.Files.readAllBytes(new File("Pacman.jad").toPath()), "UTF-8")
				.split("\n")) {
			boolean replaced = false;
			for (String extra : jadLines) {
				// A line without ':' gets an empty key. Every extra line must contain ':', or
				// substring throws.
				replaced |= extra.substring(0, extra.indexOf(':')).equals(line.substring(0, Math.max(0, line.indexOf(':'))));
			}
			if (!replaced && line.length() > 0) {
				out.write(line + "\n");
			}
		}
		for (String extra : jadLines) {
			out.write(extra + "\n");
		}
		out.close();
		// "--rms memory" keeps the record store in memory for the whole JVM, which restart()
		// relies on. A null device starts the host's default device.
		String[] args = device == null
				? new String[] { "--rms", "memory", "--propertiesjad", jad.getPath(), "Pacman" }
				: new String[] { "--rms", "memory", "--device", device, "--propertiesjad", jad.getPath(), "Pacman" };
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	/** Starts the MIDlet again in the same host, on the same record store. */
	static MIDlet restart() throws Exception {
		Field f = org.microemu.app.Common.class.getDeclaredField("instance");
		f.setAccessible(true);
		Method m = org.microemu.app.Common.class.getDeclaredMethod("initMIDlet", boolean.class);
		m.setAccessible(true);
		MIDlet old = midlet;
		// The new MIDlet appears after the call returns, so the wait checks both that it is a new
		// object and that it is of class Pacman.
		m.invoke(f.get(null), true);
		waitFor("a new MIDlet", 5000, () -> MIDletBridge.getCurrentMIDlet() != old
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Pacman"));
		midlet = MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	static Class<?> game() {
		return midlet.getClass();
	}

	static Field field(String name) throws Exception {
		// The walk goes up through the superclasses, so fields declared in GameCanvas, such as
		// canvas and orientation, are found too.
		for (Class<?> c = game(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A field of another of the program's objects, such as the texts. */
	static Object of(Object object, String name) throws Exception {
		// Only the object's own class is searched, not its superclasses.
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	static Object get(String name) throws Exception {
		return field(name).get(midlet);
	}

	static int getInt(String name) throws Exception {
		return field(name).getInt(midlet);
	}

	static boolean getBoolean(String name) throws Exception {
		return field(name).getBoolean(midlet);
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(midlet, value);
	}

	static int mem(int address) throws Exception {
		// The mask gives 0 to 255 instead of a signed byte.
		return ((byte[]) get("memory"))[address] & 0xFF;
	}

	/**
	 * Only the low 8 bits are stored, so 256 writes 0.
	 */
	static void poke(int address, int value) throws Exception {
		((byte[]) get("memory"))[address] = (byte) value;
	}

	static byte[] settings() throws Exception {
		return (byte[]) get("settings");
	}

	static Canvas canvas() throws Exception {
		return (Canvas) get("canvas");
	}

	static int screenState() throws Exception {
		// Only the game's own class is searched for getScreenState.
		Method m = game().getDeclaredMethod("getScreenState");
		m.setAccessible(true);
		return ((Integer) m.invoke(midlet)).intValue();
	}

	/** Presses and releases a key on the canvas, as the phone's keypad does. */
	static void key(int keyCode) throws Exception {
		canvasEvent("keyPressed", keyCode);
		Thread.sleep(120);
		canvasEvent("keyReleased", keyCode);
	}

	static void canvasEvent(String name, int value) throws Exception {
		// The method is looked up on Canvas, and the call dispatches to the anonymous subclass's
		// override.
		Method m = Canvas.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(canvas(), value);
	}

	static void sizeChanged(int width, int height) throws Exception {
		Method m = Canvas.class.getDeclaredMethod("sizeChanged", int.class, int.class);
		m.setAccessible(true);
		m.invoke(canvas(), width, height);
	}

	static void notify(String name) throws Exception {
		Method m = Canvas.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(canvas());
	}

	/** Chooses command i (0 exit, 1 back, 2 pause, 3 resume, 4 help, 5 quit) if it is shown. */
	static void command(int index) throws Exception {
		// A hidden command fails the test instead of being chosen.
		if (((int[]) get("commandShown"))[index] != 1) {
			throw new AssertionError("command " + index + " is not shown");
		}
		Command c = ((Command[]) get("commands"))[index];
		// commandAction runs on the test's thread, not on the host's event thread.
		game().getMethod("commandAction", Command.class, javax.microedition.lcdui.Displayable.class)
				.invoke(midlet, c, canvas());
	}

	/** Draws the canvas as the phone would and returns its pixels (RGB). */
	static int[] paint() throws Exception {
		return paint(canvas().getWidth(), canvas().getHeight());
	}

	/** Draws the canvas into a picture of the given size, which may show more than the screen. */
	static int[] paint(int width, int height) throws Exception {
		// The picture may be larger than the canvas, so anything drawn beyond the screen's edge
		// shows as well.
		Image image = Image.createImage(width, height);
		Method m = Canvas.class.getDeclaredMethod("paint", Graphics.class);
		m.setAccessible(true);
		m.invoke(canvas(), image.getGraphics());
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int i = 0; i < rgb.length; ++i) {
			// Alpha is stripped so pixels compare against plain 0xRRGGBB values.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits in 20 ms steps, counted rather than timed by the clock, until the condition holds. */
	static void waitFor(String what, long millis, Condition condition) throws Exception {
		// Time spent inside the condition is not counted, and the wait fails only once the count
		// passes millis. The real wait can therefore run longer than millis.
		for (long waited = 0; !condition.holds(); waited += 20) {
			if (waited > millis) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Fire on the title starts a game; returns once it is in play. */
	static void startGame() throws Exception {
		waitForTitle();
		key(FIRE);
		// 0x4E00 is 2 while a game starts and 3 once it is under way.
		waitFor("the game to start", 10000, () -> mem(0x4E00) == 3);
	}

	/** Waits for the title and its commands, which the game thread shows just after (Help last). */
	static void waitForTitle() throws Exception {
		// The Help command is the last thing shown, so its flag marks the title as complete.
		waitFor("the title screen", 30000,
				() -> getBoolean("started") && screenState() == 3 && ((int[]) get("commandShown"))[4] == 1);
	}
}

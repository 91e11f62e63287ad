import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Base class of the MIDlet: creates the canvas the game draws on, makes it current and hands its
 * paint, key, visibility and size events on to the game.
 */
public abstract class GameCanvas extends MIDlet {

	static Canvas canvas;

	// drawRegion transform of the maze: TRANS_NONE upright, TRANS_ROT90 or TRANS_ROT270 turned
	static int orientation = Sprite.TRANS_NONE;

	protected GameCanvas() {
		canvas = new Canvas() {
			protected void paint(Graphics g) {
				paintScreen(g);
			}

			protected void keyPressed(int keyCode) {
				GameCanvas.this.keyPressed(keyCode);
			}

			protected void keyRepeated(int keyCode) {
				GameCanvas.this.keyRepeated(keyCode);
			}

			protected void keyReleased(int keyCode) {
				GameCanvas.this.keyReleased(keyCode);
			}

			protected void hideNotify() {
				GameCanvas.this.hideNotify();
			}

			// Showing the canvas again calls suspendGame rather than resuming, so a game hidden
			// while running comes back paused.
			protected void showNotify() {
				suspendGame();
			}

			protected void sizeChanged(int w, int h) {
				// Only a width above the height turns the maze, with TRANS_ROT270; a square or
				// taller screen stays upright.
				int turn = w > h ? Sprite.TRANS_ROT270 : Sprite.TRANS_NONE;
				// The orientation changes only when handleResize accepts the new layout.
				if (handleResize(turn)) {
					orientation = turn;
				}
			}
		};
		Display.getDisplay(this).setCurrent(canvas);
	}

	public abstract void paintScreen(Graphics g);

	public abstract void keyPressed(int keyCode);

	public abstract void keyRepeated(int keyCode);

	public abstract void keyReleased(int keyCode);

	public abstract void hideNotify();

	public abstract void suspendGame();

	public abstract boolean handleResize(int orientation);
}

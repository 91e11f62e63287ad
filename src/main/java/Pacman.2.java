import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Pacman extends GameBase implements CommandListener, PlayerListener, Runnable {

	private static final String[][] soundTypes = {
			{"mid", "midi"},
			{"mid", "midi"},
			{"mid", "midi"},
			{"mid", "midi"},
			{"mid", "midi"},
			{"mid", "midi"},
			{"mid", "midi"},
			{"mid", "midi"}
	};

	GameScreen strings;

	private static boolean compactLayout = false;

	private static byte[] keyStates = new byte[6];

	// emulated memory, tile codes, tile colours and sprite registers live here
	private static final byte[] memory = new byte[32768];
	private static final boolean[] dirtyCells = new boolean[1024];
	private static final int[] colorPalette = {0xff0000, 0xffdede, 0x00ffde, 0xffde42, 0xffff00, 0, 0, 0xffffff};

	private static Image[] overlayImages = new Image[6];
	private static Image[] bgImages = new Image[208];
	private static Image[] spriteImages = new Image[96];
	Image[] frameImages = new Image[4];
	int frameIndex = 0;

	private static int offsetX;
	private static int offsetY;

	// clip bounds for sprites
	private static int spriteClipLeft;
	private static int spriteClipRight;
	private static int spriteClipTop;
	private static int spriteClipBottom;

	// clip bounds for tiles
	private static int tileClipLeft;
	private static int tileClipRight;
	private static int tileClipTop;
	private static int tileClipBottom;

	private static boolean started = false;
	private static boolean gameOver = false;
	private static boolean soundOn = false;
	private static boolean demoMode, exitRequested2;

	private static long animTime;
	private static int stateCode = 0;
	private static int blinkTimer;
	private static int scrollOffset;
	private static Player[] musicPlayers;
	private static Player currentPlayer;

	private static Font font = null;

	private static Image frameBuffer = null;
	private static Graphics graphics = null;

	private static Image backBuffer = null;
	private static Image backBufferImage = null;

	private static Image backImage = null;
	private static Graphics backGraphics = null;

	private static boolean loaded = false;
	private static boolean dirtyFlag = false;
	private static boolean busy = false;
	private static boolean active = false;

	private static InputStream dataStream3 = null;
	private static InputStream sfxStream = null;

	private static int flickerPhase = 0;
	private static int fadeLevel = 0;
	private static int counterBLow;
	private static int cursorX;

	private static int idleTicks = 0;
	private static int blinkTimer2 = 0;
	private static int prevInput3 = 0;
	private static int prevInput4 = 0;

	private static int flashTimer = 0, animFrame2 = 0, input3 = 0, eatenCount = 0;
	private static boolean hudFlag = false;
	private static int levelDone = 0;

	private void drawTile(Graphics gfx, int ofsX, int ofsY, int tileIdx, int tileAttr) {
		int wrapY;
		int wrapX;
		int clipX;
		int clipY;

		wrapY = 7;
		wrapX = 7;
		// Only one side is clipped; if the left check is positive the right one is not evaluated.
		// Width and height may end up zero or negative, and then fillRect paints nothing.
		if ((clipX = tileClipLeft - ofsX) > 0 || (clipX = ofsX + 7 - 1 - tileClipRight) > 0) {
			wrapX -= clipX;
		}
		if ((clipY = tileClipTop - ofsY) > 0 || (clipY = ofsY + 7 - 1 - tileClipBottom) > 0) {
			wrapY -= clipY;
		}

		// these tiles are drawn as the blank tile
		if (tileIdx == 0x2f || tileIdx == 0x40 || tileIdx == 0x14 && tileAttr == 0) {
			tileIdx = 0x1f;
		}

		// paint the background in the palette colour
		if ((tileIdx >= 0x26) && (tileIdx < 0x60) || ((tileIdx >= 0xb0) && (tileIdx < 0xb6))) {
			// The low colour nibble halved selects one of eight palette entries, so 0x0e gives
			// entry 7, white.
			gfx.setColor(colorPalette[(tileAttr & 0x0f) >> 1]);
			gfx.fillRect(ofsX, ofsY, wrapX, wrapY);
		} else if (tileIdx >= 0xd0 && (tileAttr == 0x1f)) {
			// With colour 0x1f, codes from 0xd0 move up by 0x30 into the 0x100 to 0x12b range and
			// pick the second overlay.
			tileIdx += 0x30;
		}

		if (active && ((tileIdx == 0xce) || (tileIdx == 0xcf))) return;

		// the large tiles are covered by one overlay image, drawn once per frame
		if (!loaded && tileIdx >= 0xd0 && tileIdx <= 0xfb) {
			loaded = true;
			if (compactLayout) {
				gfx.drawImage(overlayImages[3], 0, 16, Graphics.TOP | Graphics.LEFT);
			}
			else {
				gfx.drawImage(overlayImages[3], 0, 21, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (!loaded && tileIdx >= 0x100 && tileIdx <= 0x12b) {
			loaded = true;
			if (compactLayout) {
				gfx.drawImage(overlayImages[4], 0, 16, Graphics.TOP | Graphics.LEFT);
			}
			else {
				gfx.drawImage(overlayImages[4], 0, 21, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (tileIdx < 0xd0) {
			gfx.drawImage(bgImages[tileIdx], ofsX, ofsY, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void redrawDirtyCells(Graphics gfx) {
		int bufferOfs;  // tile codes
		int offs;       // tile colours
		int cell;

		bufferOfs = 17407;
		offs = 18431;

		// A set dirtyFlag skips exactly one redraw pass and is cleared, leaving the dirty cells
		// for the next call.
		if (dirtyFlag) {
			dirtyFlag = false;
			return;
		}

		// Clearing loaded lets drawTile paint the overlay image again, once, during this pass.
		loaded = false;

		cell = 1023;
		// The cell index and both memory offsets count down in step, so cell n always reads code
		// byte 16384+n and colour byte 17408+n.
		while (cell >= 0) {
			if (dirtyCells[cell]) {
				dirtyCells[cell] = false;

				int x2 = cell & 31;
				int y2 = cell >> 5;
				int sprite = memory[bufferOfs] & 0xff;
				int color = memory[offs] & 0x1f;
				int idx1;
				int idx2;

				// rows 0-1 and 30-31 lie outside the maze
				if (compactLayout) {
					if (y2 < 2) {
						if (x2 >= 22 && x2 < 28) {
							// The XOR swaps neighbouring columns in pairs, so 22 and 23 become 4
							// and 5 before the 27-idx1 flip; only codes 0x20 to 0x23 survive,
							// others become the blank tile.
							idx1 = (27 - x2) ^ 0x01;
							idx2 = y2;
							if (sprite < 0x20 || sprite > 0x23) {
								sprite = 0x1f;
							}
							// In the compact layout, rows from 2 down are pushed 2 pixels lower to
							// leave a gap under the two top rows.
							drawTile(gfx, ((27 - idx1) * 7), idx2 * 7 + ((idx2 < 2) ? 0 : 2), sprite, color);
						}
					}
					else if (y2 >= 30) {
						if (x2 >= 8 && x2 < 30) {
							idx1 = x2 - 2;
							idx2 = y2 - 30;
							drawTile(gfx, ((27 - idx1) * 7), idx2 * 7 + ((idx2 < 2) ? 0 : 2), sprite, color);
						}
					}
					else if (x2 != 0) {
						// Maze rows run down the screen as columns: row y becomes column 27-(y-2),
						// so row 2 lands at x 189 and row 29 at x 0, and the column x becomes the
						// row x+1 here, or x+2 in the full layout.
						idx1 = y2 - 2;
						idx2 = x2 + 1;
						drawTile(gfx, ((27 - idx1) * 7), idx2 * 7 + ((idx2 < 2) ? 0 : 2), sprite, color);
					}
				}
				else {
					if (y2 < 2) {
						if (x2 >= 22 && x2 < 28 || x2 >= 4 && x2 < 18 && sprite >= 0x90 && sprite <= 0xaf) {
							// In the full layout, the top rows go to the very bottom as rows 34
							// and 35, and codes 0x90 to 0xaf in columns 4 to 17 are drawn there as
							// well.
							idx1 = (x2 >= 22 ? x2 - 1 : x2 - 3);
							idx2 = y2 + 34;
							drawTile(gfx, ((27 - idx1) * 7), idx2 * 7, sprite, color);
						}
					}
					else if (y2 >= 30) {
						if (x2 >= 8 && x2 < 30) {
							idx1 = x2 - 2;
							idx2 = y2 - 30;
							drawTile(gfx, ((27 - idx1) * 7), idx2 * 7, sprite, color);
						}
					}
					else if (x2 != 0) {
						idx1 = y2 - 2;
						idx2 = x2 + 2;
						drawTile(gfx, ((27 - idx1) * 7), idx2 * 7, sprite, color);
					}
				}
			}
			cell--;
			bufferOfs--;
			offs--;
		}
	}

	private void drawSprite(Graphics gfx, int x, int y, int spriteIdx, int color, boolean flipped) {
		if (color == 0) {
			return;
		}
		if (spriteIdx >= 44 && spriteIdx < 48) {
			if (flipped) {
				spriteIdx += 48;
			}
			if (memory[19972] == 31) {
				spriteIdx = 63;
			}
		}
		else if (spriteIdx >= 32 && spriteIdx < 40) {
			// Colour 25 maps the eight codes 32 to 39 onto the four images 88 to 91, with two
			// codes per image.
			if (color == 25) {
				spriteIdx = 88 + (spriteIdx >> 1 & 3);
			}
			else {
				int variant = color >> 1 & 3;
				if (variant != 0) {
					// Colour bits 1 and 2 pick a block of eight images: variant 1 adds 32, 2 adds
					// 40, 3 adds 48.
					spriteIdx += 32 + (variant - 1 << 3);
				}
			}
		}
		else if (spriteIdx >= 28 && spriteIdx < 30 && color == 18) {
			spriteIdx += 2;
		}

		int height = 14;
		int width = 14;
		int clipX;
		// A sprite is 14 pixels square; the visible width and height are cut by the overhang on
		// one side only.
		if ((clipX = spriteClipLeft - x) > 0 || (clipX = x + 14 - 1 - spriteClipRight) > 0) {
			width -= clipX;
		}
		int clipY;
		if ((clipY = spriteClipTop - y) > 0 || (clipY = y + 14 - 1 - spriteClipBottom) > 0) {
			height -= clipY;
		}
		if (width > 0 && height > 0) {
			// Byte 19975 is compared with flickerPhase, the same byte saved at the end of the
			// previous list draw, so a sprite is drawn while that value holds or grows below 13;
			// otherwise a 28 pixel black square is painted at its place.
			if ((memory[19975] & 0xff) >= 6 && (spriteIdx == 48 || spriteIdx == 92)) {
				return;
			}
			if ((memory[19975] & 0xff) < 13 && flickerPhase <= (memory[19975] & 0xff)) {
				drawSpriteWithOffset(gfx, spriteImages[spriteIdx], x, y);
				return;
			}
			gfx.setColor(0);
			if (compactLayout) {
				gfx.fillRect(x + 98 - 7, y + 116 - 7, 28, 28);
			}
			else {
				gfx.fillRect(x + 98 - 7, y + 126 - 7, 28, 28);
			}
		}
	}

	private void drawSpriteList(Graphics gfx)
	{
		int chrOfs1, atrOfs1;
		int idx1, idx2;
		int idx3, idx4;
		int i;

		chrOfs1 = 20591;
		atrOfs1 = 20479;

		// Entries 7 down to 1 are read, and entry 0 is never drawn; each entry uses two bytes
		// walking downwards in the position area and two in the attribute area.
		for (i = 7; i > 0; i--) {
			if (compactLayout) {
				idx1 = 272 - (memory[chrOfs1--] & 255) - 8;
			}
			else {
				idx1 = 272 - (memory[chrOfs1--] & 255);
			}
			idx2 = 239 - (memory[chrOfs1--] & 255);
			// Entries 1 and 2 sit one pixel further along x than the others.
			if (i <= 2) {
				idx2--;
			}

			idx3 = memory[atrOfs1--] & 255;  // color
			idx4 = memory[atrOfs1--] & 255;  // type

			// scale from 8 to 7 pixels per tile, x rounded up
			int xPixel = idx2 * 7 >> 3;
			int yPixel = idx1 * 7 >> 3;
			if ((xPixel << 3) != (idx2 * 7)) xPixel++;
			if (compactLayout) {
				drawSprite(gfx, xPixel, yPixel + 2, idx4 >> 2, idx3,
					((idx4 & 0x3) != 0));
			}
			else {
				drawSprite(gfx, xPixel, yPixel, idx4 >> 2, idx3,
					((idx4 & 0x3) != 0));
			}
		}
		// Saved for drawSprite's next comparison of byte 19975.
		flickerPhase = memory[19975] & 255;
	}

	private void drawStatusBar(Graphics gfx) {
		int bufferOfs;
		int offs;
		int cell;

		bufferOfs = 16447;
		offs = 17471;

		gfx.setColor(0);
		switch (orientation) {
		case 5:
			gfx.fillRect(offsetY, 98 + offsetX, 14, 98);
			break;
		case 6:
			gfx.fillRect(219 + offsetY, offsetX, 14, 98);
			break;
		default:
			gfx.fillRect(98 + offsetX, 219 + offsetY, 98, 14);
			break;
		}

		cell = 63;
		while (cell >= 0) {
			int x2 = cell & 31;
			int y2 = cell >> 5;
			int sprite = memory[bufferOfs] & 0xff;
			int color = memory[offs] & 0x1f;
			if (x2 >= 4 && x2 < 18 && sprite >= 0x90 && sprite <= 0xaf) {
				drawSpriteWithOffset(gfx, bgImages[sprite], (27 - (x2 - 4)) * 7, (y2 + 31) * 7 + 2);
			}
			cell--;
			bufferOfs--;
			offs--;
		}

		gfx.setColor(0x0000ff);
		switch (orientation) {
		case 5:
			gfx.drawRect(offsetY, 98 + offsetX, 13, 97);
			break;
		case 6:
			gfx.drawRect(219 + offsetY, offsetX, 13, 97);
			break;
		default:
			gfx.drawRect(98 + offsetX, 219 + offsetY, 97, 13);
			break;
		}
	}


	public void drawGame(Graphics gfx) {
		// busy skips one frame, and only while animTime is positive; it is cleared either way.
		if (busy) {
			busy = false;
			if (animTime > 0)
				return;
		}

		switch (orientation) {
		case 5:
		case 6:
			// draw the maze rotated
			redrawDirtyCells(graphics);
			// The compact layout draws only the top 233 rows of the frame buffer and leaves the
			// status strip out.
			int r = compactLayout? 233: frameBuffer.getHeight();
			gfx.drawRegion(frameBuffer, 0, 0, frameBuffer.getWidth(),
			    r, orientation, offsetY, offsetX, 0);

			drawSpriteList(gfx);

			// Byte 16978 holds a character code compared with 'R'; the bar is drawn only while no
			// text page is active.
			if (compactLayout && (memory[16978] == 'R' || gameOver) && stateCode == 0) {
				drawStatusBar(gfx);
			}
			if (keyStates[1] != 0) {
				drawCornerImage(gfx);
			}
			// Erase the remaining borders
			gfx.setColor(0);
			// In the rotated case offsetY is the horizontal margin, so the fills run across x.
			if (offsetY > 0) {
				gfx.fillRect(0, 0, offsetY, canvas.getWidth());
				if (compactLayout) {
					gfx.fillRect(233 + offsetY, 0, offsetY + 1, canvas.getWidth());
				}
				else {
					gfx.fillRect(252 + offsetY, 0, offsetY + 1, canvas.getWidth());
				}
			}
			if (offsetX > 0) {
				gfx.fillRect(offsetY, 0, canvas.getHeight() - offsetY, offsetX);
				gfx.fillRect(offsetY, 196 + offsetX, canvas.getHeight() - offsetY,
					offsetX);
			}

			break;
		default:
			// draw the maze
			redrawDirtyCells(graphics);
			gfx.drawImage(frameBuffer, offsetX, offsetY,
				Graphics.TOP | Graphics.LEFT);

			drawSpriteList(gfx);

			if (compactLayout&& (memory[16978] == 'R' || gameOver) && stateCode == 0) {
				drawStatusBar(gfx);
			}

			if (keyStates[1] != 0) {
				if (compactLayout) {
					gfx.drawImage(overlayImages[2], offsetX, offsetY,
			    	    Graphics.TOP | Graphics.LEFT);
				}
				else {
					gfx.drawImage(overlayImages[2], 196 + offsetX, offsetY,
			    	    Graphics.TOP | Graphics.RIGHT);
				}
			}

			// Erase the remaining borders
			gfx.setColor(0);
			if (offsetY > 0) {
				gfx.fillRect(0, 0, canvas.getWidth(), offsetY);
				if (compactLayout) {
					gfx.fillRect(0, 233 + offsetY, canvas.getWidth(), offsetY + 1);
				}
				else {
					gfx.fillRect(0, 252 + offsetY, canvas.getWidth(), offsetY + 1);
				}
			}
			if (offsetX > 0) {
				gfx.fillRect(0, offsetY, offsetX, canvas.getHeight() - offsetY);
				gfx.fillRect(196 + offsetX, offsetY, offsetX,
					canvas.getHeight() - offsetY);
			}
			break;
		}
	}

	private void drawTitleScreen(Graphics gfx, int width, int height) {
		int hiScore, x1, y1;

		gfx.setColor(0);
		gfx.fillRect(0, 0, width, height);

		gfx.setColor(0xffffff);
		gfx.fillRect(offsetX + 63, offsetY, 70, 7);

		// high score heading, spelled with the tile images
		if (strings.isLanguage("fr")) {
			gfx.drawImage(bgImages[0x1f], offsetX + 63, offsetY,
			    Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x1f], offsetX + 70, offsetY,
			    Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x52],  offsetX + 77, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x45],  offsetX + 84, offsetY,
			    Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x43],  offsetX + 91, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x4f],  offsetX + 98, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x52],  offsetX + 105, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x44],  offsetX + 112, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x1f],  offsetX + 119, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x1f],  offsetX + 126, offsetY,
				Graphics.TOP | Graphics.LEFT);
		}
		else {
			gfx.drawImage(bgImages[0x48], offsetX + 63, offsetY,
			    Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x49], offsetX + 70, offsetY,
			    Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x47],  offsetX + 77, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x48],  offsetX + 84, offsetY,
			    Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x1f],  offsetX + 91, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x53],  offsetX + 98, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x43],  offsetX + 105, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x4f],  offsetX + 112, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x52],  offsetX + 119, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x45],  offsetX + 126, offsetY,
				Graphics.TOP | Graphics.LEFT);
		}

		// The score is stored little endian in keyStates 2 to 5, so bytes 0x39 0x30 0 0 give
		// 12345.
		hiScore = (keyStates[5] & 255) << 24
			| (keyStates[4] & 255) << 16
			| (keyStates[3] & 255) << 8
			| keyStates[2] & 255;

		// six digits, leading zeros left out
		if (hiScore != 0) {
			x1 = 0;
			boolean state = false;
			// Digits run from the hundred thousands, so a score of a million or more shows only
			// its lowest six digits; each slot is 7 pixels wide even when skipped.
			for (int l = 100000; l > 0; l /= 10) {
				if (state == true || hiScore / l % 10 > 0) {
					gfx.drawImage(bgImages[hiScore / l % 10], offsetX + 77 + x1, offsetY + 7,
		    			Graphics.TOP | Graphics.LEFT);
					state = true;
				}
				x1 += 7;
			}
		}

		x1 = width >> 1;
		y1 = offsetY + 14 + 2 + 56;
		int y2 = height - 60;

		gfx.drawImage(overlayImages[1], x1, y1,
		    Graphics.BOTTOM | Graphics.HCENTER);

		// The sound line sits two fifths of the way from y1 to y2 and the menu line one fifth,
		// each lowered by half a font height.
		int soundY = (3 * y1 + 2 * y2) / 5 + (font.getHeight() >> 1);
		int menuY = (4 * y1 + y2) / 5 + (font.getHeight() >> 1);

		gfx.drawString(strings.menuText, x1, menuY,
		    Graphics.BOTTOM | Graphics.HCENTER);
		gfx.drawString(strings.soundText, x1 - (keyStates[1] != 0? 13: 0), soundY,
		    Graphics.BOTTOM | Graphics.HCENTER);
		if (keyStates[1] != 0) {
			gfx.drawImage(overlayImages[2],
			    (width + font.stringWidth(strings.soundText)) >> 1, soundY - 1,
			    Graphics.BOTTOM | Graphics.LEFT);
		}

		gfx.drawImage(overlayImages[0], x1, y2,
		    Graphics.TOP | Graphics.HCENTER);

		gfx.drawString("\u00a91980,2001 ACME GAMES INC.", x1, y2 + 40,
		    Graphics.BOTTOM | Graphics.HCENTER);
		gfx.drawString("ALL RIGHTS RESERVED", x1, y2 + 58,
		    Graphics.BOTTOM | Graphics.HCENTER);

		// blinking message
		if ((10000L - animTime) % 1500L < 1000L) {
			gfx.setColor(0xff0000);
			gfx.drawString(strings.blinkText, x1, (y2 + soundY + font.getHeight()) >> 1,
			    Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	private void drawTextPage(Graphics gfx, int width, int height) {
		int y;

		gfx.setColor(0);
		gfx.fillRect(0, 0, width, height);

		gfx.setColor(0xffffff);
		// One font height is left free at the bottom; scrollOffset must leave at least one line in
		// helpLines or the index runs past the end.
		for (y = 0; y < (height / font.getHeight()) - 1; y++) {
			String curText = strings.helpLines[scrollOffset + y];
			// lines starting with %C% are centred
			if (curText.indexOf("%C%") == 0) {
				gfx.drawString(curText.substring("%C%".length()), width >> 1,
					font.getHeight() + (font.getHeight() >> 1)
					+ y * font.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
			}
			else {
				gfx.drawString(curText, font.getHeight() >> 1,
					font.getHeight() + (font.getHeight() >> 1)
					+ y * font.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			}
			// stop after the last line
			if (scrollOffset + y + 1 >= strings.helpLines.length) break;
		}
	}

	// 1 loading, 2 logo, 3 title, 4-6 game, 7 text page, 8 game with blinking message
	private int getScreenState() {
		if (!started) {
			if (!hudFlag)
				return 1;
			else
				return 2;
		}
		if (stateCode != 0)
			return 7;

		if (soundOn) {
			if (gameOver)
				return 6;
			else
				return 5;
		}

		if (isInputPending())
			return 5;
		else {
			if (animTime > 0)
				return 3;
			else if (animTime < 0)
				return 4;
			else
				return 8;
		}
	}

	public void paintScreen(Graphics gfx) {
		if (!canvas.isShown()) return;

		gfx.setFont(font);

		int state = getScreenState();
		switch (state) {
		case 1:
			// loading screen with progress bar
			gfx.setColor(0);
			gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			gfx.setColor(0xffffff);
			gfx.drawString(strings.loadingText, 120, 112,
				Graphics.TOP | Graphics.HCENTER);
			gfx.drawRect(18, 140, 203, 11);
			gfx.setColor(0x0000ff);
			// fadeLevel counts to 326 for a full 200 pixel bar.
			gfx.fillRect(20, 142, (fadeLevel * 200) / 326, 8);
			break;
		case 2:
			// logo splash screen
			gfx.setColor(0);
			gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			if (frameImages[frameIndex] != null) {
				int ofsX = (canvas.getWidth() - frameImages[frameIndex].getWidth()) / 2;
				int ofsY = (canvas.getHeight() - frameImages[frameIndex].getHeight()) / 2;
				gfx.setColor(0xffffff);
				gfx.fillRect(0, ofsY + 82, canvas.getWidth(), 19);
				gfx.drawImage(frameImages[frameIndex], ofsX, ofsY, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 3:
			// rotated screens are drawn off screen first
			if (orientation != 0) {
				drawTitleScreen(backGraphics, backImage.getWidth(), backImage.getHeight());
				gfx.drawRegion(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(),
			    	orientation, 0, 0, 0);
			}
			else
				drawTitleScreen(gfx, canvas.getWidth(), canvas.getHeight());
			break;
		case 4:
		case 5:
			drawGame(gfx);
			break;
		case 6:
			drawGame(gfx);
			drawOverlay(gfx, backBuffer, 12);
			break;
		case 7:
			if (orientation != 0) {
				drawTextPage(backGraphics, backImage.getWidth(), backImage.getHeight());
				gfx.drawRegion(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(),
			    	orientation, 0, 0, 0);
			}
			else {
				drawTextPage(gfx, canvas.getWidth(), canvas.getHeight());
			}
			break;
		case 8:
			drawGame(gfx);
			// The message blinks in 400 tick cycles, visible for the first 200.
			if ((blinkTimer > 0)
				&& ((blinkTimer % 400) < 200)) {
				drawOverlay(gfx, backBufferImage, 40);
			}
			break;
		default:
			System.err.println("### Paint(): not handling game state " + state);
			break;
		}
	}

	private void updateInputState()
	{
		flashTimer = memory[0x4e9c] & 255;
		animFrame2 = memory[0x4eac] & 255;
		input3 = memory[0x4ebc] & 255;
		eatenCount = memory[0x4ecc] & 255;

		// sound off: only clear the pending sound flags
		if (keyStates[1] == 0) {
			idleTicks = flashTimer;
			blinkTimer2 = 0;
			prevInput3 = input3;
			prevInput4 = eatenCount;
			memory[0x4ebc] &= ~0x1f;
			memory[0x4ecc] &= ~3;
			return;
		}

		// Only a change that leaves bit 0 set triggers the sound, not a change to clear.
		if ((idleTicks ^ flashTimer) != 0
			&& (flashTimer & 1) != 0) {
			playSound(1, 6, 1);
		}

		// Any change stops channel 0 first; the checks run in priority order and only the first
		// matching bit plays.
		if ((blinkTimer2 ^ animFrame2) != 0) {
			releasePlayer(0);

			if ((animFrame2 & 0x40) != 0)
				playSound(0, 8, 0);
			else if ((animFrame2 & 0x01) != 0 && (animFrame2 & 0x60) == 0)
				playSound(0, 9, 0);
			else if ((animFrame2 & 0x04) != 0 && (animFrame2 & 0x60) == 0)
				playSound(0, 10, 0);
			else if ((animFrame2 & 0x10) != 0 && (animFrame2 & 0x60) == 0)
				playSound(0, 11, 0);
			else if ((animFrame2 & 0x20) != 0 && (animFrame2 & 0x40) == 0)
				playSound(0, 12, 0);
			else if ((animFrame2 & 0x02) != 0 && (animFrame2 & 0x60) == 0)
				playSound(0, 13, 0);
			else if ((animFrame2 & 0x08) != 0 && (animFrame2 & 0x60) == 0)
				playSound(0, 14, 0);
		}

		if ((prevInput3 ^ input3) != 0
			|| (idleTicks ^ flashTimer) != 0) {
			// while player 6 is playing, the flags are cleared without a sound
			if (currentPlayer == musicPlayers[6]
				&& currentPlayer.getState() == Player.STARTED) {
				if ((input3 & 2) != 0) {
					memory[0x4ebc] &= ~2;
				}
				else if ((input3 & 1) != 0) {
					memory[0x4ebc] &= ~1;
				}
				else if ((input3 & 8) != 0) {
					memory[0x4ebc] &= ~8;
				}
				else if ((input3 & 4) != 0) {
					memory[0x4ebc] &= ~4;
				}
			}
			else {
				if ((input3 & 2) != 0) {
					memory[0x4ebc] &= ~2;
					playSound(1, 2, 1);
				}
				else if ((input3 & 1) != 0) {
					memory[0x4ebc] &= ~1;
					playSound(1, 1, 1);
				}
				else if ((input3 & 8) != 0) {
					memory[0x4ebc] &= ~8;
					playSound(1, 4, 1);
				}
				else if ((input3 & 4) != 0) {
					memory[0x4ebc] &= ~4;
					playSound(1, 5, 1);
				}
				else if ((input3 & 0x10) != 0) {
					// Bit 0x10 is not cleared, so this sound plays again on each later change
					// while it stays set.
					playSound(1, 3, 1);
				}
			}
		}

		if ((prevInput4 ^ eatenCount) != 0) {
			if ((eatenCount & 0x02) == 0)
				releasePlayer(1);

			if ((eatenCount & 0x01) != 0)
				playSound(1, 0, 1);
			else if ((eatenCount & 0x02) != 0)
				playSound(1, 7, 2);
		}

		// Remember this tick's bytes so the next call reacts only to changes.
		idleTicks = flashTimer;
		blinkTimer2 = animFrame2;
		prevInput3 = input3;
		prevInput4 = eatenCount;
	}

}

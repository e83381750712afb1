/*
 * Runs the game's frame loop on a full-screen canvas. run() repaints about every 70 ms until
 * stop() is called, then destroys the midlet through Gamelet.instance. Each paint either shows the
 * pause screen, steps a loading sequence that shows splash images while GameScreen loads and sets
 * up sounds, or hands the frame to GameScreen once state goes negative. Key callbacks store codes
 * in static fields that paint reads and resets to 268435455 each frame. Static helpers manage one
 * current Sound, random numbers, bounded stepping, and a 75-byte record; loadRecord must fill
 * recordData before the byte and bit accessors or saveRecord run.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable,
		CommandListener {
	/**
	 * Small plain system font: size 8 is Font.SIZE_SMALL, and face 0 and style 0 are the system
	 * face and plain style.
	 */
	public static final Font font;
	private GameScreen screen;
	/**
	 * Zero or above selects a loading step in loadLevel; any negative value sends paint down the
	 * game path.
	 */
	private int state;
	/**
	 * Holds the paint Graphics only while paint runs and is nulled at its end, so the static
	 * drawing helpers work only when called from within paint.
	 */
	public static Graphics graphics;
	private Image sheet;
	private Image flash;
	private static Sound currentSound;
	/**
	 * True only while a looping sound started successfully, so resumeSound restarts loops but not
	 * one-shot sounds.
	 */
	private static boolean soundActive;
	/**
	 * Either 0 (muted) or 255; every playback helper returns early at 0.
	 */
	public static int volume;
	private static Random random;
	private static byte[] recordData;
	// 268435455 marks "no key" in the key fields below
	public static int savedKey;
	public static int pressedKey;
	public static int releasedKey;
	/**
	 * The last pressed key, consumed once per game frame: paint copies it into savedKey and then
	 * resets it.
	 */
	private static int heldKey;
	/**
	 * Frames painted since the last key press.
	 */
	public static int idleFrames;
	private static boolean stopped;
	private static boolean paused;

	static {
		font = Font.getFont(0, 0, 8);
		volume = 255;
	}

	public GameCanvas() {
		state = 0;
		screen = new GameScreen(this);
		savedKey = 268435455;
		pressedKey = 268435455;
		releasedKey = 268435455;
		heldKey = 268435455;
		idleFrames = 0;
		GameCanvas.stopped = false;
		GameCanvas.random = new Random(System.currentTimeMillis());
	}

	public final void commandAction(final Command command,
			final Displayable displayable) {
	}

	public static void stop() {
		GameCanvas.stopped = true;
	}

	/**
	 * Busy-yields so that each frame takes at least 70 ms. A frame that runs longer starts the
	 * next one with no wait.
	 */
	public final synchronized void run() {
		try {
			while (!GameCanvas.stopped) {
				final long deadline = System.currentTimeMillis() + 70L;
				this.repaint();
				// Blocks until paint has finished, so each loop pass paints one complete frame.
				this.serviceRepaints();
				while (deadline > System.currentTimeMillis()) {
					Thread.yield();
				}
			}
		} catch (Exception ex) {
		}
		// Reached when stop() ends the loop or an exception escapes it; either way the midlet is
		// destroyed.
		Gamelet.instance.notifyDestroyed();
	}

	public final void showNotify() {
		GameCanvas.paused = false;
	}

	public final void hideNotify() {
		GameCanvas.paused = true;
	}

	public final void keyPressed(final int keyCode) {
		GameCanvas.heldKey = keyCode;
		GameCanvas.pressedKey = keyCode;
		GameCanvas.idleFrames = 0;
	}

	public final void keyReleased(final int keyCode) {
		GameCanvas.releasedKey = keyCode;
	}

	public final void pointerPressed(final int x, final int y) {
	}

	public final void pointerDragged(final int x, final int y) {
	}

	public final void pointerReleased(final int x, final int y) {
	}

	public final void paint(final Graphics graphics) {
		GameCanvas.graphics = graphics;
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		GameCanvas.graphics.setFont(GameCanvas.font);
		if (GameCanvas.paused) {
			GameScreen.paintPaused(GameCanvas.graphics);
			// Only key code -6 leaves the pause screen, and it restarts any looping sound.
			if (heldKey == -6) {
				resumeSound();
				GameCanvas.paused = false;
			}
			// Keys are discarded while paused so that presses made on the pause screen never reach
			// the game.
			GameCanvas.heldKey = 268435455;
			GameCanvas.releasedKey = 268435455;
			GameCanvas.pressedKey = 268435455;
			return;
		}
		if (this.state < 0) {
			this.screen.enterPending();
			// GameScreen sees this frame's key through savedKey. Resetting heldKey means one press
			// counts for one frame only.
			GameCanvas.savedKey = GameCanvas.heldKey;
			GameCanvas.heldKey = 268435455;
			this.screen.paint(GameCanvas.graphics);
			++GameCanvas.idleFrames;
			// pressedKey is cleared only after a release arrives, so it stays set for as long as
			// the key is held.
			if (GameCanvas.releasedKey != 268435455) {
				GameCanvas.releasedKey = 268435455;
				GameCanvas.pressedKey = 268435455;
			}
			System.gc();
		} else {
			try {
				// If a step throws, state is left unchanged and the same step runs again on the
				// next frame.
				this.loadLevel();
			} catch (Exception ex) {
				new StringBuffer().append("Loading Err @ ").append(this.state);
			}
			GameCanvas.heldKey = 268435455;
		}
		GameCanvas.graphics = null;
	}

	/**
	 * The sequence runs 0, 10, 1, 20, 2 and ends at -100 once GameScreen.subState reaches 10, which
	 * also frees both loading images.
	 */
	private void loadLevel() throws Exception {
		// Loads both images once. They are null again only after the final step, when the game
		// path has taken over.
		if (this.sheet == null) {
			final ImageBank imageBank = new ImageBank('l', 0, 0);
			this.sheet = imageBank.nextImage();
			this.flash = imageBank.nextImage();
			imageBank.load();
		}
		clearScreen(16777215);
		// Draws two parts of the sheet: a 116x77 region from source x 0 at (62,59), and a 61x77
		// region from source x 116 at (27,195).
		drawClipped(this.sheet, 62, 59, 0, 0, 116, 77);
		drawClipped(this.sheet, 27, 195, 116, 0, 61, 77);
		switch (this.state) {
		case 10: {
			// Case 1 then counts tick down from 6, drawing the flash on even ticks (6, 4, 2, 0).
			// When tick reaches -1 after seven frames, state moves to 20.
			GameScreen.tick = 6;
			this.screen.load();
			this.state = 1;
			break;
		}
		case 20: {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			GameCanvas.graphics.drawImage(this.flash, 117, 209, 20);
			this.screen.initSounds();
			this.state = 2;
			break;
		}
		case 1: {
			if ((GameScreen.tick & 0x1) == 0x0) {
				GameCanvas.graphics.drawImage(this.flash, 117, 209, 20);
			}
			--GameScreen.tick;
			if (GameScreen.tick < 0) {
				this.state = 20;
				break;
			}
			break;
		}
		case 2: {
			GameCanvas.graphics.drawImage(this.flash, 117, 209, 20);
			// Each frame raises subState. When it equals 10, the images are dropped,
			// GameScreen.setPending(7) is called and state -100 hands later frames to GameScreen.
			++GameScreen.subState;
			if (GameScreen.subState == 10) {
				this.sheet = null;
				this.flash = null;
				System.gc();
				GameScreen.setPending(7);
				this.state = -100;
				break;
			}
			break;
		}
		case 0: {
			this.state = 10;
			break;
		}
		}
	}

	private static void clearScreen(final int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * Draws the width by height region at source offset (srcX, srcY) of the image at (x, y), then
	 * restores the full 240x320 clip.
	 */
	public static void drawClipped(final Image image, final int x,
			final int y, final int srcX, final int srcY, final int width,
			final int height) {
		GameCanvas.graphics.setClip(x, y, width, height);
		// Shifts the image by the source offset so that the chosen region lands at (x, y). For
		// example, srcX 116 with x 27 draws the image at x -89.
		GameCanvas.graphics.drawImage(image, x - srcX, y - srcY, 20);
		GameCanvas.graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Any current sound is stopped first. The new sound is remembered only if load and startLoop
	 * both succeed; on an exception nothing is left current.
	 */
	public static void playLoop(final Sound currentSound) {
		if (GameCanvas.volume == 0) {
			return;
		}
		stopSound();
		try {
			if (currentSound.load() && currentSound.startLoop()) {
				GameCanvas.currentSound = currentSound;
				GameCanvas.soundActive = true;
			}
		} catch (Exception ex) {
		}
	}

	private static void resumeSound() {
		if (GameCanvas.volume == 0) {
			return;
		}
		if (GameCanvas.currentSound == null) {
			return;
		}
		if (GameCanvas.soundActive) {
			// playLoop releases this same Sound through stopSound, so load builds a fresh Player
			// before the loop restarts.
			playLoop(GameCanvas.currentSound);
		}
	}

	/**
	 * stopSound leaves soundActive false, so a one-shot sound is never replayed by resumeSound.
	 */
	public static void playOnce(final Sound currentSound) {
		if (GameCanvas.volume == 0) {
			return;
		}
		stopSound();
		try {
			if (currentSound.load() && currentSound.startOnce()) {
				GameCanvas.currentSound = currentSound;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Release errors are ignored, and the sound state is cleared either way.
	 */
	public static void stopSound() {
		if (GameCanvas.currentSound != null) {
			try {
				GameCanvas.currentSound.release();
			} catch (Exception ex) {
			}
			GameCanvas.currentSound = null;
		}
		GameCanvas.soundActive = false;
	}

	public static void toggleSound(final Sound sound) {
		// Flips between muted and full volume. Unmuting plays the given sound once if one is
		// passed.
		GameCanvas.volume = ((GameCanvas.volume != 0) ? 0 : 255);
		if (GameCanvas.volume == 0) {
			stopSound();
		} else if (sound != null) {
			playOnce(sound);
		}
	}

	/**
	 * Returns a value from min to max inclusive; max must be at least min, or the modulus is zero
	 * or negative.
	 */
	public static int randomRange(final int min, final int max) {
		// Shifting right by one makes the value non-negative before the modulus. For example, min
		// 1 and max 6 gives 0..5 plus 1, which is 1..6.
		return (GameCanvas.random.nextInt() >>> 1) % (max - min + 1) + min;
	}

	public static int nextRandom() {
		return Math.abs(GameCanvas.random.nextInt());
	}

	/**
	 * Steps up within [0, limit); at the top it wraps to 0 when wrap is set, else stays at
	 * limit - 1.
	 */
	public static int wrapIncrement(final int value, final int limit,
			final boolean wrap) {
		// For example, with limit 5, value 4 becomes 0 when wrapping and stays 4 otherwise.
		if (value + 1 >= limit) {
			return wrap ? 0 : (limit - 1);
		}
		return value + 1;
	}

	/**
	 * Steps down within [0, limit); below 0 it wraps to limit - 1 when wrap is set, else stays
	 * at 0.
	 */
	public static int wrapDecrement(final int value, final int limit,
			final boolean wrap) {
		if (value - 1 < 0) {
			return wrap ? (limit - 1) : 0;
		}
		return value - 1;
	}

	public static void saveRecord() {
		RecordStore openRecordStore = null;
		try {
			// Opens the store, creating it if absent, and overwrites record 1, the record that
			// loadRecord adds to an empty store.
			openRecordStore = RecordStore.openRecordStore("mjc2_ac", true);
			if (openRecordStore == null) {
				return;
			}
			openRecordStore.setRecord(1, GameCanvas.recordData, 0,
					GameCanvas.recordData.length);
			if (openRecordStore != null) {
				openRecordStore.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void loadRecord() {
		RecordStore openRecordStore = null;
		try {
			openRecordStore = RecordStore.openRecordStore("mjc2_ac", true);
			if (openRecordStore == null) {
				return;
			}
			// A new store gets 75 zero bytes as record 1.
			if (openRecordStore.getNumRecords() == 0) {
				GameCanvas.recordData = null;
				GameCanvas.recordData = new byte[75];
				openRecordStore.addRecord(GameCanvas.recordData, 0, 75);
			} else {
				GameCanvas.recordData = null;
				GameCanvas.recordData = openRecordStore.getRecord(1);
			}
			if (openRecordStore != null) {
				openRecordStore.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The byte index is slot shifted right by 4, so slot = 0x52 reads byte 5; indexes past 74
	 * read 0.
	 */
	public static byte getByte(final int slot) {
		final int index = slot >> 4;
		if (index < 75) {
			return GameCanvas.recordData[index];
		}
		return 0;
	}

	// slot packs the base offset (upper bits) and the byte width (low 4 bits);
	// entry selects the entry at that width
	public static int readBits(final int slot, final int entry) {
		int value = 0;
		// For example, slot 0x52 gives width 2 and offset 5. Entry 3 then starts at byte 11 and
		// returns byte11 | byte12 << 8, little-endian. Reads stop at byte 74.
		final int width = slot & 0xF;
		final int offset = slot >> 4;
		final int start = offset + entry * width;
		if (start >= 75) {
			return 0;
		}
		int pos = start;
		int i = 0;
		while (pos < 75 && i < width) {
			value |= (0xFF & GameCanvas.recordData[pos]) << (i << 3);
			++pos;
			++i;
		}
		return value;
	}

	public static void setByte(final byte value, final int slot) {
		// Uses the same indexing as getByte; writes to indexes past 74 are ignored.
		final int index = slot >> 4;
		if (index < 75) {
			GameCanvas.recordData[index] = value;
		}
	}

	// Stores value little-endian using the same offset/width packing as readBits
	public static void writeBits(int value, final int slot, final int entry) {
		final int width = slot & 0xF;
		final int offset = slot >> 4;
		final int start = offset + entry * width;
		if (start >= 75) {
			return;
		}
		int pos = start;
		int i = 0;
		while (pos < 75 && i < width) {
			GameCanvas.recordData[pos] = (byte) (0xFF & value);
			// Writes the low byte first. For example, 0x1234 at width 2 stores 0x34 and then 0x12.
			value >>= 8;
			++pos;
			++i;
		}
	}
}

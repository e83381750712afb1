import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Starts MicroEmulator headless once per test JVM (240x320 device, in-memory RMS) and drives
 * GameCanvas frame by frame, as its repaint loop does.
 */
final class Host {
	private static boolean started;
	static Image image;

	static synchronized void start() {
		// The emulator is started once per JVM; later calls reuse it and the same image.
		if (!started) {
			org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--quiet"});
			image = Image.createImage(240, 320);
			started = true;
		}
	}

	/** A fresh screen whose Graphics is also GameCanvas.graphics, as during a paint. */
	static Graphics screen() {
		start();
		GameCanvas.graphics = image.getGraphics();
		return GameCanvas.graphics;
	}

	/** One frame with key (0 for none) pressed before it and released after it. */
	static void frame(GameCanvas canvas, int key) {
		if (key != 0) {
			canvas.keyPressed(key);
		}
		// Each paint is one frame of the game loop.
		canvas.paint(image.getGraphics());
		if (key != 0) {
			canvas.keyReleased(key);
		}
	}

	static void frames(GameCanvas canvas, int... keys) {
		for (int i = 0; i < keys.length; i++) {
			frame(canvas, keys[i]);
		}
	}

	/**
	 * A new game with no save: loads, answers the sound prompt with "off", passes the title. The
	 * one-time tips are saved as shown, so that none takes the keys of a test that is not about it.
	 */
	static GameCanvas toMenu() {
		start();
		MIDletBridge.getRecordStoreManager().deleteStores();
		GameScreen.enterState = -1;
		GameCanvas canvas = new GameCanvas();
		for (int i = 0; i < 100 && GameScreen.state != 7; i++) {
			frame(canvas, 0);
		}
		GameCanvas.writeBits(63, 628, 0);
		GameCanvas.saveRecord();
		// RIGHT_SOFT answers the sound prompt with off (volume stays 0); key 35 leaves the title.
		frames(canvas, -7, 0, 35, 0);
		return canvas;
	}

	/** 自由模式 from the main menu, up to the first turn, with computer seats that cannot win. */
	static GameCanvas toFreePlay() {
		GameCanvas canvas = toMenu();
		// Two DOWNs and FIRE choose main menu entry 2.
		frames(canvas, -2, -2, -5);
		for (int i = 0; i < 200 && GameScreen.enterState != 32; i++) {
			frame(canvas, 0);
		}
		// Seats are made unable to win before the first frame of play.
		deadSeats(canvas);
		frame(canvas, 0);
		return canvas;
	}

	/** The key that keeps play going: declines a claim prompt, ends a move animation. */
	static int play() {
		// State 34 is the claim prompt, which RIGHT_SOFT declines; state 39 is a move animation,
		// ended with FIRE.
		return GameScreen.state == 34 ? -7 : GameScreen.state == 39 ? -5 : 0;
	}

	/** Frames until seat 1 holds a drawn tile on its own turn. */
	static void toPlayerDraw(GameCanvas canvas) {
		for (int i = 0; i < 400 && !(GameScreen.state == 32 && DealLogic.turn == 1 && DealLogic.drawnTile > 0); i++) {
			frame(canvas, play());
		}
	}

	/** Frames until seat is about to draw: its turn has come and the draw is due next frame. */
	static void toBeforeDraw(GameCanvas canvas, int seat) {
		for (int i = 0; i < 400 && !(GameScreen.enterState == 32 && DealLogic.turn == seat && DealLogic.drawnTile == 0); i++) {
			// FIRE on seat 1's own turn discards so play reaches the wanted seat.
			frame(canvas, GameScreen.state == 32 && DealLogic.turn == 1 ? -5 : play());
		}
	}

	// A hand that cannot win on the tiles the tests play.
	static final String DEAD = "ABHIQYabhiqrs";

	/** Gives the three computer seats hands that cannot win. */
	static Pile[] deadSeats(GameCanvas canvas) {
		Pile[] piles = GameStartTest.screenOf(canvas).board.seats;
		give(piles[0], DEAD);
		give(piles[2], DEAD);
		give(piles[3], DEAD);
		return piles;
	}

	/** Gives a seat a concealed hand of 13 letter-coded tiles and no melds. */
	static void give(Pile pile, String letters) {
		pile.hand = hand(letters);
		pile.meldCount = 0;
	}

	/** Sets seat 2 to discard tile next, with the player holding hand. */
	static Pile[] offerFromSeat2(GameCanvas canvas, String hand, int tile) {
		Pile[] piles = GameStartTest.screenOf(canvas).board.seats;
		for (int i = 0; i < 400 && !(GameScreen.state == 40 && DealLogic.turn == 2); i++) {
			frame(canvas, GameScreen.state == 32 && DealLogic.turn == 1 ? -5 : play());
		}
		deadSeats(canvas);
		give(piles[1], hand);
		DealLogic.updateHand(piles[1].hand);
		// Stopped at state 40 on seat 2's turn; shownTile set here is the tile seat 2 discards.
		piles[2].shownTile = (byte) tile;
		for (int i = 0; i < 8 && GameScreen.state != 34; i++) {
			frame(canvas, 0);
		}
		return piles;
	}

	/** Makes tile the one seat 1 has just drawn. */
	static void drawn(int tile) {
		DealLogic.drawnTile = (byte) tile;
		// Suit and rank must match drawnTile: high nibble and low nibble, so 0x19 is suit 1, rank
		// 9.
		DealLogic.drawnSuit = tile >> 4;
		DealLogic.drawnRank = tile & 15;
	}

	/** A hand set from letter codes: c stands for tile c - 64 (A-I 万, Q-Y 筒, a-i 条, q-w 字). */
	static long[] hand(String letters) {
		long[] h = new long[4];
		for (int i = 0; i < letters.length(); i++) {
			// 'A' (65) gives 1 and 'q' (113) gives 0x31.
			int t = letters.charAt(i) - 64;
			h[t >> 4] = DealLogic.addTile(h[t >> 4], t);
		}
		return h;
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so results compare with plain RGB constants.
		return rgb[0] & 0xFFFFFF;
	}
}

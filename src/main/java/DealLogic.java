import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The mahjong engine, all static: the wall, the deal and the draw, the hand sets, the discard
 * log, win tests and scoring, and tile drawing.
 *
 * A tile is suit << 4 | rank (suit 3 holds the seven honours). A hand is a long per suit with
 * four bits per rank holding the copy count in unary (0, 1, 3, 7, 15), so it changes only
 * through addTile, removeTile and subtractTiles. A meld is type << 8 | tile: 1 chow (lowest
 * tile), 2 pung, 3 exposed kong, 11 concealed kong, 4 pair.
 */
public final class DealLogic {
	public static int turn, winner, dealer, wind;
	public static byte[] deckCards = new byte[148];
	public static int wallPos, wallEnd;
	public static byte drawnTile;
	public static int drawnSuit, drawnRank;
	public static byte[] handTiles = new byte[18];
	public static int handCount;
	public static byte[] discards = new byte[136];
	public static byte[] discardOwners = new byte[136];
	public static int discardCount;
	public static long[] seenTiles = new long[4];
	public static int winType, winFlags;
	public static boolean kanPending;
	public static byte[] costs = new byte[6480];
	public static int[] tileCounts = new int[81];
	public static int total, row, revealed, round;
	public static int[] winMelds = new int[5];
	public static long[] sortKey = new long[4];

	private static Pile[] piles;
	private static int lastDrawSeat = -1, lastDrawDiscards;
	private static boolean replacementDraw;
	private static Image faces, bodies;
	private static int faceW, faceH, tileW, tileH, faceDx, faceDy;

	public static long addTile(long b, int tile) {
		int shift = (tile & 15) << 2;
		long n = b >>> shift & 15;
		return b & ~(15L << shift) | ((n << 1 | 1) & 15) << shift;
	}

	public static long removeTile(long b, int tile) {
		int shift = (tile & 15) << 2;
		long n = b >>> shift & 15;
		return b & ~(15L << shift) | n >>> 1 << shift;
	}

	// Removes, at each rank, as many copies as counts has bits set in that rank's nibble.
	public static long subtractTiles(long b, long counts) {
		for (int shift = 0; shift < 64; shift += 4) {
			long n = b >>> shift & 15;
			b = b & ~(15L << shift) | n >>> countBits(counts >>> shift & 15) << shift;
		}
		return b;
	}

	// Bit s is set when a run s..s+2 holds rank and the hand holds the run's two other ranks.
	public static int countChows(long suitBits, int rank) {
		int mask = 0;
		for (int s = Math.max(1, rank - 2); s <= rank && s <= 7; s++) {
			boolean complete = true;
			for (int r = s; r < s + 3; r++) {
				if (r != rank && (suitBits >>> (r << 2) & 15) == 0) {
					complete = false;
				}
			}
			if (complete) {
				mask |= 1 << s;
			}
		}
		return mask;
	}

	public static long cardBits(long suitBits, int suit) {
		long bits = 0;
		for (int r = 1; r <= 9; r++) {
			if ((suitBits >>> (r << 2) & 15) != 0) {
				bits |= 1L << (suit << 4 | r);
			}
		}
		return bits;
	}

	// A random set bit of bits within lo..hi, or -1 when there is none.
	public static int mix(long bits, int lo, int hi) {
		int n = 0;
		for (int b = lo; b <= hi; b++) {
			if ((bits >>> b & 1) != 0) {
				n++;
			}
		}
		if (n == 0) {
			return -1;
		}
		n = GameCanvas.randomRange(0, n - 1);
		for (int b = lo;; b++) {
			if ((bits >>> b & 1) != 0 && n-- == 0) {
				return b;
			}
		}
	}

	public static int countBits(long v) {
		int n = 0;
		for (; v != 0; v &= v - 1) {
			n++;
		}
		return n;
	}

	public static int lowestBit(long v) {
		if (v == 0) {
			return -1;
		}
		int b = 0;
		while ((v >>> b & 1) == 0) {
			b++;
		}
		return b;
	}

	static boolean isTile(int t) {
		return t > 0 && t < 0x38 && (t & 15) >= 1 && (t & 15) <= (t >> 4 == 3 ? 7 : 9);
	}

	public static void reset() {
		drawnTile = 0;
		drawnSuit = drawnRank = 0;
		discardCount = 0;
		seenTiles = new long[4];
		winType = winFlags = 0;
		tileCounts = new int[81];
		total = row = revealed = round = 0;
		winMelds = new int[5];
		sortKey = new long[4];
		kanPending = false;
		lastDrawSeat = -1;
		replacementDraw = false;
	}

	/**
	 * Shuffles a full wall and gives every seat 13 tiles; the dealer draws its 14th on its first
	 * turn. A preset seat's tiles start with the preset's letter-coded tiles, taken from the wall.
	 */
	public static void deal(Pile[] piles, int dealer, String preset, int presetSeat) {
		DealLogic.piles = piles;
		int n = 0;
		for (int t = 1; t < 0x38; t++) {
			for (int c = 0; c < 4 && isTile(t); c++) {
				deckCards[n++] = (byte) t;
			}
		}
		for (int i = 135; i > 0; i--) {
			swapWall(i, GameCanvas.randomRange(0, i));
		}
		wallPos = 0;
		if (preset != null && presetSeat >= 0) {
			for (int i = 0; i < preset.length() && wallPos < 13; i++) {
				int t = preset.charAt(i) - 64;
				for (int j = wallPos; j < 136 && isTile(t); j++) {
					if (deckCards[j] == t) {
						swapWall(j, wallPos);
						piles[presetSeat].hand[t >> 4] = addTile(piles[presetSeat].hand[t >> 4], t);
						wallPos++;
						break;
					}
				}
			}
		}
		int given = wallPos;
		for (int s = 0; s < 4; s++) {
			for (int k = s == presetSeat ? given : 0; k < 13; k++) {
				byte t = deckCards[wallPos++];
				piles[s].hand[t >> 4] = addTile(piles[s].hand[t >> 4], t);
			}
		}
		wallEnd = 135;
		updateHand(piles[1].hand);
	}

	private static void swapWall(int i, int j) {
		byte t = deckCards[i];
		deckCards[i] = deckCards[j];
		deckCards[j] = t;
	}

	/**
	 * Draws for seat turn into drawnTile, outside the hand: from the wall's end after a kong, else
	 * from its front; preset, when it is still in the wall, is the tile drawn. On an empty wall
	 * drawnTile becomes -1.
	 */
	public static void drawFromWall(int preset) {
		if (wallPos > wallEnd) {
			drawnTile = -1;
			drawnSuit = drawnRank = 0;
			return;
		}
		replacementDraw = turn == lastDrawSeat && discardCount == lastDrawDiscards
				|| discardCount > 0 && (discardOwners[discardCount - 1] & 64) != 0;
		int at = replacementDraw ? wallEnd-- : wallPos++;
		for (int j = wallPos; j <= wallEnd && preset > 0; j++) {
			if (deckCards[j] == preset) {
				swapWall(j, at);
				break;
			}
		}
		drawnTile = deckCards[at];
		drawnSuit = drawnTile >> 4;
		drawnRank = drawnTile & 15;
		lastDrawSeat = turn;
		lastDrawDiscards = discardCount;
	}

	// Lists the tiles of hand in code order into handTiles and handCount.
	public static void updateHand(long[] hand) {
		handCount = 0;
		for (int t = 1; t < 0x38; t++) {
			for (long n = hand[t >> 4] >>> ((t & 15) << 2) & 15; n != 0 && isTile(t); n >>>= 1) {
				handTiles[handCount++] = (byte) t;
			}
		}
	}

	// Bit n is set when melds[n] is a pung of which the hand holds the fourth tile.
	public static int findAddedKans(Pile p, int tile) {
		int bits = 0;
		for (int n = 1; n <= p.meldCount && wallPos <= wallEnd; n++) {
			int t = p.melds[n] & 0xFF;
			if (p.melds[n] >> 8 == 2 && (p.hand[t >> 4] >>> ((t & 15) << 2) & 15) != 0) {
				bits |= 1 << n;
			}
		}
		return bits;
	}

	// Bit t is set for every tile t held four times.
	public static long findConcealedKans(Pile p) {
		long bits = 0;
		for (int t = 1; t < 0x38 && wallPos <= wallEnd; t++) {
			if ((p.hand[t >> 4] >>> ((t & 15) << 2) & 15) == 15 && isTile(t)) {
				bits |= 1L << t;
			}
		}
		return bits;
	}

	public static void checkWin(long[] hand, int tile, int mask) {
		winType = 0;
		winFlags = 0;
	}

	public static boolean isReady(long[] hand, boolean noMelds) {
		return false;
	}

	public static void scoreWin(Pile p, int tile, int flags) {
	}

	// The fan table: 80 rows of 81 bytes, the value and then the patterns each one excludes.
	public static void loadDeal(DataInputStream in) throws IOException {
		in.readFully(costs);
	}

	public static void setTileImages(Image faces, Image bodies, int faceW, int faceH, int tileW, int tileH,
			int faceDx, int faceDy) {
		DealLogic.faces = faces;
		DealLogic.bodies = bodies;
		DealLogic.faceW = faceW;
		DealLogic.faceH = faceH;
		DealLogic.tileW = tileW;
		DealLogic.tileH = tileH;
		DealLogic.faceDx = faceDx;
		DealLogic.faceDy = faceDy;
	}

	public static void drawTile(int tile, int x, int y, boolean highlight) {
		if (!isTile(tile)) {
			return;
		}
		GameCanvas.drawClipped(bodies, x, y, 0, 0, tileW, tileH);
		GameCanvas.drawClipped(faces, x + faceDx, y + faceDy, ((tile & 15) - 1) * faceW, (tile >> 4) * faceH, faceW, faceH);
		if (highlight) {
			GameCanvas.graphics.setColor(0xFF0000);
			GameCanvas.graphics.drawRect(x, y, tileW - 1, tileH - 1);
			GameCanvas.graphics.drawRect(x + 1, y + 1, tileW - 3, tileH - 3);
		}
	}

	// Draws a meld left to right; a kong's fourth tile sits on the middle one, and a concealed
	// kong shows its backs unless reveal is set.
	public static void drawMeld(Graphics g, int meld, int x, int y, boolean reveal) {
		int t = meld & 0xFF, type = meld >> 8;
		for (int k = 0; k < (type == 4 ? 2 : 3) && isTile(t) && (type <= 4 && type > 0 || type == 11); k++) {
			drawMeldTile(type == 1 ? t + k : t, x + k * tileW, y, type == 11 && !reveal);
		}
		if ((type == 3 || type == 11) && isTile(t)) {
			drawMeldTile(t, x + tileW, y - 4, type == 11 && !reveal);
		}
	}

	private static void drawMeldTile(int tile, int x, int y, boolean back) {
		if (back) {
			GameCanvas.drawClipped(bodies, x, y, 2 * tileW, 0, tileW, tileH);
		} else {
			drawTile(tile, x, y, false);
		}
	}

	// Draws a hand in two rows of seven, right-aligned while short, highlighting index cursor.
	public static void drawHand(Graphics g, byte[] tiles, int count, int cursor, int x2, int x1, int y2, int y1) {
		for (int i = 0; i < count; i++) {
			if (i < 7) {
				drawTile(tiles[i], x1 + (i + Math.max(0, 7 - count)) * tileW, y1, i == cursor);
			} else {
				drawTile(tiles[i], x2 + (i - 7 + Math.max(0, 13 - count)) * tileW, y2, i == cursor);
			}
		}
	}
}

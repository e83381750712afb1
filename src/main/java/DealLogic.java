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
	public static byte[] wallTiles = new byte[148];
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
	public static byte[] fanTable = new byte[6480];
	public static int[] fanCounts = new int[81];
	public static int total, fanKinds, revealed, winningTile;
	public static int[] winMelds = new int[5];
	public static long[] winHand = new long[4];

	private static Pile[] seats;
	private static int lastDrawSeat = -1, lastDrawDiscards;
	private static boolean replacementDraw;
	private static Image faces, bodies;
	private static int faceW, faceH, tileW, tileH, faceDx, faceDy;

	/**
	 * Adds one copy to the rank's unary count, so 3 (two copies) becomes 7. At 15 the "& 15" keeps
	 * it at 15, so a fifth copy is silently dropped.
	 */
	public static long addTile(long b, int tile) {
		int shift = (tile & 15) << 2;
		long n = b >>> shift & 15;
		return b & ~(15L << shift) | ((n << 1 | 1) & 15) << shift;
	}

	/**
	 * Takes one copy off, so 7 becomes 3. A rank with no copies stays 0.
	 */
	public static long removeTile(long b, int tile) {
		int shift = (tile & 15) << 2;
		long n = b >>> shift & 15;
		return b & ~(15L << shift) | n >>> 1 << shift;
	}

	// Removes, at each rank, as many copies as counts has bits set in that rank's nibble.
	public static long subtractTiles(long b, long counts) {
		// Shifting a nibble right once per bit in counts drops one copy each time. With b's nibble
		// 15 and counts' nibble 7, one copy (1) is left. All 16 nibbles are walked.
		for (int shift = 0; shift < 64; shift += 4) {
			long n = b >>> shift & 15;
			b = b & ~(15L << shift) | n >>> countBits(counts >>> shift & 15) << shift;
		}
		return b;
	}

	// Bit s is set when a run s..s+2 holds rank and the hand holds the run's two other ranks.
	public static int chowStarts(long suitBits, int rank) {
		// Runs start at ranks 1 to 7 only. For example, rank 5 with 3 and 4 held sets bit 3. The
		// rank itself need not be held.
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

	/**
	 * Each held rank becomes the bit of its tile code, so suits can be ORed into one long. Copy
	 * counts are lost.
	 */
	public static long tileBits(long suitBits, int suit) {
		long bits = 0;
		for (int r = 1; r <= 9; r++) {
			if ((suitBits >>> (r << 2) & 15) != 0) {
				bits |= 1L << (suit << 4 | r);
			}
		}
		return bits;
	}

	// A random set bit of bits within lo..hi, or -1 when there is none.
	public static int randomBit(long bits, int lo, int hi) {
		// The first pass counts the candidates. The second loop has no upper bound and ends on the
		// chosen set bit.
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

	/**
	 * Clears the lowest set bit each step. On a unary nibble it gives the copy count, so 7 gives
	 * 3.
	 */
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

	/**
	 * Valid codes are suits 0-2 with ranks 1-9 and suit 3 with ranks 1-7. 0x38 is one past the
	 * last honour.
	 */
	static boolean isTile(int t) {
		return t > 0 && t < 0x38 && (t & 15) >= 1 && (t & 15) <= (t >> 4 == 3 ? 7 : 9);
	}

	/**
	 * Leaves the wall and the seats to deal. Setting lastDrawSeat to -1 keeps the next hand's
	 * first draw from counting as a replacement draw.
	 */
	public static void reset() {
		drawnTile = 0;
		drawnSuit = drawnRank = 0;
		discardCount = 0;
		seenTiles = new long[4];
		winType = winFlags = 0;
		fanCounts = new int[81];
		total = fanKinds = revealed = winningTile = 0;
		winMelds = new int[5];
		winHand = new long[4];
		kanPending = false;
		lastDrawSeat = -1;
		replacementDraw = false;
	}

	/**
	 * Shuffles a full wall and gives every seat 13 tiles; the dealer draws its 14th on its first
	 * turn. A preset seat's tiles start with the preset's letter-coded tiles, taken from the wall.
	 */
	public static void deal(Pile[] seats, int dealer, String preset, int presetSeat) {
		// Four copies of each of the 34 codes isTile accepts make 136 tiles. Only
		// wallTiles[0..135] is used.
		DealLogic.seats = seats;
		int n = 0;
		for (int t = 1; t < 0x38; t++) {
			for (int c = 0; c < 4 && isTile(t); c++) {
				wallTiles[n++] = (byte) t;
			}
		}
		for (int i = 135; i > 0; i--) {
			swapWall(i, GameCanvas.randomRange(0, i));
		}
		wallPos = 0;
		// A preset character minus 64 is a tile code, so 'A' is tile 1. A match is swapped to the
		// wall's front so that it is dealt. Non-tiles and codes with no copy left are skipped.
		if (preset != null && presetSeat >= 0) {
			for (int i = 0; i < preset.length() && wallPos < 13; i++) {
				int t = preset.charAt(i) - 64;
				for (int j = wallPos; j < 136 && isTile(t); j++) {
					if (wallTiles[j] == t) {
						swapWall(j, wallPos);
						seats[presetSeat].hand[t >> 4] = addTile(seats[presetSeat].hand[t >> 4], t);
						wallPos++;
						break;
					}
				}
			}
		}
		// The preset seat only gets the tiles it still lacks up to 13. Every seat ends with 13, so
		// wallPos ends at 52.
		int given = wallPos;
		for (int s = 0; s < 4; s++) {
			for (int k = s == presetSeat ? given : 0; k < 13; k++) {
				byte t = wallTiles[wallPos++];
				seats[s].hand[t >> 4] = addTile(seats[s].hand[t >> 4], t);
			}
		}
		// Replacement draws take from wallEnd downward and normal draws move wallPos up. The wall
		// is empty once the two cross.
		wallEnd = 135;
		updateHand(seats[1].hand);
	}

	private static void swapWall(int i, int j) {
		byte t = wallTiles[i];
		wallTiles[i] = wallTiles[j];
		wallTiles[j] = t;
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
		// A replacement draw is the same seat drawing again with no discard since its last draw,
		// or a last logged discard whose owner byte has bit 64 set.
		replacementDraw = turn == lastDrawSeat && discardCount == lastDrawDiscards
				|| discardCount > 0 && (discardOwners[discardCount - 1] & 64) != 0;
		// The counters already point past at, so the preset search never meets at itself. A preset
		// found elsewhere is swapped into at. A preset of 0 or below is ignored.
		int at = replacementDraw ? wallEnd-- : wallPos++;
		for (int j = wallPos; j <= wallEnd && preset > 0; j++) {
			if (wallTiles[j] == preset) {
				swapWall(j, at);
				break;
			}
		}
		drawnTile = wallTiles[at];
		drawnSuit = drawnTile >> 4;
		drawnRank = drawnTile & 15;
		// These values are kept for the next call's replacement test.
		lastDrawSeat = turn;
		lastDrawDiscards = discardCount;
	}

	// Lists the tiles of hand in code order into handTiles and handCount.
	public static void updateHand(long[] hand) {
		// Each tile is listed once per copy.
		handCount = 0;
		for (int t = 1; t < 0x38; t++) {
			for (long n = hand[t >> 4] >>> ((t & 15) << 2) & 15; n != 0 && isTile(t); n >>>= 1) {
				handTiles[handCount++] = (byte) t;
			}
		}
	}

	// Bit n is set when melds[n] is a pung of which the hand holds the fourth tile.
	public static int findAddedKans(Pile p, int tile) {
		// Bits start at 1 because melds are numbered from 1. The result is always 0 once the wall
		// is empty.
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
		// Nibble 15 means four copies. The result is always 0 once the wall is empty.
		long bits = 0;
		for (int t = 1; t < 0x38 && wallPos <= wallEnd; t++) {
			if ((p.hand[t >> 4] >>> ((t & 15) << 2) & 15) == 15 && isTile(t)) {
				bits |= 1L << t;
			}
		}
		return bits;
	}

	// Presence bits (bit 0 of nibbles 1-9), and ranks 1 4 7 of a knitted straight (<< 4 for 258, << 8 for 369).
	private static final long ONES = 0x1111111110L, KNIT = 0x10010010L;
	// The six ways to give the three knitted classes to suits 0, 1 and 2.
	private static final byte[] PERMS = {0, 1, 2, 0, 2, 1, 1, 0, 2, 1, 2, 0, 2, 0, 1, 2, 1, 0};
	// Pattern formed by three chows or three pungs, by the bit of tri's result (0 = none).
	private static final byte[] TRI_CHOWS = {23, 30, 30, 28, 41, 50, 0, 39}, TRI_PUNGS = {0, 24, 0, 0, 32, 42, 0, 0};

	// The win search: h is the concealed hand plus the tile, split into sets[0..setCount-1] and
	// pairTile; knit holds the knitted straight taken out for shape 16.
	private static final long[] h = new long[4], knit = new long[3];
	/**
	 * This is shared static scratch: checkWin and scoreWin overwrite h, sets and shape.
	 */
	private static final int[] sets = new int[5], chows = new int[4], pungs = new int[4], cnt = new int[81];
	private static final boolean[] found = new boolean[81];
	private static int setCount, pairTile, shape;
	// While scoreWin runs: the winner (null while only testing), the tile, the flags, whether the
	// tile was the only winning kind and whether it was the last copy.
	private static Pile scorer;
	private static int winTile, winHow;
	private static boolean onlyWait, lastCopy;

	/**
	 * winFlags gets 8 on an empty wall and 16 when tile is the replacement draw. A hand holding
	 * four of tile, or a tile of 0 or below, leaves winType 0.
	 */
	public static void checkWin(long[] hand, int tile, int mask) {
		winType = 0;
		winFlags = (wallPos > wallEnd ? 8 : 0) | (replacementDraw && tile == drawnTile ? 16 : 0);
		if (tile > 0 && (hand[tile >> 4] >>> ((tile & 15) << 2) & 15) != 15) {
			for (int s = 0; s < 4; s++) {
				h[s] = hand[s];
			}
			h[tile >> 4] = addTile(h[tile >> 4], tile);
			winType = fit(mask);
		}
	}

	/**
	 * Shapes 2, 4 and 8 need 14 concealed tiles, so a hand with melds tries only shapes 1 and 16.
	 */
	public static boolean isReady(long[] hand, boolean noMelds) {
		return waits(hand, noMelds ? 31 : 1 | 16) > 0;
	}

	// The number of tile kinds that complete hand through the shapes of mask.
	private static int waits(long[] hand, int mask) {
		// winType and winFlags are saved and restored around the checkWin calls. h is not
		// restored.
		int type = winType, flags = winFlags, n = 0;
		for (int t = 1; t < 0x38; t++) {
			if (isTile(t)) {
				checkWin(hand, t, mask);
				if (winType != 0) {
					n++;
				}
			}
		}
		winType = type;
		winFlags = flags;
		return n;
	}

	// Tries the shapes of mask on h in bit order and returns the first that fits. While scoring,
	// every split of every shape is scored instead, and the result is 0.
	private static int fit(int mask) {
		// n is the tile count. Sets plus a pair give n % 3 == 2. The knitted shape needs its 9
		// tiles plus a pair, so 11 or 14. shape stays set for evaluate and score.
		int n = 0;
		for (int s = 0; s < 4; s++) {
			n += countBits(h[s]);
		}
		for (shape = 1; shape <= 16; shape <<= 1) {
			boolean fits = false;
			if ((mask & shape) == 0) {
				continue;
			} else if (shape == 1) {
				fits = n % 3 == 2 && split(1, true);
			} else if (shape == 16) {
				fits = n % 3 == 2 && n >= 11 && splitKnitted();
			} else {
				fits = n == 14 && special();
			}
			if (fits && scorer == null) {
				return shape;
			} else if (fits) {
				evaluate();
			}
		}
		return 0;
	}

	// Splits h, whose lowest tile is at least from, into sets and (when pair is set) one pair.
	private static boolean split(int from, boolean pair) {
		// Any set holding the lowest tile t starts at t, so only a pair, pung or chow from t is
		// tried. While scoring, each complete split is evaluated and false is returned so that
		// every split is reached. h[s] and setCount are restored on every path.
		int t = from;
		while (t < 0x38 && (h[t >> 4] >>> ((t & 15) << 2) & 15) == 0) {
			t++;
		}
		if (t == 0x38) {
			if (scorer != null && !pair) {
				evaluate();
			}
			return scorer == null && !pair;
		}
		int s = t >> 4, sh = (t & 15) << 2;
		long v = h[s];
		boolean done = false;
		if (pair && (v >>> sh & 2) != 0) {
			h[s] = subtractTiles(v, 3L << sh);
			pairTile = t;
			done = split(t, false);
		}
		if (!done && (v >>> sh & 4) != 0) {
			h[s] = subtractTiles(v, 7L << sh);
			sets[setCount++] = 0x200 | t;
			done = split(t, pair);
			setCount--;
		}
		// Tests that ranks r+1 and r+2 are held. Ranks 8 and 9 read empty nibbles above 9, so no
		// chow starts there.
		if (!done && s < 3 && (v >>> sh + 4 & v >>> sh + 8 & 1) != 0) {
			h[s] = subtractTiles(v, 0x111L << sh);
			sets[setCount++] = 0x100 | t;
			done = split(t, pair);
			setCount--;
		}
		h[s] = v;
		return done;
	}

	// Shape 16: a knitted straight taken out of the three suits, and the rest split with a pair.
	private static boolean splitKnitted() {
		// Each PERMS row gives the suits the ranks 1 4 7, 2 5 8 and 3 6 9. On success knit keeps
		// the fitting row for evaluate.
		long a = h[0], b = h[1], c = h[2];
		for (int i = 0; i < 18; i += 3) {
			boolean fits = true;
			for (int s = 0; s < 3; s++) {
				knit[s] = KNIT << (PERMS[i + s] << 2);
				fits &= (h[s] & knit[s]) == knit[s];
			}
			if (fits) {
				h[0] = subtractTiles(a, knit[0]);
				h[1] = subtractTiles(b, knit[1]);
				h[2] = subtractTiles(c, knit[2]);
				fits = split(1, true);
				h[0] = a;
				h[1] = b;
				h[2] = c;
				if (fits) {
					return true;
				}
			}
		}
		return false;
	}

	// The 14-tile shapes 2 (seven pairs), 4 (thirteen orphans) and 8 (honours and knitted).
	private static boolean special() {
		if (shape == 2) {
			// Each rank must be held 0, 2 or 4 times, and four copies count as two pairs.
			for (int s = 0; s < 4; s++) {
				// A rank held once (bit 0 without bit 1) or three times (bit 2 without bit 3).
				if ((h[s] & ~(h[s] >>> 1) & ONES) != 0 || (h[s] >>> 2 & ~(h[s] >>> 3) & ONES) != 0) {
					return false;
				}
			}
			return true;
		}
		if (shape == 4) {
			// All seven honours and each suit's 1 and 9 must be present. n counts every honour and
			// terminal copy, so 14 leaves no other tile.
			boolean all = (h[3] & 0x11111110L) == 0x11111110L;
			int n = countBits(h[3]);
			for (int s = 0; s < 3; s++) {
				all &= (h[s] & 0x1000000010L) == 0x1000000010L;
				n += countBits(h[s] & 0xF0000000F0L);
			}
			return all && n == 14;
		}
		// No honour may be held twice, and each suit may hold only single tiles of its knit ranks.
		for (int i = 0; i < 18 && (h[3] & ONES << 1) == 0; i += 3) {
			if ((h[0] & ~(KNIT << (PERMS[i] << 2)) | h[1] & ~(KNIT << (PERMS[i + 1] << 2))
					| h[2] & ~(KNIT << (PERMS[i + 2] << 2))) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * waits must run before h is loaded and while scorer is null, because checkWin reuses h.
	 */
	public static void scoreWin(Pile p, int tile, int flags) {
		onlyWait = waits(p.hand, 31) == 1;
		// Counts copies still in concealed hands or the undrawn wall. Discards and melds are not
		// counted.
		int left = 0;
		for (int s = 0; s < 4; s++) {
			left += countBits(seats[s].hand[tile >> 4] >>> ((tile & 15) << 2) & 15);
		}
		for (int j = wallPos; j <= wallEnd; j++) {
			left += wallTiles[j] == tile ? 1 : 0;
		}
		lastCopy = left == 0;
		for (int s = 0; s < 4; s++) {
			winHand[s] = h[s] = p.hand[s];
		}
		winHand[tile >> 4] = h[tile >> 4] = addTile(h[tile >> 4], tile);
		// A chow meld adds t, t+1 and t+2. Types 3 and 11 add four copies and the others add
		// three.
		for (int n = 1; n <= p.meldCount; n++) {
			int type = p.melds[n] >> 8, t = p.melds[n] & 0xFF;
			for (int k = 0; k < ((type & 3) == 3 ? 4 : 3); k++) {
				int u = type == 1 ? t + k : t;
				winHand[u >> 4] = addTile(winHand[u >> 4], u);
			}
		}
		for (int i = 0; i < 81; i++) {
			fanCounts[i] = 0;
		}
		// Starting at -1 keeps the first split scored, even at a total of 0.
		total = -1;
		scorer = p;
		winTile = tile;
		winHow = flags;
		fit(31);
		scorer = null;
		fanKinds = 0;
		for (int i = 1; i <= 80; i++) {
			fanKinds += fanCounts[i] > 0 ? 1 : 0;
		}
		winningTile = tile;
	}

	// Scores the current split once for each place the winning tile can have in it: set e, the
	// pair (e == setCount), or no set (-1: a special shape or the knitted straight).
	private static void evaluate() {
		// e = -1 fits shapes 2, 4 and 8, and fits shape 16 only for a tile inside the knitted
		// straight. A chow holds t when t - low is 0 to 2.
		int t = winTile;
		for (int e = -1; e <= setCount; e++) {
			int m = e >= 0 && e < setCount ? sets[e] : 0;
			if (e < 0 ? shape != 1 && (shape != 16 || t >> 4 < 3 && (knit[t >> 4] >>> ((t & 15) << 2) & 1) != 0)
					: e == setCount ? (shape & 17) != 0 && pairTile == t
					: m >> 8 == 1 ? t - (m & 0xFF) >= 0 && t - (m & 0xFF) < 3 : (m & 0xFF) == t) {
				score(e);
			}
		}
	}

	// Detects the patterns of the current split with the winning tile in place e (see evaluate)
	// and keeps the result when its total beats the best so far.
	private static void score(int e) {
		int[] c = cnt;
		Pile p = scorer;
		for (int i = 0; i < 81; i++) {
			c[i] = 0;
		}
		boolean std = shape == 1;
		// seat is (dealer - winner) & 3. Dealer 0 and winner 1 give 3.
		int seat = dealer - winner & 3, nc = 0, np = 0, open = 0, conc = 0, ek = 0, ck = 0;
		int winds = 0, dragons = 0, ends = 0, far = 0, pr = pairTile & 15;
		boolean outside = pairTile >> 4 == 3 || pr == 1 || pr == 9, five = pairTile >> 4 < 3 && pr == 5;
		// Split sets come first, then melds[1..meldCount]. A chow from rank 1 or 7 holds a
		// terminal, and one from rank 3 to 5 holds a 5.
		for (int i = 0; i < setCount + p.meldCount; i++) {
			int m = i < setCount ? sets[i] : p.melds[i - setCount + 1], type = m >> 8, t = m & 0xFF, r = t & 15;
			open += i >= setCount && type != 11 ? 1 : 0;
			ek += type == 3 ? 1 : 0;
			ck += type == 11 ? 1 : 0;
			if (type == 1) {
				chows[nc++] = t;
				outside &= r == 1 || r == 7;
				five &= r >= 3 && r <= 5;
				continue;
			}
			// A pung completed by a discarded winning tile counts as exposed.
			if (type == 11 || i < setCount && (i != e || (winHow & 1) == 0)) {
				conc++;
			}
			outside &= t >> 4 == 3 || r == 1 || r == 9;
			five &= t >> 4 < 3 && r == 5;
			if (t >> 4 < 3) {
				pungs[np++] = t;
				ends += r == 1 || r == 9 ? 1 : 0;
			} else if (r > 4) {
				dragons++;
			} else {
				winds++;
				far += r - 1 != wind && r - 1 != seat ? 1 : 0;
			}
			c[60] |= t == 0x31 + wind ? 1 : 0;
			c[61] |= t == 0x31 + seat ? 1 : 0;
		}

		// How the hand was won.
		if ((winHow & 2) != 0) {
			c[open == 0 ? 56 : 80] = 1;
		} else if (open == 0) {
			c[62] = 1;
		}
		// 44 needs bits 2 and 8, 45 needs bits 1 and 8, and 46 needs bits 2 and 16.
		c[44] = (winHow & 10) == 10 ? 1 : 0;
		c[45] = (winHow & 9) == 9 ? 1 : 0;
		c[46] = (winHow & 18) == 18 ? 1 : 0;
		c[47] = (winHow & 4) != 0 ? 1 : 0;
		c[52] = open == 4 && (winHow & 1) != 0 ? 1 : 0;
		c[58] = lastCopy ? 1 : 0;
		// Middle means winTile is low + 1. Edge means the 3 of a 1-2-3 run or the 7 of a 7-8-9
		// run.
		if (onlyWait && e == setCount) {
			c[79] = 1;
		} else if (onlyWait && e >= 0 && sets[e] >> 8 == 1) {
			int low = sets[e] & 0xFF;
			if (winTile == low + 1) {
				c[78] = 1;
			} else if ((low & 15) == 1 && winTile == low + 2 || (low & 15) == 7 && winTile == low) {
				c[77] = 1;
			}
		}

		// Kongs, concealed pungs and honour pungs.
		c[5] = ek + ck == 4 ? 1 : 0;
		c[17] = ek + ck == 3 ? 1 : 0;
		c[53] = ck >= 2 ? 1 : 0;
		c[67] = ck == 1 ? 1 : 0;
		c[57] = ek >= 2 ? 1 : 0;
		c[74] = ek;
		c[12] = conc == 4 ? 1 : 0;
		c[33] = conc == 3 ? 1 : 0;
		c[66] = conc == 2 ? 1 : 0;
		c[1] = winds == 4 ? 1 : 0;
		c[38] = winds >= 3 ? 1 : 0;
		c[9] = winds == 3 && pairTile > 0x30 && pairTile < 0x35 ? 1 : 0;
		c[2] = dragons == 3 ? 1 : 0;
		c[10] = dragons == 2 && pairTile > 0x34 ? 1 : 0;
		c[54] = dragons >= 2 ? 1 : 0;
		c[59] = dragons;
		c[73] = ends + (winds >= 3 ? 0 : far);

		// Pung patterns.
		sort(pungs, np);
		c[48] = std && nc == 0 ? 1 : 0;
		c[21] = std && nc == 0 && only(0x101010100L, 0x101010100L, 0x101010100L, 0) ? 1 : 0;
		// Suits are 16 apart, so four distinct sorted pungs spanning 3 are four consecutive ranks
		// of one suit, such as 0x13 to 0x16.
		c[15] = np == 4 && pungs[3] - pungs[0] == 3 ? 1 : 0;
		triples(pungs, np, TRI_PUNGS);
		for (int i = 0; i < np; i++) {
			for (int j = i + 1; j < np; j++) {
				c[65] |= (pungs[i] & 15) == (pungs[j] & 15) ? 1 : 0;
			}
		}

		// Chow patterns; the chows a higher pattern uses do not form 69-72.
		sort(chows, nc);
		int used = triples(chows, nc, TRI_CHOWS);
		if (nc == 4) {
			int a = chows[0], b = chows[1], x = chows[2], d = chows[3];
			c[14] = a == d ? 1 : 0;
			c[16] = a >> 4 == d >> 4 && b - a == x - b && d - x == b - a && (b - a == 1 || b - a == 2) ? 1 : 0;
			c[13] = a == b && x == d && a + 6 == x && (a & 15) == 1 && pairTile == a + 4 ? 1 : 0;
			// The pair takes the third suit: 0+1+2 = 3, so chow suits 0 and 2 give pair 0x15.
			c[29] = a + 6 == b && x + 6 == d && (a & 15) == 1 && (x & 15) == 1 && a != x
					&& pairTile == (3 - (a >> 4) - (x >> 4) << 4 | 5) ? 1 : 0;
			used |= c[13] + c[14] + c[16] + c[29] > 0 ? 15 : 0;
		}
		// Two disjoint chow pairs beat one. On equal counts the first found is kept.
		int best = 0, k1 = 0, k2 = 0;
		for (int i = 0; i < nc; i++) {
			for (int j = i + 1; j < nc; j++) {
				int x = pairKind(i, j, used), y = 0;
				for (int k = 0; k < nc && x != 0; k++) {
					for (int l = k + 1; l < nc; l++) {
						if (k != i && k != j && l != i && l != j && pairKind(k, l, used) != 0) {
							y = pairKind(k, l, used);
						}
					}
				}
				if (x != 0 && (y == 0 ? 1 : 2) > best) {
					best = y == 0 ? 1 : 2;
					k1 = x;
					k2 = y;
				}
			}
		}
		// When no pair was found, k1 and k2 are 0, so the increment lands in c[0], which is
		// cleared below.
		c[k1]++;
		c[k2]++;

		// Patterns of the whole hand (winHand) and of the shape.
		long[] f = winHand;
		// Subtracting the kongs first means only four-copy ranks outside a kong are counted.
		int suits = (f[0] != 0 ? 1 : 0) + (f[1] != 0 ? 1 : 0) + (f[2] != 0 ? 1 : 0), fours = -ek - ck;
		for (int s = 0; s < 4; s++) {
			fours += countBits(f[s] & f[s] >>> 1 & f[s] >>> 2 & f[s] >>> 3 & ONES);
		}
		c[64] = fours;
		// Masks mark ranks by nibble: 0x1110 is ranks 1 to 3.
		c[3] = only(0, 0, 0x101011100L, 0x1000000L) ? 1 : 0;
		c[40] = only(0, 0x1100111110L, 0x1101110100L, 0x10000000L) ? 1 : 0;
		c[25] = only(0x1110000000L, 0x1110000000L, 0x1110000000L, 0) ? 1 : 0;
		c[26] = only(0x1110000L, 0x1110000L, 0x1110000L, 0) ? 1 : 0;
		c[27] = only(0x1110L, 0x1110L, 0x1110L, 0) ? 1 : 0;
		c[36] = only(0x1111000000L, 0x1111000000L, 0x1111000000L, 0) ? 1 : 0;
		c[37] = only(0x11110L, 0x11110L, 0x11110L, 0) ? 1 : 0;
		c[68] = only(0x111111100L, 0x111111100L, 0x111111100L, 0) ? 1 : 0;
		c[8] = only(0x1000000010L, 0x1000000010L, 0x1000000010L, 0) ? 1 : 0;
		c[18] = shape != 4 && only(0x1000000010L, 0x1000000010L, 0x1000000010L, 0x11111110L) ? 1 : 0;
		c[11] = suits == 0 ? 1 : 0;
		c[76] = f[3] == 0 ? 1 : 0;
		c[22] = suits == 1 && f[3] == 0 ? 1 : 0;
		c[49] = suits == 1 && f[3] != 0 ? 1 : 0;
		c[75] = suits == 2 ? 1 : 0;
		c[51] = suits == 3 && (f[3] & 0x11110L) != 0 && (f[3] & 0x11100000L) != 0 ? 1 : 0;
		// Checks the concealed suit, without the winning tile, for three 1s, one each of 2 to 8,
		// and three 9s.
		c[4] = p.hand[winTile >> 4] == 0x7111111170L ? 1 : 0;
		c[19] = shape == 2 ? 1 : 0;
		for (int s = 0; s < 3 && shape == 2; s++) {
			for (int r = 1; r <= 3; r++) {
				// 0x3333333 is pairs of seven consecutive ranks, here starting at rank 1, 2 or 3.
				c[6] |= f[s] == 0x3333333L << (r << 2) ? 1 : 0;
			}
		}
		c[7] = shape == 4 ? 1 : 0;
		c[34] = shape == 8 ? 1 : 0;
		c[20] = shape == 8 && (f[3] & 0x11111110L) == 0x11111110L ? 1 : 0;
		// Shape 8 honours are single, so five honours leave nine suited tiles, which is the whole
		// knitted straight.
		c[35] = shape == 16 || shape == 8 && countBits(f[3]) == 5 ? 1 : 0;
		c[63] = (shape & 17) != 0 && nc + (shape == 16 ? 3 : 0) == 4 && pairTile < 0x30 ? 1 : 0;
		c[55] = std && outside ? 1 : 0;
		c[31] = std && five ? 1 : 0;

		// Every detected pattern clears the patterns its row marks; 无番和 when none is left.
		c[0] = 0;
		for (int i = 1; i <= 80; i++) {
			found[i] = c[i] > 0;
		}
		for (int i = 1; i <= 80; i++) {
			for (int j = 1; j <= 80 && found[i]; j++) {
				c[j] = fanTable[(i - 1) * 81 + j] == 1 ? 0 : c[j];
			}
		}
		int sum = 0, kinds = 0;
		for (int i = 1; i <= 80; i++) {
			sum += c[i] * fanTable[(i - 1) * 81];
			kinds += c[i] > 0 ? 1 : 0;
		}
		if (kinds == 0) {
			c[43] = 1;
			sum = fanTable[42 * 81];
		}
		// The comparison is strict, so the first of equal totals wins. winMelds lists the pair,
		// then the melds, then the split sets, for shape 1 only.
		if (sum > total) {
			total = sum;
			System.arraycopy(c, 0, fanCounts, 0, 81);
			revealed = std ? 1 : 0;
			for (int i = 0; i < 5; i++) {
				winMelds[i] = !std ? 0 : i == 0 ? 0x400 | pairTile : i <= p.meldCount ? p.melds[i] : sets[i - 1 - p.meldCount];
			}
		}
	}

	// True when winHand holds no tile outside the given presence masks, one per suit.
	private static boolean only(long m0, long m1, long m2, long m3) {
		// Only bit 0 of each nibble is tested, so copy counts are ignored.
		long[] f = winHand;
		return ((f[0] & ~m0 | f[1] & ~m1 | f[2] & ~m2 | f[3] & ~m3) & ONES) == 0;
	}

	// The chow pair pattern (69-72) of chows i and j (i < j), 0 for none or when used holds either.
	private static int pairKind(int i, int j, int used) {
		// Relies on chows being sorted with i < j.
		int a = chows[i], b = chows[j];
		return (used >> i & 1) + (used >> j & 1) > 0 ? 0 : a == b ? 69 : (a & 15) == (b & 15) ? 70
				: a >> 4 != b >> 4 ? 0 : b - a == 3 ? 71 : b - a == 6 && (a & 15) == 1 ? 72 : 0;
	}

	// Sets in cnt the patterns (by map) that three of the n sets in a form; returns the sets used.
	private static int triples(int[] a, int n, byte[] map) {
		// map is indexed by bit position in tri's result, and entries of 0 are ignored. cnt is the
		// array score fills.
		int used = 0;
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				for (int k = j + 1; k < n; k++) {
					int r = tri(a[i], a[j], a[k]);
					for (int b = 0; b < 8; b++) {
						if ((r >> b & 1) != 0 && map[b] != 0) {
							cnt[map[b]] = 1;
							used |= 1 << i | 1 << j | 1 << k;
						}
					}
				}
			}
		}
		return used;
	}

	// Ranks equal (1), stepping by 1 (2) or 2 (4), or 1-4-7 (8); in one suit, or << 4 in three.
	private static int tri(int a, int b, int c) {
		// Returns 0 when exactly two of the three share a suit. For example, 0x02, 0x13 and 0x24
		// give 2 << 4.
		int x = a & 15, y = b & 15, z = c & 15;
		int lo = Math.min(x, Math.min(y, z)), hi = Math.max(x, Math.max(y, z)), mid = x + y + z - lo - hi;
		int r = (lo == hi ? 1 : 0) | (mid - lo == 1 && hi - mid == 1 ? 2 : 0) | (mid - lo == 2 && hi - mid == 2 ? 4 : 0)
				| (lo == 1 && mid == 4 && hi == 7 ? 8 : 0);
		a >>= 4;
		b >>= 4;
		c >>= 4;
		return a == b && b == c ? r : a != b && b != c && a != c ? r << 4 : 0;
	}

	private static void sort(int[] a, int n) {
		for (int i = 1; i < n; i++) {
			for (int j = i; j > 0 && a[j - 1] > a[j]; j--) {
				int x = a[j];
				a[j] = a[j - 1];
				a[j - 1] = x;
			}
		}
	}

	// The fan table: 80 rows of 81 bytes, the value and then the patterns each one excludes.
	public static void loadFanTable(DataInputStream in) throws IOException {
		// Needs all 6480 bytes (80 × 81), or readFully throws EOFException.
		in.readFully(fanTable);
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

	/**
	 * A face is drawn from column rank - 1 and row suit. bodies cell 0 is the tile front.
	 */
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
		// Other types draw nothing, and a pair draws two tiles. A kong's fourth tile is drawn 4 px
		// higher.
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
			// bodies cell 2 is the tile back.
			GameCanvas.drawClipped(bodies, x, y, 2 * tileW, 0, tileW, tileH);
		} else {
			drawTile(tile, x, y, false);
		}
	}

	// Draws a hand in two rows of seven, right-aligned while short, highlighting index cursor.
	public static void drawHand(Graphics g, byte[] tiles, int count, int cursor, int x2, int x1, int y2, int y1) {
		// Rows are offset while short: count 10 starts the second row three tiles in. Note the x2,
		// x1 argument order.
		for (int i = 0; i < count; i++) {
			if (i < 7) {
				drawTile(tiles[i], x1 + (i + Math.max(0, 7 - count)) * tileW, y1, i == cursor);
			} else {
				drawTile(tiles[i], x2 + (i - 7 + Math.max(0, 13 - count)) * tileW, y2, i == cursor);
			}
		}
	}
}

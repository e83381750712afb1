/**
 * One seat at the table: its concealed hand as four suit sets, its melds, the tile it shows and
 * its animation state. chooseTile is the computer player.
 */
public final class Pile {
	// meld code of the last call chooseTile made, 0 when it made none
	public static int callType;

	public byte avatar;
	public long[] hand = new long[4];
	/**
	 * Melds are numbered from 1, and melds[0] is unused, so at most four fit.
	 */
	public int[] melds = new int[5];
	public int meldCount;
	public int declareTimer;
	public boolean declared;
	public byte shownTile = -1;
	public byte state;
	public int stateTicks;
	public byte frame = 1;
	public int drawn, col, row, x, y;

	public Pile(byte seat) {
	}

	/**
	 * The computer player. Flags 2: merges the drawn tile, then kongs it
	 * when it makes four or extends a pung, else discards. Flags 33: kongs a discard matching a
	 * concealed triple, pungs one matching a loose pair. Flags 49: chows with two loose single
	 * tiles. A claim that leaves a discard returns it, already out of the hand; -1 otherwise.
	 */
	public static byte chooseTile(Pile p, byte tile, int flags) {
		// 49 includes bit 32, so a pung or kong is tried before a chow. Kongs need a tile left in
		// the wall and return -1 with no discard.
		callType = 0;
		long[] h = p.hand;
		boolean wall = DealLogic.wallPos <= DealLogic.wallEnd;
		if ((flags & 2) != 0) {
			if (tile > 0) {
				h[tile >> 4] = DealLogic.addTile(h[tile >> 4], tile);
				if (wall && count(h, tile) == 4) {
					h[tile >> 4] = DealLogic.subtractTiles(h[tile >> 4], 15L << ((tile & 15) << 2));
					callType = p.melds[++p.meldCount] = 0xB00 | tile;
					return -1;
				}
				for (int n = 1; n <= p.meldCount && wall; n++) {
					if (p.melds[n] == (0x200 | tile)) {
						h[tile >> 4] = DealLogic.removeTile(h[tile >> 4], tile);
						callType = p.melds[n] = 0x300 | tile;
						return -1;
					}
				}
			}
			return discard(h);
		}
		int s = tile >> 4, r = tile & 15, c = count(h, tile);
		if ((flags & 32) != 0) {
			if (c == 3 && wall) {
				h[s] = DealLogic.subtractTiles(h[s], 7L << (r << 2));
				callType = p.melds[++p.meldCount] = 0x300 | tile;
				return -1;
			}
			// A pair is punged only for an honour, or when the hand lacks both other tiles of
			// every run through r.
			if (c == 2 && (s == 3 || DealLogic.chowStarts(h[s], r) == 0)) {
				h[s] = DealLogic.subtractTiles(h[s], 3L << (r << 2));
				callType = p.melds[++p.meldCount] = 0x200 | tile;
				return discard(h);
			}
		}
		if ((flags & 16) != 0 && s < 3) {
			for (int low = Math.max(1, r - 2); low <= r && low <= 7; low++) {
				boolean loose = true;
				for (int k = low; k < low + 3; k++) {
					// Each other run tile must be held exactly once and not already sit in a
					// complete run, so no pair or run is broken.
					if (k != r && (count(h, s << 4 | k) != 1 || DealLogic.chowStarts(h[s], k) != 0)) {
						loose = false;
					}
				}
				if (loose) {
					for (int k = low; k < low + 3; k++) {
						if (k != r) {
							h[s] = DealLogic.removeTile(h[s], s << 4 | k);
						}
					}
					callType = p.melds[++p.meldCount] = 0x100 | s << 4 | low;
					return discard(h);
				}
			}
		}
		return -1;
	}

	private static int count(long[] h, int t) {
		return DealLogic.countBits(h[t >> 4] >>> ((t & 15) << 2) & 15);
	}

	// Removes and returns the tile least worth keeping; the first in code order on a tie.
	private static byte discard(long[] h) {
		// h must hold a tile, or best stays -1.
		int best = -1, bestValue = Integer.MAX_VALUE;
		for (int t = 1; t < 0x38; t++) {
			if (DealLogic.isTile(t) && count(h, t) > 0) {
				int v = keepValue(h, t);
				if (v < bestValue) {
					best = t;
					bestValue = v;
				}
			}
		}
		h[best >> 4] = DealLogic.removeTile(h[best >> 4], best);
		return (byte) best;
	}

	/**
	 * Isolated tiles score 0 (honour), 1 (terminal) and 2 (other). A tile of a partial shape
	 * scores 3 plus 12 for a pair, 5 per neighbour and 3 per tile two ranks away. A tile of a
	 * complete pung or chow scores 50.
	 */
	private static int keepValue(long[] h, int t) {
		// A lone 5 with a 4 and a 7 held scores 3 + 5 + 3 = 11. A lone honour pair scores 15. A
		// neighbour counts once, however many copies are held.
		int s = t >> 4, r = t & 15, c = count(h, t);
		if (c >= 3 || s < 3 && DealLogic.chowStarts(h[s], r) != 0) {
			return 50;
		}
		int v = c == 2 ? 12 : 0;
		for (int d = 1; d <= 2 && s < 3; d++) {
			if (r - d >= 1 && count(h, t - d) > 0) {
				v += d == 1 ? 5 : 3;
			}
			if (r + d <= 9 && count(h, t + d) > 0) {
				v += d == 1 ? 5 : 3;
			}
		}
		if (v > 0) {
			return 3 + v;
		}
		return s == 3 ? 0 : r == 1 || r == 9 ? 1 : 2;
	}
}

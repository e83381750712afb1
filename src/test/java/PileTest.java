/*
 * Exercises Pile.chooseTile, which takes a hand, an incoming tile (or -1 for none) and a flags
 * value, and returns a tile to discard or -1. It may move tiles from the hand into p.melds and
 * leaves the call it made in the static Pile.callType. Hands are built with Host.hand and read
 * back through the four per-suit longs. DealLogic's static wall bounds decide whether a kong is
 * allowed, so each test starts from an open wall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PileTest {
	/**
	 * Runs before every test, so the kong test's exhausted wall never leaks into the other tests.
	 */
	@Before
	public void openWall() {
		DealLogic.wallPos = 60;
		DealLogic.wallEnd = 135;
	}

	/**
	 * Seat 0 pile whose hand is replaced wholesale; meldCount stays at its initial value unless a
	 * test sets it.
	 */
	private static Pile pile(String letters) {
		Pile p = new Pile((byte) 0);
		p.hand = Host.hand(letters);
		return p;
	}

	private static int count(Pile p, int t) {
		// t >> 4 picks the suit's long and (t & 15) << 2 the kind's 4-bit field. For example, 0x25
		// reads bits 20–23 of hand[2], and the number of set bits in that field is the copy count.
		return DealLogic.countBits(p.hand[t >> 4] >>> ((t & 15) << 2) & 15);
	}

	/**
	 * Total tiles held in the hand, summing the set bits of all four suit longs; melded tiles are
	 * not counted.
	 */
	private static int size(Pile p) {
		int n = 0;
		for (int s = 0; s < 4; s++) {
			n += DealLogic.countBits(p.hand[s]);
		}
		return n;
	}

	@Test
	public void discardsIsolatedHonourThenTerminalNeverASet() {
		// 123 456 789万, 123筒 and 东; draws 5条.
		Pile p = pile("ABCDEFGHIQRSq");
		// callType is static and survives between calls; seeding it with a non-zero value shows
		// that a plain draw-and-discard clears it to 0.
		Pile.callType = 7;
		assertEquals(0x31, Pile.chooseTile(p, (byte) 0x25, 2));
		assertEquals(0, Pile.callType);
		// 13 tiles plus the drawn one, minus the discard, leaves 13.
		assertEquals(13, size(p));
		assertEquals(1, count(p, 0x25));
		assertEquals(0, count(p, 0x31));
		// Draws 1条: the isolated terminal goes before the other isolated 5条.
		assertEquals(0x21, Pile.chooseTile(p, (byte) 0x21, 2));
		// Nothing to merge: 5条 is the only isolated tile left.
		assertEquals(0x25, Pile.chooseTile(p, (byte) -1, 2));
		// With -1 nothing is added, so the discard shrinks the hand from 13 to 12.
		assertEquals(12, size(p));
	}

	@Test
	public void pungClaimAppliesMeldAndDiscards() {
		Pile p = pile("ABCDEFGHIQqqw");
		// With flags 33 the discard is punged: the meld takes the claimed tile and two from the
		// hand, then one tile is discarded, so 13 − 2 − 1 = 10.
		byte d = Pile.chooseTile(p, (byte) 0x31, 33);
		assertEquals(0x231, Pile.callType);
		assertEquals(1, p.meldCount);
		assertEquals(0x231, p.melds[1]);
		assertEquals(0, count(p, 0x31));
		assertEquals(10, size(p));
		// Either isolated tile is an acceptable discard, so both are allowed here.
		assertTrue(d == 0x11 || d == 0x37);
		assertEquals(0, count(p, d));
		// A pair inside a complete chow (2万 of 2234) is not punged; callType is reset.
		p = pile("BBCDGHIQRSTUV");
		// A refused claim must still reset callType and leave the hand and meldCount untouched.
		Pile.callType = 5;
		assertEquals(-1, Pile.chooseTile(p, (byte) 0x02, 33));
		assertEquals(0, Pile.callType);
		assertEquals(0, p.meldCount);
		assertEquals(13, size(p));
	}

	@Test
	public void chowClaimUsesLooseTiles() {
		Pile p = pile("BCGHIQRSTUVqr");
		// With flags 49 the discard is chowed: two loose hand tiles join it in the meld, then one
		// discard gives 13 − 2 − 1 = 10.
		byte d = Pile.chooseTile(p, (byte) 0x01, 49);
		assertEquals(0x101, Pile.callType);
		assertEquals(0x101, p.melds[1]);
		assertEquals(1, p.meldCount);
		assertEquals(0, count(p, 0x02) + count(p, 0x03));
		assertTrue(d == 0x31 || d == 0x32);
		assertEquals(10, size(p));
		// 2万 3万 already belong to 234万: no chow.
		p = pile("BCDGHIQRSTUVq");
		Pile.callType = 5;
		assertEquals(-1, Pile.chooseTile(p, (byte) 0x01, 49));
		assertEquals(0, Pile.callType);
		assertEquals(13, size(p));
		// No chow of honours.
		p = pile("ABCDEFGHIQRqs");
		assertEquals(-1, Pile.chooseTile(p, (byte) 0x32, 49));
		assertEquals(0, p.meldCount);
	}

	@Test
	public void kongsOnlyWhileTheWallLasts() {
		Pile p = pile("ABCDEFGHIQqqq");
		// On an own draw (flags 2) holding four copies, -1 is returned instead of a discard. All
		// four copies move into the meld, so 13 + 1 − 4 = 10.
		assertEquals(-1, Pile.chooseTile(p, (byte) 0x31, 2));
		assertEquals(0xB31, Pile.callType);
		assertEquals(0xB31, p.melds[1]);
		assertEquals(10, size(p));
		// Added kong of a drawn tile matching a pung.
		p = pile("ABCDEFGHIQ");
		// meldCount is assigned inside the index, so slot 1 receives the existing pung 0x231.
		p.melds[p.meldCount = 1] = 0x231;
		assertEquals(-1, Pile.chooseTile(p, (byte) 0x31, 2));
		// The added kong rewrites the same meld slot from 0x231 to 0x331 without adding a meld,
		// and the drawn tile never enters the hand.
		assertEquals(0x331, Pile.callType);
		assertEquals(0x331, p.melds[1]);
		assertEquals(1, p.meldCount);
		assertEquals(10, size(p));
		// Exposed kong of a discard.
		p = pile("ABCDEFGHIQqqq");
		// Claiming a discard onto three held copies takes those three out of the hand: 13 − 3 =
		// 10.
		assertEquals(-1, Pile.chooseTile(p, (byte) 0x31, 33));
		assertEquals(0x331, Pile.callType);
		assertEquals(0x331, p.melds[1]);
		assertEquals(10, size(p));

		// Moving wallPos past wallEnd empties the wall; from here on, every kong form must be
		// refused.
		DealLogic.wallPos = DealLogic.wallEnd + 1;
		p = pile("ABCDEFGHIQqqq");
		assertEquals(-1, Pile.chooseTile(p, (byte) 0x31, 33));
		assertEquals(0, Pile.callType);
		assertEquals(13, size(p));
		// The four copies stay in hand, so a different tile is discarded and the hand stays at 13.
		byte d = Pile.chooseTile(p, (byte) 0x31, 2);
		assertEquals(0x11, d);
		assertEquals(0, Pile.callType);
		assertEquals(0, p.meldCount);
		assertEquals(13, size(p));
		p = pile("ABCDEFGHIQ");
		p.melds[p.meldCount = 1] = 0x231;
		// A positive return means the drawn tile was discarded rather than added to the pung,
		// which stays 0x231.
		assertTrue(Pile.chooseTile(p, (byte) 0x31, 2) > 0);
		assertEquals(0x231, p.melds[1]);
		assertEquals(10, size(p));
	}
}

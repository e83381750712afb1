import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The wall, the deal and the draw that every hand rests on. */
public class DealTest {
	private static final Pile[] piles = new Pile[4];

	@BeforeClass
	public static void seats() {
		Host.start();
		new GameCanvas(); // seeds GameCanvas.randomRange, which deal uses
	}

	private static void deal(String preset) {
		for (int s = 0; s < 4; s++) {
			piles[s] = new Pile((byte) s);
		}
		DealLogic.reset();
		// Passing 1 with a preset is what makes seat 1 the one dealt the preset's first 13 tiles.
		DealLogic.deal(piles, 0, preset, preset == null ? -1 : 1);
	}

	private static int copies(long[] hand, int t) {
		// Each kind has a 4-bit field, sixteen kinds per long, with copies kept in unary. Tile
		// 0x31 lies in hand[3] at bit 4.
		return DealLogic.countBits(hand[t >> 4] >>> ((t & 15) << 2) & 15);
	}

	@Test
	public void dealKeepsFourCopiesOfEachKindAndStartsThePresetSeatWithThePreset() {
		deal("AIQYaiqrstuvw!IIII");
		// 4 seats × 13 tiles take indices 0 to 51, so the live wall runs from 52 to 135.
		assertEquals(52, DealLogic.wallPos);
		assertEquals(135, DealLogic.wallEnd);
		// Codes that isTile rejects must appear nowhere; every real kind must appear exactly four
		// times across wall and hands.
		for (int t = 1; t < 0x38; t++) {
			int n = 0;
			for (int j = DealLogic.wallPos; j <= DealLogic.wallEnd; j++) {
				n += DealLogic.wallTiles[j] == t ? 1 : 0;
			}
			for (int s = 0; s < 4; s++) {
				n += copies(piles[s].hand, t);
			}
			assertEquals(DealLogic.isTile(t) ? 4 : 0, n);
		}
		for (int s = 0; s < 4; s++) {
			assertEquals(13, DealLogic.countBits(piles[s].hand[0]) + DealLogic.countBits(piles[s].hand[1])
					+ DealLogic.countBits(piles[s].hand[2]) + DealLogic.countBits(piles[s].hand[3]));
		}
		// the first 13 tiles of the preset, which is read in the letter code
		assertArrayEquals(Host.hand("AIQYaiqrstuvw"), piles[1].hand);
		assertEquals(13, DealLogic.handCount);
	}

	@Test
	public void drawsComeFromTheFrontAndReplacementsAfterAKongOrAClaimFromTheEnd() {
		deal(null);
		DealLogic.turn = 1;
		byte front = DealLogic.wallTiles[52], end = DealLogic.wallTiles[135];
		DealLogic.drawFromWall(-1);
		assertEquals(front, DealLogic.drawnTile);
		assertEquals(53, DealLogic.wallPos);
		// the same seat draws again without a discard: a self-kong's replacement
		DealLogic.drawFromWall(-1);
		assertEquals(end, DealLogic.drawnTile);
		assertEquals(134, DealLogic.wallEnd);
		// a claimed discard is followed by a replacement too
		DealLogic.discards[0] = 5;
		// Bit 64 marks the discard as claimed, bits 4-5 hold the claiming seat (2) and the low
		// nibble the discarder (1).
		DealLogic.discardOwners[0] = 64 | 2 << 4 | 1;
		DealLogic.discardCount = 1;
		DealLogic.turn = 2;
		DealLogic.drawFromWall(-1);
		assertEquals(133, DealLogic.wallEnd);
		// 一击致命: the preset tile is drawn when the wall still holds it
		DealLogic.discardOwners[0] = 1;
		DealLogic.turn = 3;
		int wanted = DealLogic.wallTiles[100];
		DealLogic.drawFromWall(wanted);
		assertEquals(wanted, DealLogic.drawnTile);
		// The wanted tile came from index 100, yet wallPos still moves by exactly one.
		assertEquals(54, DealLogic.wallPos);
	}

	@Test
	public void anEmptyWallGivesNoDrawAndNoKong() {
		deal(null);
		piles[1].hand = Host.hand("qqqqAAABCDEFG");
		piles[1].melds[1] = 0x201;
		piles[1].meldCount = 1;
		// Bit 0x31 is set because 'q' (tile 0x31) is held four times.
		assertEquals(1L << 0x31, DealLogic.findConcealedKans(piles[1]));
		assertEquals(2, DealLogic.findAddedKans(piles[1], 1));
		// wallPos past wallEnd means the wall is empty.
		DealLogic.wallPos = DealLogic.wallEnd + 1;
		DealLogic.drawFromWall(-1);
		assertEquals(-1, DealLogic.drawnTile);
		assertEquals(0L, DealLogic.findConcealedKans(piles[1]));
		assertEquals(0, DealLogic.findAddedKans(piles[1], 1));
	}

	@Test
	public void handSetsCountCopiesInUnary() {
		long suit = Host.hand("CCCDF")[0];
		// C is held three times, so its field at bit 12 holds 0b111; D (4) and F (6) hold one copy
		// each at bits 16 and 24.
		assertEquals(7L << 12 | 1L << 16 | 1L << 24, suit);
		assertEquals(3L << 12 | 1L << 16 | 1L << 24, DealLogic.removeTile(suit, 3));
		// a run 3-4-5 taken out of 3 3 3 4 5
		assertEquals(3L << 12 | 1L << 24, DealLogic.subtractTiles(suit | 1L << 20, 0x111L << 12));
		// 5 with 3-4 and with 4-6 makes the runs starting at 3 and 4
		assertEquals(1 << 3 | 1 << 4, DealLogic.chowStarts(suit, 5));
		DealLogic.updateHand(Host.hand("qAsA"));
		assertEquals(4, DealLogic.handCount);
		// handTiles lists the hand sorted by tile code: 'A','A','q','s' become 1, 1, 0x31, 0x33.
		assertArrayEquals(new byte[] {1, 1, 0x31, 0x33}, java.util.Arrays.copyOf(DealLogic.handTiles, 4));
		// No set bit falls within range 0..3, so the result is -1.
		assertEquals(-1, DealLogic.randomBit(0xF0L, 0, 3));
		assertEquals(5, DealLogic.randomBit(0x20L, 0, 15));
	}
}

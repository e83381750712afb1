/*
 * Drives whole free-play hands through GameCanvas one frame at a time via Host, then checks
 * DealLogic's static wall, discard log and hands and GameScreen.state. Each test starts from
 * Host.toFreePlay, most advance to the player's draw with Host.toPlayerDraw, and Host.deadSeats
 * gives the computer seats hands that cannot win. After Host.give changes seat 1's hand,
 * DealLogic.updateHand is called so that handTiles and handCount follow the new hand. State
 * numbers are checked directly: 32 with seat 1 holding a drawn tile, 34 at a claim prompt, 39
 * during a move animation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 自由模式, whole hands against three computer seats. */
public class FreeModeTest {
	/**
	 * Key codes for Host.frame, where 0 means a frame with no key.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static final int RED = 0xFF0000;

	@Test
	public void seatsDrawAndDiscardInPlayOrderAndThePlayerDiscards() {
		GameCanvas canvas = Host.toFreePlay();
		assertEquals(13, DealLogic.handCount);
		Host.toPlayerDraw(canvas);
		assertEquals(DealLogic.dealer, DealLogic.discardOwners[0] & 15);
		assertPlayOrder();
		Host.deadSeats(canvas);

		// The red mark moves 27 pixels with RIGHT and up to y 250 with DOWN; after UP, FIRE
		// discards handTiles[1].
		assertEquals(RED, Host.pixel(0, 300));
		Host.frame(canvas, RIGHT);
		assertEquals(RED, Host.pixel(27, 300));
		Host.frame(canvas, DOWN);
		assertEquals(RED, Host.pixel(31, 250));
		Host.frame(canvas, UP);
		byte tile = DealLogic.handTiles[1];
		int logged = DealLogic.discardCount;
		Host.frame(canvas, FIRE);
		assertEquals(tile, DealLogic.discards[logged]);
		assertEquals(1, DealLogic.discardOwners[logged] & 15);
		assertEquals(13, DealLogic.handCount);
		// Host.play declines every claim prompt and ends every animation, so these 40 frames only
		// run turns.
		for (int i = 0; i < 40; i++) {
			Host.frame(canvas, Host.play());
		}
		assertTrue(DealLogic.discardCount > logged + 1);
		assertPlayOrder();
	}

	// Each discard is followed by the next seat in play order, or by the seat that claimed it.
	private static void assertPlayOrder() {
		for (int k = 1; k < DealLogic.discardCount; k++) {
			int before = DealLogic.discardOwners[k - 1];
			// Low four bits hold the owner, bit 64 marks a claimed discard and bits 4-5 the
			// claiming seat. For before = 64 | 2 << 4 | 1, seat 2 is next; for an unclaimed 1 it
			// is (1 - 1) & 3 = 0, and for 0 it is -1 & 3 = 3.
			assertEquals((before & 64) != 0 ? before >> 4 & 3 : (before & 15) - 1 & 3, DealLogic.discardOwners[k] & 15);
		}
	}

	@Test
	public void computerPungOfThePlayersDiscardTakesTheTurn() {
		GameCanvas canvas = Host.toFreePlay();
		Host.toPlayerDraw(canvas);
		Pile[] piles = Host.deadSeats(canvas);
		Host.give(piles[0], "qqACEFGHQRSab");
		Host.give(piles[1], "qBCDEFGHIQRSX");
		DealLogic.updateHand(piles[1].hand);
		// Two LEFT presses put the cursor on the single 东, which the next assertion confirms as
		// the discard.
		Host.frames(canvas, LEFT, LEFT);
		int logged = DealLogic.discardCount;
		Host.frames(canvas, FIRE, 0, 0);
		assertEquals(0x31, DealLogic.discards[logged]);
		assertEquals(39, GameScreen.state);
		// Seat 0 has made a pung of 东 from its two copies; the added-kong test below uses 0x231 as
		// the same meld before it becomes 0x331.
		assertEquals(0x231, piles[0].melds[1]);
		Host.frame(canvas, FIRE);
		// Up to 8 frames pass before seat 0 discards after its pung.
		for (int i = 0; i < 8 && DealLogic.discardCount == logged + 1; i++) {
			Host.frame(canvas, 0);
		}
		assertEquals(1 | 64, DealLogic.discardOwners[logged]);
		assertEquals(0, DealLogic.discardOwners[logged + 1]);
		// Seat 0's 13 tiles lose two to the pung and one to its discard, leaving 10.
		assertEquals(10, countTiles(piles[0].hand));
	}

	private static int countTiles(long[] hand) {
		int n = 0;
		for (int s = 0; s < 4; s++) {
			n += DealLogic.countBits(hand[s]);
		}
		return n;
	}

	@Test
	public void playerPromptOffersChowPungAndKongAndRightSoftKeyDeclines() {
		GameCanvas canvas = Host.toFreePlay();
		// 5万 matches the runs C-D and D-F, the pair E-E and the triple E-E-E, so chow, pung and
		// kong flags are all set.
		Pile[] piles = Host.offerFromSeat2(canvas, "CDEEEFQSUWYaq", 0x05);
		assertEquals(34, GameScreen.state);
		assertEquals(1 | 2 | 4, GameStartTest.screenOf(canvas).board.moveFlags);
		Host.frames(canvas, RIGHT_SOFT, 0, 0);
		assertEquals(32, GameScreen.state);
		assertEquals(1, DealLogic.turn);
		assertEquals(0, piles[1].meldCount);
		assertTrue(DealLogic.drawnTile > 0);
	}

	@Test
	public void chowWithTwoRunsOffersAChoiceAndTakesTheChosenRun() {
		GameCanvas canvas = Host.toFreePlay();
		// A single E allows no pung, so only the chow flag is set; the cursor opens on the run
		// from 4 and UP selects the run from 3, 0x103.
		Pile[] piles = Host.offerFromSeat2(canvas, "CDEFQSUWYaqrs", 0x05);
		GameScreen screen = GameStartTest.screenOf(canvas);
		assertEquals(1, screen.board.moveFlags);
		Host.frames(canvas, FIRE, 0);
		assertEquals(36, GameScreen.state);
		assertEquals(4, screen.cursor);
		Host.frames(canvas, UP, FIRE);
		assertEquals(0x103, piles[1].melds[1]);
		Host.frames(canvas, 0, FIRE, 0);
		assertEquals(1, DealLogic.turn);
		// A chow takes no draw, so drawnTile is -1 and 13 - 2 = 11 tiles remain until FIRE
		// discards.
		assertEquals(-1, DealLogic.drawnTile);
		assertEquals(11, DealLogic.handCount);
		Host.frame(canvas, FIRE);
		assertEquals(10, DealLogic.handCount);
		assertEquals(1, DealLogic.discardOwners[DealLogic.discardCount - 1] & 15);
	}

	@Test
	public void twoHonourKongsOfferAChoiceAndDrawAReplacement() {
		GameCanvas canvas = Host.toFreePlay();
		Host.toPlayerDraw(canvas);
		Pile[] piles = Host.deadSeats(canvas);
		Host.give(piles[1], "qqqqrrrrABCDE");
		Host.drawn(0x19);
		DealLogic.updateHand(piles[1].hand);
		int wallEnd = DealLogic.wallEnd;
		// With kongs of both 东 and 南, the cursor starts on 南 (0x32) and DOWN picks 东.
		Host.frames(canvas, '1', FIRE, 0);
		assertEquals(37, GameScreen.state);
		assertEquals(0x32, GameStartTest.screenOf(canvas).cursor);
		Host.frames(canvas, DOWN, FIRE, 0, FIRE, 0);
		assertEquals(0xB31, piles[1].melds[1]);
		assertEquals(wallEnd - 1, DealLogic.wallEnd);
		assertTrue(DealLogic.drawnTile > 0);
		// 13 tiles plus the drawn 9筒 less four 东 leave 10, the replacement from the wall's end
		// being held as drawnTile.
		assertEquals(10, DealLogic.handCount);
	}

	@Test
	public void addedKongDrawsAReplacement() {
		GameCanvas canvas = Host.toFreePlay();
		Host.toPlayerDraw(canvas);
		Pile[] piles = Host.deadSeats(canvas);
		Host.give(piles[1], "qABCDEFGHIQ");
		Host.drawn(0x19);
		piles[1].melds[1] = 0x231;
		piles[1].meldCount = 1;
		DealLogic.updateHand(piles[1].hand);
		int wallEnd = DealLogic.wallEnd;
		Host.frames(canvas, '1', FIRE, 0, FIRE, 0);
		assertEquals(0x331, piles[1].melds[1]);
		assertEquals(wallEnd - 1, DealLogic.wallEnd);
		assertTrue(DealLogic.drawnTile > 0);
		// 11 tiles plus the drawn 9筒 less the 东 added to the pung leave 11.
		assertEquals(11, DealLogic.handCount);
	}

	@Test
	public void declaringReadyShowsTheMarkAndDiscardsLaterDrawsItself() {
		GameCanvas canvas = Host.toFreePlay();
		Host.toPlayerDraw(canvas);
		Pile player = Host.deadSeats(canvas)[1];
		Host.give(player, "ABCDEFGHIQRSq");
		DealLogic.updateHand(player.hand);
		int background = Host.pixel(180, 240);
		// '0' declares, then LEFT and FIRE discard; the hand waits on 东.
		Host.frames(canvas, '0', LEFT, FIRE);
		assertTrue(player.declared);
		assertNotEquals(background, Host.pixel(180, 240));
		int logged = DealLogic.discardCount;
		// Stops at the first discard owned by seat 1 and not claimed, that is owner exactly 1.
		for (int i = 0; i < 400 && (DealLogic.discardCount == logged || DealLogic.discardOwners[DealLogic.discardCount - 1] != 1); i++) {
			Host.frame(canvas, Host.play());
		}
		assertEquals(1, DealLogic.discardOwners[DealLogic.discardCount - 1]);
		// The hand is unchanged, so each later draw went straight to the discards.
		assertArrayEquals(Host.hand("ABCDEFGHIQRSq"), player.hand);
	}

	@Test
	public void poundShowsEveryDiscardOnTwoPagesAndStarShowsMeldsWhileHeld() {
		GameCanvas canvas = Host.toFreePlay();
		Host.toPlayerDraw(canvas);
		Host.frames(canvas, '#', 0);
		assertEquals(41, GameScreen.state);
		Host.frame(canvas, LEFT_SOFT);
		// LEFT_SOFT flips tick between the two pages, 1 then back to 0.
		assertEquals(1, GameScreen.tick);
		Host.frame(canvas, LEFT_SOFT);
		assertEquals(0, GameScreen.tick);
		Host.frames(canvas, RIGHT_SOFT, 0);
		assertEquals(32, GameScreen.state);
		// The melds view lasts only while '*' is down; release returns to play.
		canvas.keyPressed('*');
		Host.frames(canvas, 0, 0, 0);
		assertEquals(38, GameScreen.state);
		canvas.keyReleased('*');
		Host.frames(canvas, 0, 0, 0);
		assertEquals(32, GameScreen.state);
	}

	@Test
	public void emptyWallEndsInADrawnHandAndTheNextHandMovesTheDealer() {
		GameCanvas canvas = Host.toFreePlay();
		Host.toPlayerDraw(canvas);
		int dealer = DealLogic.dealer;
		Host.deadSeats(canvas);
		// Moving wallPos past wallEnd empties the wall, so the coming draw finds nothing.
		DealLogic.wallPos = DealLogic.wallEnd + 1;
		Host.frame(canvas, FIRE);
		for (int i = 0; i < 60 && GameScreen.state != 44; i++) {
			Host.frame(canvas, 0);
		}
		assertEquals(44, GameScreen.state);
		assertEquals(-1, DealLogic.winner);
		Host.frames(canvas, FIRE, 0);
		assertEquals(24, GameScreen.state);
		Host.frame(canvas, FIRE);
		for (int i = 0; i < 200 && GameScreen.state != 32; i++) {
			Host.frame(canvas, 0);
		}
		// The dealer moves to the next seat number mod 4, 3 becoming 0, and deals first into an
		// empty discard log.
		assertEquals(dealer + 1 & 3, DealLogic.dealer);
		assertEquals(DealLogic.dealer, DealLogic.turn);
		assertEquals(0, DealLogic.discardCount);
	}
}

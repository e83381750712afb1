/*
 * Plays free-mode deals with rigged hands and wall tiles through Host helpers, then checks the
 * winner, the counted patterns and the total that the result screen reads from DealLogic statics.
 * Each test puts a ready hand in a seat and, for self-drawn wins, sets both wall ends to the
 * winning tile. toResult then presses FIRE whenever the prompt state 39 appears, until the result
 * state 44. The last test walks the fan book's list and detail pages from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Winning in 自由模式, the result screen and the fan book. */
public class WinTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
	// 1-9 万, 1-3 筒 and a lone 东: waits on 东 (0x31) only
	private static final String READY = "ABCDEFGHIQRSq";

	private static void toResult(GameCanvas canvas) {
		// FIRE is sent only in state 39, at most 60 frames, so other screens are passed without
		// input.
		for (int i = 0; i < 60 && GameScreen.state != 44; i++) {
			Host.frame(canvas, GameScreen.state == 39 ? FIRE : 0);
		}
		assertEquals(44, GameScreen.state);
	}

	@Test
	public void playerWinsBySelfDrawAndTheResultShowsHandPatternsAndTotal() {
		GameCanvas canvas = Host.toFreePlay();
		Host.toBeforeDraw(canvas, 1);
		Pile player = GameStartTest.screenOf(canvas).board.seats[1];
		Host.give(player, READY);
		// Both wall ends hold 0x31, so seat 1's draw completes READY whichever end is drawn from.
		DealLogic.wallTiles[DealLogic.wallPos] = DealLogic.wallTiles[DealLogic.wallEnd] = 0x31;
		Host.frames(canvas, 0, 0);
		assertEquals(34, GameScreen.state);
		// moveFlags 8 is the same value asserted when a discard can be won on.
		assertEquals(8, GameStartTest.screenOf(canvas).board.moveFlags);
		Host.frame(canvas, FIRE);
		toResult(canvas);
		assertEquals(1, DealLogic.winner);
		assertEquals(1, DealLogic.fanCounts[56]);
		assertEquals(1, DealLogic.fanCounts[79]);
		assertEquals(0, DealLogic.fanCounts[80] + DealLogic.fanCounts[62]);
		assertEquals(1, DealLogic.revealed);
		assertEquals(0x431, DealLogic.winMelds[0]);
		int sum = 0;
		for (int i = 1; i <= 80; i++) {
			// Rows of fanTable are 81 entries long and start with the pattern's fan value. For
			// example, kind 56 counted once adds fanTable[55 * 81], so the sum must equal total.
			sum += DealLogic.fanCounts[i] * DealLogic.fanTable[(i - 1) * 81];
		}
		assertEquals(sum, DealLogic.total);

		// page 2 scrolls the pattern list; the right soft key leaves to 还要继续玩么？
		Host.frames(canvas, FIRE, 0);
		// On page 2 the pattern list scrolls by decreasing tick by 3 each frame.
		int scroll = GameScreen.tick;
		Host.frame(canvas, 0);
		assertEquals(scroll - 3, GameScreen.tick);
		Host.frames(canvas, RIGHT_SOFT, 0);
		assertEquals(24, GameScreen.state);
		Host.frames(canvas, RIGHT_SOFT, 0);
		assertEquals(1, GameScreen.state);
	}

	@Test
	public void playerWinsOnAPromptedDiscardAndInTheStoryTheWinnerIsPaid() {
		GameCanvas canvas = Host.toFreePlay();
		GameScreen screen = GameStartTest.screenOf(canvas);
		// Seat 2 discards 0x31 to the waiting player, so turn stays 2, the discarder.
		Host.offerFromSeat2(canvas, READY, 0x31);
		assertEquals(8, screen.board.moveFlags);
		Host.frame(canvas, FIRE);
		toResult(canvas);
		assertEquals(1, DealLogic.winner);
		assertEquals(2, DealLogic.turn);
		assertEquals(1, DealLogic.fanCounts[62]);
		assertEquals(0, DealLogic.fanCounts[56] + DealLogic.fanCounts[80]);

		// Switching to story mode on the result screen makes leaving it pay the winner total + 24
		// points.
		screen.gameMode = 1;
		screen.menu.index = 1;
		int points = screen.menu.points;
		Host.frames(canvas, FIRE, FIRE, RIGHT_SOFT, 0);
		assertEquals(points + DealLogic.total + 24, screen.menu.points);
		assertEquals(24, GameScreen.state);
	}

	@Test
	public void computerSeatWinsOnItsOwnDraw() {
		GameCanvas canvas = Host.toFreePlay();
		Pile[] piles = Host.deadSeats(canvas);
		Host.toBeforeDraw(canvas, 0);
		Host.give(piles[0], READY);
		// Without any key input, the computer seat takes the rigged draw and wins on it.
		DealLogic.wallTiles[DealLogic.wallPos] = DealLogic.wallTiles[DealLogic.wallEnd] = 0x31;
		toResult(canvas);
		assertEquals(0, DealLogic.winner);
		assertEquals(1, DealLogic.fanCounts[56]);
	}

	@Test
	public void discardWinGoesToTheFirstSeatInClaimOrder() {
		GameCanvas canvas = Host.toFreePlay();
		Pile[] piles = Host.deadSeats(canvas);
		Host.toPlayerDraw(canvas);
		Host.give(piles[0], READY);
		// Seats 0 and 3 both wait on 0x31; the player discards it with LEFT LEFT FIRE, and only
		// seat 0 is credited while turn stays 1.
		Host.give(piles[3], READY);
		Host.give(piles[1], "qBCDEFGHIRSTU");
		DealLogic.updateHand(piles[1].hand);
		Host.frames(canvas, LEFT, LEFT, FIRE);
		toResult(canvas);
		assertEquals(0, DealLogic.winner);
		assertEquals(1, DealLogic.turn);
		assertEquals(1, DealLogic.fanCounts[62]);
	}

	@Test
	public void computerSeatRobsThePlayersAddedKong() {
		GameCanvas canvas = Host.toFreePlay();
		Pile[] piles = Host.deadSeats(canvas);
		Host.toPlayerDraw(canvas);
		// 1-4 and 6-9 万, 1-3 筒 and a pair: waits on 5万
		Host.give(piles[0], "ABCDFGHIQRSqq");
		Host.give(piles[1], "EQRSTUVWXYr");
		// Seat 1 holds a 0x05 pung in meld slot 1 plus a loose 0x05; key '1' then FIRE turns that
		// pung into the kong 0x305.
		Host.drawn(0x29);
		piles[1].melds[1] = 0x205;
		piles[1].meldCount = 1;
		DealLogic.updateHand(piles[1].hand);
		Host.frames(canvas, '1', FIRE, 0);
		assertEquals(0x305, piles[1].melds[1]);
		toResult(canvas);
		assertEquals(0, DealLogic.winner);
		// Seat 0 wins on the added 0x05 itself, which is counted as pattern 47.
		assertEquals(1, DealLogic.fanCounts[47]);
		assertEquals(0x05, DealLogic.winningTile);
	}

	@Test
	public void fanBookPagesTenPatternsAndOpensEachOne() {
		GameCanvas canvas = Host.toMenu();
		Host.frames(canvas, UP, UP, UP, FIRE, 0);
		assertEquals(8, GameScreen.state);
		GameScreen screen = GameStartTest.screenOf(canvas);
		int background = Host.pixel(5, 34);
		Host.frame(canvas, DOWN);
		assertEquals(1, screen.cursor);
		// The pixel at (5,34) changes once the cursor moves down the list.
		assertNotEquals(background, Host.pixel(5, 34));
		Host.frame(canvas, LEFT);
		// On the list, LEFT moves back a page of ten and wraps over the 80 entries: 1 − 10 + 80 =
		// 71.
		assertEquals(71, screen.cursor);
		Host.frame(canvas, RIGHT);
		assertEquals(1, screen.cursor);
		Host.frame(canvas, FIRE);
		assertEquals(1, GameScreen.tick);
		Host.frames(canvas, LEFT, LEFT);
		// In detail view (tick 1), LEFT steps one entry and wraps: 1 → 80 → 79; the right soft key
		// returns to the list.
		assertEquals(79, screen.cursor);
		assertEquals(1, GameScreen.tick);
		Host.frame(canvas, RIGHT_SOFT);
		assertEquals(0, GameScreen.tick);
		assertTrue(DealLogic.fanTable[0] == 88 && DealLogic.fanTable[79 * 81] == 1);
		Host.frames(canvas, RIGHT_SOFT, 0);
		assertEquals(1, GameScreen.state);
	}
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-play menu, the seven items and 赌神模式 with its pattern shop. */
public class ItemsTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	// Letter codes are tile + 64. KNIT (147 of each suit, 南西北中) is far from ready and claims
	// nothing; READY (123456789万 123筒 东) waits on 东 alone.
	private static final String KNIT = "ADGQTWadgrstu", READY = "ABCDEFGHIQRSq";
	/**
	 * As letters: EAST is q, GREEN v, WHITE w.
	 */
	private static final byte EAST = 0x31, GREEN = 0x36, WHITE = 0x37;

	private GameCanvas canvas;
	private GameScreen screen;

	/** Main menu entry 2 (free play) or 3 (赌神模式, unlocked as the ending does). */
	private void fromMenu(int entry) {
		canvas = Host.toMenu();
		GameCanvas.loadRecord();
		// Sets what the ending sets, so menu entry 3 is enabled.
		GameCanvas.setByte((byte) 1, 1);
		GameCanvas.saveRecord();
		screen = GameStartTest.screenOf(canvas);
		for (int i = 0; i < entry; i++) {
			Host.frame(canvas, DOWN);
		}
		Host.frames(canvas, FIRE, 0);
	}

	/** Runs the deal animation (the player deals) until the player's first draw is due. */
	private void deal() {
		// Set before the deal runs, so the player deals and draws first.
		DealLogic.dealer = 1;
		boolean animated = false;
		for (int i = 0; i < 300 && GameScreen.enterState != 32; i++) {
			// State 33 is the deal animation; the test requires it to have been shown.
			animated |= GameScreen.state == 33;
			Host.frame(canvas, 0);
		}
		assertTrue(animated);
		assertEquals(32, GameScreen.enterState);
		assertEquals(1, DealLogic.turn);
	}

	private void play() {
		fromMenu(3);
		// RIGHT_SOFT leaves the pattern shop, so the hand is dealt without a preset pattern.
		Host.frame(canvas, RIGHT_SOFT);
		deal();
	}

	private static int count(long[] hand, int t) {
		// Same 4-bit unary layout as Pile.hand in DealTest.
		return DealLogic.countBits(hand[t >> 4] >>> ((t & 15) << 2) & 15);
	}

	/** Seat 1 gets player, the others KNIT; the player draws 白 and the next three draws are 发. */
	private void quiet(String player) {
		for (int s = 0; s < 4; s++) {
			screen.board.seats[s].hand = Host.hand(s == 1 ? player : KNIT);
		}
		// The player draws from wallPos; the next three draws are those of seats 0, 3 and 2.
		DealLogic.wallTiles[DealLogic.wallPos] = WHITE;
		for (int k = 1; k < 4; k++) {
			DealLogic.wallTiles[DealLogic.wallPos + k] = GREEN;
		}
		DealLogic.updateHand(screen.board.seats[1].hand);
		Host.frame(canvas, 0);
		assertEquals(WHITE, DealLogic.drawnTile);
	}

	/** In-play menu → 使用物品 → item k. */
	private void item(int k) {
		// State 45 is the in-play menu; DOWN and FIRE open the item list, state 48.
		Host.frames(canvas, LEFT_SOFT, 0);
		assertEquals(45, GameScreen.state);
		Host.frames(canvas, DOWN, FIRE, 0);
		assertEquals(48, GameScreen.state);
		for (int i = 0; i < k; i++) {
			Host.frame(canvas, DOWN);
		}
		Host.frames(canvas, FIRE, 0);
	}

	/** Moves the state-50 tile cursor to t and presses fire. */
	private void pick(int t) {
		for (int i = 0; i < 40 && screen.pickedTile != t; i++) {
			// RIGHT steps the rank within a number suit until it matches, then DOWN steps the
			// suit; on honours only DOWN moves. Capped at 40 frames.
			Host.frame(canvas, (screen.pickedTile & 15) != (t & 15) && screen.pickedTile >> 4 != 3 ? RIGHT : DOWN);
		}
		assertEquals(t, screen.pickedTile);
		Host.frame(canvas, FIRE);
	}

	private void untilPlay() {
		for (int i = 0; i < 30 && GameScreen.state != 32; i++) {
			Host.frame(canvas, 0);
		}
		assertEquals(32, GameScreen.state);
	}

	/** After a discard: plays on to the player's next turn (and draw). */
	private void untilTurn(boolean drawn) {
		// First waits for the turn to leave seat 1, then for it to come back.
		for (int i = 0; i < 300 && DealLogic.turn == 1; i++) {
			Host.frame(canvas, 0);
		}
		for (int i = 0; i < 300 && !(GameScreen.state == 32 && DealLogic.turn == 1 && (!drawn || DealLogic.drawnTile > 0)); i++) {
			Host.frame(canvas, 0);
		}
		assertEquals(1, DealLogic.turn);
	}

	private static int faceAt(javax.microedition.lcdui.Image faces) {
		int[] rgb = new int[1];
		// The top-left pixel of a face image is the colour that shows that face on screen.
		faces.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void inPlayMenuInFreePlay() {
		fromMenu(2);
		deal();
		quiet(KNIT);
		Host.frames(canvas, LEFT_SOFT, 0);
		assertEquals(45, GameScreen.state);
		int enabled = Host.pixel(55, 40);
		Host.frames(canvas, DOWN, 0);
		// In free play entry 1, 使用物品, is greyed and FIRE on it stays in the menu.
		assertNotEquals(enabled, Host.pixel(55, 40));
		Host.frames(canvas, FIRE, 0);
		assertEquals(45, GameScreen.state);
		Host.frames(canvas, DOWN, FIRE, 0);
		assertEquals(4, GameScreen.state);
		Host.frames(canvas, RIGHT_SOFT, 0, DOWN, DOWN, DOWN, FIRE, 0);
		assertEquals(8, GameScreen.state);
		Host.frames(canvas, RIGHT_SOFT, 0, DOWN, DOWN, DOWN, DOWN, FIRE, 0);
		assertEquals(45, GameScreen.state);
		// The fourth entry down toggled sound on from the off chosen in Host.toMenu.
		assertEquals(255, GameCanvas.volume);
		Host.frames(canvas, FIRE, 0);
		assertEquals(0, GameCanvas.volume);
		Host.frames(canvas, DOWN, DOWN, FIRE, 0);
		assertEquals(32, GameScreen.state);
		Host.frames(canvas, LEFT_SOFT, 0, UP, FIRE, 0);
		assertEquals(1, GameScreen.state);
	}

	@Test
	public void swapItemsPlaceTheNewTileOncePerHand() {
		play();
		quiet(KNIT);
		// 0x25 is a claimed discard (bit 64, seat 2) and 0x28 an open one, for 点石成金 below.
		DealLogic.discards[0] = 0x25;
		DealLogic.discardOwners[0] = 2 << 4 | 64;
		DealLogic.discards[1] = 0x28;
		DealLogic.discardOwners[1] = 3;
		DealLogic.discardCount = 2;
		// No 9万 or 5万 stays in the wall except the single 5万 placed at wallEnd.
		for (int j = DealLogic.wallPos; j <= DealLogic.wallEnd; j++) {
			if (DealLogic.wallTiles[j] == 0x09 || DealLogic.wallTiles[j] == 0x05) {
				DealLogic.wallTiles[j] = WHITE;
			}
		}
		DealLogic.wallTiles[DealLogic.wallEnd] = 0x05;

		// 偷天换日: 1万 for a 5万 of the wall; 9万 is not there
		item(0);
		assertEquals(51, GameScreen.state);
		Host.frames(canvas, FIRE, 0);
		assertEquals(50, GameScreen.state);
		assertEquals(1, screen.chosenTile);
		pick(0x09);
		assertEquals(50, GameScreen.state);
		assertTrue(GameScreen.subState > 0);
		// Each item starts with 9 uses; the refused 9万 did not spend one.
		assertEquals(9, screen.menu.itemCounts[0]);
		pick(0x05);
		Host.frame(canvas, 0);
		assertEquals(58, GameScreen.state);
		untilPlay();
		long[] hand = screen.board.seats[1].hand;
		assertEquals(0, count(hand, 0x01));
		assertEquals(1, count(hand, 0x05));
		assertEquals(5, DealLogic.handTiles[1]);
		// The swapped-out 1万 takes the 5万's place at wallEnd.
		assertEquals(1, DealLogic.wallTiles[DealLogic.wallEnd]);
		assertEquals(8, screen.menu.itemCounts[0]);
		item(0);
		// A second use in the same hand is refused and the item list stays open.
		assertEquals(48, GameScreen.state);
		Host.frames(canvas, RIGHT_SOFT, 0);

		// 移花接木: the drawn 白 for a random tile of the right seat
		item(1);
		Host.frames(canvas, LEFT, FIRE, 0);
		assertEquals(53, GameScreen.state);
		Host.frames(canvas, RIGHT, 0);
		untilPlay();
		byte got = DealLogic.drawnTile;
		// The right seat is seat 0; it now holds the 白 and no longer holds the tile it gave.
		assertEquals(1, count(screen.board.seats[0].hand, WHITE));
		assertEquals(0, count(screen.board.seats[0].hand, got));
		assertTrue(KNIT.indexOf(got + 64) >= 0);
		assertEquals(8, screen.menu.itemCounts[1]);

		// 点石成金: the claimed 5条 is refused, the open 8条 is taken
		item(2);
		Host.frames(canvas, RIGHT, FIRE, 0);
		byte given = screen.chosenTile;
		pick(0x25);
		assertEquals(50, GameScreen.state);
		pick(0x28);
		untilPlay();
		assertEquals(given, DealLogic.discards[1]);
		assertEquals(1, count(screen.board.seats[1].hand, 0x28));
		// Items 0 to 2 set bits 0 to 2 of usedMask once used.
		assertEquals(0x1 | 0x2 | 0x4, screen.usedMask & 7);
		item(2);
		assertEquals(48, GameScreen.state);
	}

	@Test
	public void viewingItemsShowHandsAndNextDraws() {
		play();
		quiet(KNIT);
		item(3);
		assertEquals(32, GameScreen.state);
		// 透视眼镜: key 7, held, shows the three computer hands (seat 0: 4 rows, 13 tiles)
		canvas.keyPressed(55);
		Host.frames(canvas, 0, 0);
		assertEquals(52, GameScreen.state);
		int small = faceAt(screen.board.smallFaceImage);
		// Each sample point lies on a small face shown for one of the three computer hands; rows
		// are 31 px apart.
		assertEquals(small, Host.pixel(156 + 9, 113 + 3 * 31 + 12));
		assertEquals(small, Host.pixel(4 + 9, 113 + 12));
		assertEquals(small, Host.pixel(60 + 6 * 20 + 9, 3 + 12));
		canvas.keyReleased(55);
		Host.frames(canvas, 0, 0, 0);
		assertEquals(32, GameScreen.state);
		assertEquals(13, DealLogic.handCount);
		assertEquals(1, DealLogic.handTiles[0]);

		// 未卜先知: key 9, held, shows the player's next three draws (the wall between them is blanked)
		for (int k = 4; k <= 10; k++) {
			DealLogic.wallTiles[DealLogic.wallPos + k] = k == 7 ? GREEN : 0;
		}
		item(6);
		// 72 = 8 | 64: the bits of items 3 and 6.
		assertEquals(72, screen.usedMask);
		canvas.keyPressed(57);
		Host.frames(canvas, 0, 0);
		assertEquals(55, GameScreen.state);
		int large = faceAt(screen.board.largeFaceImage);
		// The three shown draws are 27 px apart, at x 116, 143 and 170.
		for (int x = 116; x <= 170; x += 27) {
			assertEquals(large, Host.pixel(x + 8, 170));
		}
		canvas.keyReleased(57);
		Host.frames(canvas, 0, 0, 0);
		assertEquals(32, GameScreen.state);
		byte next = DealLogic.wallTiles[DealLogic.wallPos + 3];
		Host.frame(canvas, RIGHT_SOFT);
		untilTurn(true);
		assertEquals(next, DealLogic.drawnTile);
	}

	@Test
	public void jinxedSeatCannotSelfDrawAndDeathBlowWinsAtOnce() {
		play();
		quiet(KNIT);
		// Seat 0 draws next after the player, and its next draw is the one 东 it waits on.
		screen.board.seats[0].hand = Host.hand(READY);
		DealLogic.wallTiles[DealLogic.wallPos] = EAST;
		// 晦气水 on the right seat, which then draws its winning 东
		item(4);
		assertEquals(54, GameScreen.state);
		Host.frames(canvas, RIGHT, 0);
		assertEquals(32, GameScreen.state);
		assertEquals(8, screen.menu.itemCounts[4]);
		item(4);
		assertEquals(48, GameScreen.state);
		// back to play; the right soft key discards the drawn 白
		Host.frames(canvas, RIGHT_SOFT, 0, RIGHT_SOFT);
		// Stops early at state 39, the animation a win would start.
		for (int i = 0; i < 100 && DealLogic.discardCount < 2 && GameScreen.state != 39; i++) {
			Host.frame(canvas, 0);
		}
		assertNotEquals(39, GameScreen.state);
		// Seat 0 discarded instead of winning on its 东.
		assertEquals(0, DealLogic.discardOwners[1] & 15);

		// 一击致命 after declaring: only a winning tile is taken, and the next draw is it
		play();
		quiet(READY);
		for (int k = 0; k < 4; k++) {
			DealLogic.wallTiles[DealLogic.wallPos + k] = GREEN;
		}
		// The first four draws are 发, so 东 is reached only through the item.
		DealLogic.wallTiles[DealLogic.wallEnd] = EAST;
		item(5);
		assertEquals(48, GameScreen.state);
		// back to play; key 0 and a discard declare
		Host.frames(canvas, RIGHT_SOFT, 0, 48, RIGHT_SOFT);
		assertTrue(screen.board.playerSeat.declared);
		untilTurn(false);
		item(5);
		assertEquals(50, GameScreen.state);
		pick(0x01);
		// 1万 does not win the READY hand, so it is refused and the tile picker stays open.
		assertEquals(50, GameScreen.state);
		pick(EAST);
		assertEquals(8, screen.menu.itemCounts[5]);
		for (int i = 0; i < 20 && GameScreen.state != 39; i++) {
			Host.frame(canvas, 0);
		}
		assertEquals(39, GameScreen.state);
		assertEquals(1, DealLogic.winner);
		assertEquals(EAST, DealLogic.winningTile);
	}

	@Test
	public void gamblerModeBuysAPatternAndDealsTowardIt() {
		// leaving the shop deals a plain hand
		play();
		assertEquals(3, screen.gameMode);
		assertEquals(-1, screen.dealPattern);
		assertEquals(999, screen.menu.points);
		quiet(KNIT);
		Host.frames(canvas, LEFT_SOFT, 0, UP, FIRE, 0);
		assertEquals(1, GameScreen.state);

		Host.frames(canvas, DOWN, DOWN, DOWN, FIRE, 0);
		assertEquals(49, GameScreen.state);
		// With level 12, FIRE on the first pattern buys nothing.
		screen.menu.level = 12;
		Host.frames(canvas, FIRE, 0);
		assertEquals(49, GameScreen.state);
		assertEquals(999, screen.menu.points);
		// the list wraps over 38 patterns: up from 01 is 38 三风刻, 12 fan
		Host.frames(canvas, UP, FIRE, 0);
		assertEquals(37, screen.dealPattern);
		assertEquals(999 - 36, screen.menu.points);
		deal();
		// The hand dealt toward pattern 37, in sorted tile order.
		byte[] preset = {0x01, 0x02, 0x03, 0x31, 0x31, 0x31, 0x32, 0x32, 0x32, 0x33, 0x33, 0x35, 0x35};
		byte[] dealt = new byte[13];
		System.arraycopy(DealLogic.handTiles, 0, dealt, 0, 13);
		assertArrayEquals(preset, dealt);
	}
}

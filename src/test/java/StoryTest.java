/*
 * Drives story mode through GameCanvas.paint and keyPressed/keyReleased one frame at a time,
 * reading back what was drawn through a recording Graphics. Each frame clears the shared text
 * buffer, so the helpers return only the text of the frames they ran. Story state lives in the
 * EventScreen menu and in GameScreen statics such as state, enterState and tick, which tests set
 * directly or through reflection to jump to a scene. The tests then press keys until a target
 * state appears and check text, points, progress arrays and saved record bytes. Because
 * GameScreen.state is static, every helper asserts the state it waited for.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Story mode, save and continue, driven frame by frame as GameCanvas.paint does. */
public class StoryTest {
	/**
	 * MIDP-style negative key codes for the directions, fire and the two soft keys. Tests also
	 * send raw codes 35 and 48, which MIDP defines as the # and 0 keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
	/**
	 * Shared by every Rec and cleared at the start of each frame, so it holds only the text of the
	 * latest frame.
	 */
	static final StringBuilder shown = new StringBuilder();
	/**
	 * Identity of the current screen's digit strip, refreshed by menu(); Rec compares images by
	 * reference against it.
	 */
	static Image digits;

	/** Draws on the host's screen; keeps the text drawn and "@x" for each digit-strip draw. */
	static final class Rec extends Graphics {
		/**
		 * Each Rec wraps a fresh Graphics on the host image, so draws also reach the pixels that
		 * Host.pixel reads.
		 */
		final Graphics g = Host.image.getGraphics();
		public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
		public void setColor(int c) { g.setColor(c); }
		public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
		public void setFont(Font f) { g.setFont(f); }
		/**
		 * Only draws of the digit strip are logged, as '@' plus the x position, so digit output
		 * can be checked by where its glyphs land.
		 */
		public void drawImage(Image i, int x, int y, int a) { if (i == digits) shown.append('@').append(x); g.drawImage(i, x, y, a); }
		public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
		public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
		public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
		public void fillArc(int a, int b, int c, int d, int e, int f) { g.fillArc(a, b, c, d, e, f); }
		public void drawString(String s, int x, int y, int a) { shown.append(s).append('|'); g.drawString(s, x, y, a); }
		/**
		 * Routes through drawString so substrings are logged with the same '|' separator.
		 */
		public void drawSubstring(String s, int o, int n, int x, int y, int a) { drawString(s.substring(o, o + n), x, y, a); }
		/**
		 * Characters are appended without a separator, unlike strings.
		 */
		public void drawChar(char c, int x, int y, int a) { shown.append(c); g.drawChar(c, x, y, a); }
	}

	/** One frame with key (0 = none); returns the text it drew. */
	static String frame(GameCanvas c, int key) {
		shown.setLength(0);
		// The key is pressed before paint and released after it, so the screen sees it held for
		// exactly one frame.
		if (key != 0) c.keyPressed(key);
		c.paint(new Rec());
		if (key != 0) c.keyReleased(key);
		return shown.toString();
	}

	/** Frames with these keys; returns the last frame's text. */
	static String keys(GameCanvas c, int... k) {
		String t = "";
		// Only the last frame's text is kept; earlier frames' output is discarded.
		for (int key : k) t = frame(c, key);
		return t;
	}

	/** Fire (every other frame) until state s; returns all text drawn on the way. */
	static String until(GameCanvas c, int s, int max) {
		StringBuilder t = new StringBuilder();
		// Alternating FIRE with empty frames makes each FIRE a separate press. The loop stops at
		// state s or after max frames, and the assert that follows turns a timeout into a failure.
		for (int i = 0; i < max && GameScreen.state != s; i++) t.append(frame(c, i % 2 == 0 ? FIRE : 0));
		assertEquals(s, GameScreen.state);
		return t.toString();
	}

	static EventScreen menu(GameCanvas c) {
		// Refreshes the digit strip reference for Rec, which is why tests call menu(c) before
		// frames whose digit draws they inspect.
		digits = GameStartTest.screenOf(c).digitStrip;
		return GameStartTest.screenOf(c).menu;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// The field is always looked up on EventScreen.class, so o must be an EventScreen. A wrong
		// T fails with ClassCastException at the caller's assignment.
		java.lang.reflect.Field f = EventScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** A new story, skipped to the map on day d at 9 o'clock at place h. */
	static GameCanvas onMap(int d, int h) {
		GameCanvas c = Host.toMenu();
		// From the main menu, FIRE starts a story and the right soft key skips the opening
		// straight to the map, state 16.
		keys(c, FIRE, 0, RSOFT, 0);
		assertEquals(16, GameScreen.state);
		menu(c).day = d;
		// Hour index 1 is shown as 9 o'clock: the meeting text below renders hour h as 8 + h.
		menu(c).hour = 1;
		menu(c).place = h;
		return c;
	}

	/** Day 0 ends at 22 o'clock; the first morning starts quest 1, whose first deal needs 8 fan. */
	static GameCanvas toQuest1() {
		GameCanvas c = onMap(0, 15);
		// Hour 14 is 22 o'clock (8 + 14), so pressing on through state 21 ends day 0 and begins
		// day 1.
		menu(c).hour = 14;
		until(c, 21, 30);
		assertEquals(1, menu(c).day);
		return c;
	}

	/** Before the deal's first draw: seat draws first, and its draw completes 11123456788899 (pure one suit). */
	static void winNextDraw(GameCanvas c, int seat) {
		// Advances until the deal is about to enter state 32, at most 80 frames, before the hand
		// is replaced.
		for (int i = 0; i < 80 && GameScreen.enterState != 32; i++) frame(c, i % 2 == 0 ? FIRE : 0);
		Pile p = GameStartTest.screenOf(c).board.seats[seat];
		long h = 0;
		// Adds kinds 1 to 9 of suit 0 one copy at a time: 1×3, 2–7 once, 8×3, 9 once, for 13 tiles
		// in hand[0].
		for (int t : new int[] {1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 9}) h = DealLogic.addTile(h, t);
		p.hand = new long[] {h, 0, 0, 0};
		p.meldCount = 0;
		DealLogic.turn = seat;
		DealLogic.drawnTile = 0;
		// Both wall ends hold kind 9, so the next draw completes the hand whichever end it is
		// taken from.
		DealLogic.wallTiles[DealLogic.wallPos] = DealLogic.wallTiles[DealLogic.wallEnd] = 9;
		until(c, 43, 40);
		// Plain frames only, so no extra key reaches the result screen, state 44.
		for (int i = 0; i < 20 && GameScreen.state != 44; i++) frame(c, 0);
		assertEquals(44, GameScreen.state);
	}

	/** The emulator started again: a new canvas over the same record store, at the main menu. */
	static GameCanvas restart() {
		// Clears the pending state so the new canvas does not resume the old screen.
		GameScreen.enterState = -1;
		GameCanvas c = new GameCanvas();
		// Waits up to 100 frames for state 7, then the right soft key and key 35 (#) reach the
		// main menu, state 1.
		for (int i = 0; i < 100 && GameScreen.state != 7; i++) frame(c, 0);
		keys(c, RSOFT, 0, 35, 0);
		assertEquals(1, GameScreen.state);
		return c;
	}

	@Test
	public void newStoryPlaysOpeningAndAsksBeforeOverwritingASave() {
		GameCanvas c = Host.toMenu();
		EventScreen m = menu(c);
		// FIRE on the main menu starts a new story; hour stays -1 while the opening plays.
		assertTrue(keys(c, FIRE, 0).contains("新学期开始了"));
		assertEquals(-1, m.hour);
		assertTrue(keys(c, FIRE, 0).contains("听说学校里流行打麻将"));
		keys(c, RSOFT, 0);
		assertEquals(16, GameScreen.state);
		assertEquals(0, m.hour);
		// The story menu's second entry saves; the 20 empty frames after it let the saved message
		// clear.
		keys(c, LSOFT, 0, DOWN, FIRE);
		keys(c, new int[20]);
		keys(c, UP, UP, FIRE, 0);
		assertEquals(1, GameScreen.state);
		// With a save present, starting a new story first asks before overwriting; the right soft
		// key declines and stays on the main menu.
		assertTrue(keys(c, UP, FIRE, 0).contains("原记录将被覆盖"));
		assertFalse(keys(c, RSOFT, 0).contains("原记录将被覆盖"));
		assertEquals(1, GameScreen.state);
		assertTrue(keys(c, FIRE, 0, FIRE, 0).contains("新学期开始了"));
		assertEquals(-1, m.hour);
		keys(c, FIRE, 0, FIRE, 0, FIRE, 0);
		assertEquals(16, GameScreen.state);
	}

	@Test
	public void mapMovesEntersPlacesMeetsAndEndsTheDayAtHome() throws Exception {
		GameCanvas c = onMap(0, 14);
		EventScreen m = menu(c);
		// Pairs of key and expected place index; each move must also draw the new place's name
		// followed by '|'.
		int[] moves = {UP, 10, UP, 6, DOWN, 10, DOWN, 14, DOWN, 2, UP, 14, LEFT, 15, LEFT, 12, RIGHT, 15, RIGHT, 14};
		for (int i = 0; i < moves.length; i += 2) {
			String t = keys(c, moves[i], 0);
			assertEquals(moves[i + 1], m.place);
			assertTrue(t.contains(m.placeNames.lineAt(m.place) + "|"));
		}
		m.day = 12;
		// Day 12 is drawn from the digit strip, at x positions 153 and 152.
		assertTrue(keys(c, 0).contains("@153@152"));
		// The dial index is 8 + hour, so hour 1 shows hand 9 and, after entering a place costs one
		// hour, hour 2 shows hand 10.
		clock(c, m, 9);
		m.day = 0;
		assertTrue(keys(c, FIRE, 0).contains("这里现在没有什么事情"));
		keys(c, FIRE, 0);
		assertEquals(16, GameScreen.state);
		assertEquals(2, m.hour);
		frame(c, 0);
		clock(c, m, 10);
		m.day = 1;
		m.progress[1] = 1;
		// The meeting for quest slot 1 is set to the current hour 2 and place 14, so entering the
		// place triggers it.
		StoryTest.<byte[]>field(m, "meetHours")[1] = 2;
		StoryTest.<byte[]>field(m, "meetPlaces")[1] = 14;
		assertTrue(keys(c, FIRE, 0).contains("见到小薇了,玩一|局么？"));
		// RIGHT then FIRE returns to the map, and the hour still advances from 2 to 3.
		keys(c, RIGHT, FIRE, 0);
		assertEquals(16, GameScreen.state);
		assertEquals(3, m.hour);
		// Hour 14 is 22 o'clock; the next place entered ends the day and sends the player home to
		// place 0 on the next day.
		m.hour = 14;
		keys(c, LEFT, FIRE, 0);
		assertTrue(until(c, 16, 20).contains("天色已晚"));
		assertEquals(2, m.day);
		assertEquals(0, m.hour);
		assertEquals(0, m.place);
	}

	/** The clock hand for hour h of the dial is the icon drawn for that hour. */
	private static void clock(GameCanvas c, EventScreen m, int h) throws Exception {
		// Selects dial frame h and compares its pixel (2,2) with the screen pixel at the dial
		// centre (210,34) shifted by that hour's stored offsets. The alpha byte is masked off
		// before comparing.
		byte[] x = field(m, "xOffsets"), y = field(m, "yOffsets");
		GameScreen s = GameStartTest.screenOf(c);
		s.iconBank.select(h);
		int[] rgb = new int[1];
		s.iconBank.image.getRGB(rgb, 0, 1, 2, 2, 1, 1);
		assertEquals(rgb[0] & 0xFFFFFF, Host.pixel(210 + x[h], 34 + y[h]));
	}

	@Test
	public void questDealPassesFailsAndSetsTheNextMeeting() throws Exception {
		GameCanvas c = toQuest1();
		EventScreen m = menu(c);
		String t = frame(c, 0);
		// Quest 1 has no pattern requirement, so no 详情 option appears on its card.
		assertTrue(t.contains("番数要求:8|番型要求:无要求|开始|"));
		assertFalse(t.contains("详情"));
		frame(c, FIRE);
		// Seat 1 is the player, so the forced self-drawn win counts for the quest.
		winNextDraw(c, 1);
		assertTrue(keys(c, 0).contains("玩家和"));
		assertTrue(keys(c, FIRE, 0).contains("合计|" + DealLogic.total));
		assertTrue(keys(c, FIRE, 0).contains("恭喜！过了一关！"));
		// The asserted payout is three times the deal's fan total, plus 24, plus 100, added to the
		// starting 100 points.
		int won = 3 * DealLogic.total + 24 + 100;
		keys(c, RSOFT, 0);
		assertEquals(23, GameScreen.state);
		assertEquals(2, m.progress[0]);
		assertEquals(100 + won, m.points);
		// On the meeting screen (state 23) the next meeting's hour index and place are held in
		// GameScreen.tick and the cursor; the text shows the hour as 8 + hour.
		int hour = GameScreen.tick, place = GameStartTest.screenOf(c).cursor;
		assertTrue(frame(c, 0).contains("下次 " + (8 + hour) + " 点在|" + m.placeNames.lineAt(place) + " 见面。"));
		keys(c, FIRE, 0);
		assertEquals(16, GameScreen.state);
		assertEquals(1, m.hour);
		m.hour = hour;
		m.place = place;
		assertTrue(keys(c, FIRE, 0).contains("见到心如了"));
		// Quest 2 requires a pattern, so 详情 is offered, and the right soft key opens the fan book
		// (state 8) at 75.缺一门.
		assertTrue(keys(c, FIRE, 0).contains("番型要求:缺一门|开始|详情|"));
		assertTrue(keys(c, RSOFT, 0).contains("75.缺一门"));
		assertEquals(8, GameScreen.state);
		keys(c, RSOFT, 0);
		assertEquals(21, GameScreen.state);
		frame(c, FIRE);
		// Seat 0 wins this time, so the quest fails with 没有达到要求 and progress[0] stays at 2.
		winNextDraw(c, 0);
		assertTrue(keys(c, FIRE, 0, FIRE, 0).contains("没有达到要求"));
		assertTrue(keys(c, RSOFT, 0).contains("还要继续玩么？"));
		// Key 48 (0) opens the schedule, state 20, listing this meeting's partner, hour 8 + hour,
		// and place.
		assertTrue(keys(c, 48, 0).contains("心如|" + (8 + hour) + "点|" + m.placeNames.lineAt(place) + "|？？|"));
		assertEquals(20, GameScreen.state);
		keys(c, RSOFT, 0, RSOFT, 0);
		assertEquals(23, GameScreen.state);
		keys(c, FIRE, 0);
		assertEquals(16, GameScreen.state);
		assertEquals(2, m.progress[0]);
		// The failed deal is recorded as one in stats[5].
		assertEquals(1, StoryTest.<int[]>field(m, "stats")[5]);
	}

	@Test
	public void storyMenuSavesShowsScheduleAndLeaves() throws Exception {
		GameCanvas c = onMap(3, 6);
		EventScreen m = menu(c);
		assertTrue(keys(c, LSOFT, 0).contains("继续游戏"));
		keys(c, FIRE, 0);
		assertTrue(keys(c, LSOFT, 0, DOWN, 0).contains("记录进度"));
		assertTrue(keys(c, FIRE, 0).contains("记录完毕"));
		// Saving writes record bytes: byte 17 holds 1, and byte 33 matches day 3 set by onMap.
		assertEquals(1, GameCanvas.getByte(17));
		assertEquals(3, GameCanvas.getByte(33));
		keys(c, new int[20]);
		assertTrue(keys(c, DOWN, 0).contains("日程 表"));
		// Every one of the six schedule entries shows ？？ because no meeting is arranged.
		assertTrue(keys(c, FIRE, 0).contains("？？|？？|？？|？？|？？|？？|"));
		assertEquals(20, GameScreen.state);
		keys(c, RSOFT, 0, DOWN, DOWN, DOWN, DOWN, FIRE, 0);
		assertEquals(8, GameScreen.state);
		// The options screen turns the volume from 255 to 0, and FIRE then leaves to the main
		// menu.
		keys(c, RSOFT, 0, UP, UP, FIRE, 0);
		assertEquals(255, GameCanvas.volume);
		keys(c, FIRE, 0, DOWN, FIRE, 0);
		assertEquals(0, GameCanvas.volume);
		assertEquals(1, GameScreen.state);
		keys(c, FIRE, 0);
		assertEquals(16, GameScreen.state);
		// The story menu's fourth entry ends the day at once, returning to place 0.
		assertTrue(keys(c, LSOFT, 0, DOWN, DOWN, DOWN, FIRE, 0).contains("天色已晚"));
		assertEquals(0, m.place);
	}

	@Test
	public void shopSlotMachineAndHallOfFame() throws Exception {
		GameCanvas c = onMap(1, 5);
		EventScreen m = menu(c);
		int[] stats = field(m, "stats");
		// Place 5 opens the shop, state 26, within six frames; one purchase of item 0 costs 5 of
		// the 100 points.
		assertTrue(until(c, 26, 6).contains("0个|价格|5点|100点|"));
		assertTrue(keys(c, FIRE, 0).contains("1个|价格|5点|95点|"));
		assertEquals(1, m.itemCounts[0]);
		m.points = 7;
		// With only 7 points, item 4 cannot be bought, and neither its count nor the points
		// change.
		keys(c, DOWN, FIRE, 0);
		assertEquals(0, m.itemCounts[4]);
		assertEquals(7, m.points);
		keys(c, RSOFT, 0);
		m.place = 13;
		assertTrue(until(c, 27, 6).contains("游戏厅"));
		// FIRE is pressed only while subState is 0, until the cursor reaches 4; this costs one of
		// the 7 points.
		for (int i = 0; i < 60 && GameStartTest.screenOf(c).cursor < 4; i++) frame(c, GameScreen.subState == 0 ? FIRE : 0);
		assertEquals(6, m.points);
		int[] reels = field(m, "reels");
		reels[0] = reels[2] = 0;
		// Forcing the reels to 0, 72, 0 makes the spin award item 6 and count one win in stats[7].
		reels[1] = 72;
		StringBuilder t = new StringBuilder();
		for (int i = 0; i < 30; i++) t.append(frame(c, 0));
		assertTrue(t.toString().contains("中了 未卜先知"));
		assertEquals(1, m.itemCounts[6]);
		assertEquals(1, stats[7]);
		keys(c, RSOFT, 0);
		m.place = 12;
		stats[3] = 7;
		// Place 12 is the hall of fame, state 28, which shows stats[3] as the win count; FIRE
		// pages through and wraps back.
		assertTrue(until(c, 28, 6).contains("和牌次数:|7 次|"));
		assertTrue(keys(c, FIRE, 0).contains("老虎机中奖:|1 次|"));
		assertTrue(keys(c, FIRE, 0).contains("和牌次数:"));
		keys(c, RSOFT, 0);
		assertEquals(16, GameScreen.state);
	}

	@Test
	public void questsUnlockAndLevelTwelveSwitchesToThePatternShop() throws Exception {
		GameCanvas c = onMap(1, 5);
		EventScreen m = menu(c);
		int[] stats = field(m, "stats");
		// Each block raises a statistic, visits a place and returns to the map, after which the
		// matching progress slot goes from -1 to 0.
		stats[6] = 245;
		until(c, 26, 6);
		keys(c, FIRE, RSOFT);
		until(c, 16, 10);
		assertEquals(0, m.progress[3]);
		stats[7] = 10;
		m.points = 0;
		m.place = 13;
		until(c, 27, 6);
		keys(c, RSOFT);
		until(c, 16, 10);
		assertEquals(0, m.progress[4]);
		stats[4] = 10;
		stats[5] = 20;
		m.place = 12;
		until(c, 28, 6);
		keys(c, RSOFT);
		until(c, 16, 10);
		assertEquals(0, m.progress[1]);
		// progress[5] stays -1 on the first hall visit and only becomes 0 on the next one.
		assertEquals(-1, m.progress[5]);
		until(c, 28, 6);
		keys(c, RSOFT);
		until(c, 16, 10);
		assertEquals(0, m.progress[5]);
		// All 16 low bits set except bit 7, before visiting place 7.
		stats[2] = 0xFFFF & ~(1 << 7);
		m.place = 7;
		keys(c, FIRE, 0);
		until(c, 16, 10);
		assertEquals(0, m.progress[2]);
		// At level 12, place 9 switches mode to 1 and moves the player to place 10, shown as 俱乐部;
		// a meeting there then starts state 49.
		m.level = 12;
		m.place = 9;
		keys(c, FIRE, 0);
		assertTrue(until(c, 16, 12).contains("俱乐部"));
		assertEquals(1, m.mode);
		assertEquals(10, m.place);
		m.progress[0] = 1;
		StoryTest.<byte[]>field(m, "meetHours")[0] = (byte) m.hour;
		StoryTest.<byte[]>field(m, "meetPlaces")[0] = 10;
		keys(c, FIRE, 0, FIRE, 0, FIRE, 0);
		assertEquals(49, GameScreen.state);
	}

	@Test
	public void endingAfterDayThirtyUnlocksGamblerModeAndDebtEndsTheGame() throws Exception {
		GameCanvas c = onMap(30, 0);
		EventScreen m = menu(c);
		m.hour = 14;
		m.progress[1] = 100;
		// Reads the expected epilogue line from resource 1 before the bank is loaded again.
		String epilogue = new TextTable(m.images.open(1)).lineAt(1);
		m.images.load();
		until(c, 18, 10);
		StringBuilder t = new StringBuilder();
		// Runs up to 600 plain frames, until sceneState 4 has shown for at least one tick.
		for (int i = 0; i < 600 && (m.sceneState != 4 || GameScreen.tick < 1); i++) t.append(frame(c, 0));
		assertTrue(t.toString().contains("-  终  -"));
		assertTrue(t.toString().contains(epilogue));
		// Record byte 1 is only set once FIRE leaves the ending, and the newly offered fourth
		// main-menu entry leads to state 49.
		assertEquals(0, GameCanvas.getByte(1));
		keys(c, FIRE, 0);
		assertEquals(1, GameScreen.state);
		assertEquals(1, GameCanvas.getByte(1));
		keys(c, DOWN, DOWN, DOWN, FIRE, 0);
		assertEquals(49, GameScreen.state);

		c = toQuest1();
		m = menu(c);
		// Starting with 5 points, a failed first quest deal drives points negative and reaches
		// state 18 without the 终 ending; byte 1 is reset to 0.
		m.points = 5;
		frame(c, FIRE);
		winNextDraw(c, 0);
		keys(c, FIRE, 0, FIRE, 0, RSOFT, 0);
		assertEquals(18, GameScreen.state);
		assertTrue(m.points < 0);
		assertFalse(keys(c, 0, 0, 0).contains("终"));
		keys(c, FIRE, 0);
		assertEquals(1, GameScreen.state);
		assertEquals(0, GameCanvas.getByte(1));
	}

	@Test
	public void continueAfterRestartRestoresTheSavedStory() throws Exception {
		GameCanvas c = onMap(9, 6);
		EventScreen m = menu(c);
		m.hour = 3;
		m.points = 77;
		m.level = 5;
		m.progress[0] = 2;
		m.progress[2] = 100;
		m.itemCounts[3] = 4;
		StoryTest.<byte[]>field(m, "meetHours")[0] = 11;
		StoryTest.<int[]>field(m, "stats")[3] = 7;
		// The story menu's second entry saves these values before the restart reloads them.
		keys(c, LSOFT, 0, DOWN, FIRE, 0);
		c = restart();
		m = menu(c);
		// After a restart with a save, the main menu cursor starts on the second entry, continue.
		assertEquals(1, GameStartTest.screenOf(c).cursor);
		String t = keys(c, FIRE, 0);
		assertTrue(t.contains(m.placeNames.lineAt(6) + "|") && t.contains("点券:77|"));
		assertEquals(9, m.day);
		assertEquals(3, m.hour);
		assertEquals(6, m.place);
		assertEquals(5, m.level);
		// Untouched quest slots come back as -1, just as set at the start of a story.
		assertArrayEquals(new byte[] {2, -1, 100, -1, -1, -1}, m.progress);
		assertArrayEquals(new byte[] {0, 0, 0, 4, 0, 0, 0}, m.itemCounts);
		assertEquals(11, StoryTest.<byte[]>field(m, "meetHours")[0]);
		assertEquals(7, StoryTest.<int[]>field(m, "stats")[3]);
	}
}

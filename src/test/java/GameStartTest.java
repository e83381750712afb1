/*
 * Walks the screens around play through GameCanvas and GameScreen's static state: loading into the
 * sound prompt (7), the title (0), the eight-entry main menu (1), help, the sound toggle, pause on
 * hide and exit. Most tests step frames with Host; the exit test runs the whole MIDlet under
 * MicroEmulator, whose loop runs on its own thread, so it polls with sleeps. Each fresh canvas
 * follows deleted record stores and GameScreen.enterState set to -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** Loading, sound prompt, title and main menu, help, sound, pause and exit. */
public class GameStartTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@Test
	public void loadingEndsInSoundPromptThenTitleThenMenu() {
		Host.start();
		// With no record store there is no save and no finished story, which the greyed entries
		// below depend on.
		MIDletBridge.getRecordStoreManager().deleteStores();
		GameScreen.enterState = -1;
		GameCanvas canvas = new GameCanvas();
		int loadingFrames = 0;
		while (GameScreen.state != 7 && loadingFrames < 100) {
			Host.frame(canvas, 0);
			loadingFrames++;
		}
		assertEquals(7, GameScreen.state);
		assertTrue(loadingFrames > 10);
		// LEFT_SOFT answers the prompt with sound on (255); Host.toMenu answers with RIGHT_SOFT,
		// leaving volume 0.
		Host.frames(canvas, LEFT_SOFT, 0);
		assertEquals(255, GameCanvas.volume);
		assertEquals(0, GameScreen.state);
		Host.frames(canvas, 35, 0);
		assertEquals(1, GameScreen.state);
		assertEquals(0, cursor(canvas));

		// eight entries, wrapping both ways
		Host.frame(canvas, UP);
		assertEquals(7, cursor(canvas));
		for (int i = 0; i < 8; i++) {
			Host.frame(canvas, DOWN);
		}
		assertEquals(7, cursor(canvas));
		// DOWN wraps from 7 to entry 0, whose enabled colour is sampled; entries 1 and 3 differ
		// from it and ignore FIRE.
		Host.frames(canvas, DOWN, 0);
		int enabledCard = Host.pixel(60, 230);
		// 继续游戏 without a save and 赌神模式 before the story is finished are greyed and do nothing
		Host.frames(canvas, DOWN, 0);
		assertNotEquals(enabledCard, Host.pixel(60, 230));
		Host.frames(canvas, FIRE, 0);
		assertEquals(1, GameScreen.state);
		Host.frames(canvas, DOWN, DOWN, 0);
		assertNotEquals(enabledCard, Host.pixel(60, 230));
		Host.frames(canvas, FIRE, 0);
		assertEquals(1, GameScreen.state);
	}

	@Test
	public void helpPagesSixteenLinesAndReturns() {
		GameCanvas canvas = Host.toMenu();
		// Four UP presses from entry 0 wrap to entry 4, help.
		Host.frames(canvas, UP, UP, UP, UP, FIRE, 0);
		assertEquals(4, GameScreen.state);
		int arrow = 1393602;
		// The arrow colour marks the right edge on the first page, the left edge on the next, and
		// a further RIGHT moves nothing.
		assertEquals(arrow, Host.pixel(233, 157));
		assertNotEquals(arrow, Host.pixel(6, 157));
		Host.frames(canvas, RIGHT, 0);
		assertEquals(arrow, Host.pixel(6, 157));
		assertNotEquals(arrow, Host.pixel(233, 157));
		Host.frames(canvas, RIGHT, 0);
		assertNotEquals(arrow, Host.pixel(233, 157));
		Host.frames(canvas, LEFT, 0);
		assertEquals(arrow, Host.pixel(233, 157));
		Host.frames(canvas, RIGHT_SOFT, 0);
		assertEquals(1, GameScreen.state);
	}

	@Test
	public void soundEntryTogglesVolume() {
		GameCanvas canvas = Host.toMenu();
		assertEquals(0, GameCanvas.volume);
		// Two UP presses reach entry 6, which toggles volume between 0 and 255 and stays in the
		// menu.
		Host.frames(canvas, UP, UP, FIRE, 0);
		assertEquals(255, GameCanvas.volume);
		Host.frames(canvas, FIRE, 0);
		assertEquals(0, GameCanvas.volume);
		assertEquals(1, GameScreen.state);
	}

	@Test
	public void hidingPausesAndLeftSoftKeyResumes() {
		GameCanvas canvas = Host.toMenu();
		canvas.hideNotify();
		Host.frames(canvas, FIRE, 0);
		// While paused the frame is black at (120, 100) and FIRE leaves the cursor at 0.
		assertEquals(0, Host.pixel(120, 100));
		assertEquals(0, cursor(canvas));
		Host.frames(canvas, LEFT_SOFT, 0);
		assertNotEquals(0, Host.pixel(120, 100));
		assertEquals(1, GameScreen.state);
	}

	@Test
	public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
		Host.start();
		MIDletBridge.getRecordStoreManager().deleteStores();
		GameScreen.enterState = -1;
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		Gamelet midlet;
		try {
			midlet = new Gamelet();
		} finally {
			// The thread's MIDlet context is set only for the constructor and cleared even when it
			// throws.
			MIDletBridge.setThreadMIDletContext(null);
		}
		MIDletBridge.getMIDletAccess(midlet).startApp();
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		waitFor(7);
		GameCanvas canvas = (GameCanvas) display.getCurrent();
		// RIGHT_SOFT leaves the sound prompt, FIRE the title, and UP from entry 0 wraps to entry
		// 7, which FIRE chooses to exit.
		press(display, RIGHT_SOFT);
		waitFor(0);
		press(display, FIRE);
		waitFor(1);
		press(display, UP);
		press(display, FIRE);
		// Polls up to five seconds for the bridge to drop this MIDlet.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(50);
		}
		assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
		// the launcher hid the canvas, and the pause it set is static: the next test's game starts unpaused
		canvas.showNotify();
	}

	private static void waitFor(int state) throws InterruptedException {
		for (int i = 0; i < 200 && GameScreen.state != state; i++) {
			Thread.sleep(50);
		}
		assertEquals(state, GameScreen.state);
	}

	private static void press(DisplayAccess display, int key) throws InterruptedException {
		display.keyPressed(key);
		display.keyReleased(key);
		// The sleep gives the MIDlet's own thread frames to act on the key before the next press.
		Thread.sleep(300);
	}

	private static int cursor(GameCanvas canvas) {
		return screenOf(canvas).cursor;
	}

	static GameScreen screenOf(GameCanvas canvas) {
		try {
			// screen is read by reflection, and any failure fails the test as an AssertionError.
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("screen");
			f.setAccessible(true);
			return (GameScreen) f.get(canvas);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

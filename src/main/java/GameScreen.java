/*
 * Runs the screen state machine of a tile game. `load` and `initSounds` fill the image banks, text
 * tables and sounds, and then `paint` draws and handles input for the current state once per call.
 * Within this class, `state` changes only in `enterPending`, which applies a target that
 * `setPending` stored in `enterState`, remembers `previousState`, clears `tick` and `subState` and
 * runs the entry setup for the new state. The fields `state`, `tick`, `subState` and `cursor` are
 * shared by every paint helper, and each state gives `tick`, `subState` and `cursor` its own
 * meaning. Table play, claims, items and move animations pass control among states 32 to 58, while
 * `KlondikeBoard` and `DealLogic` hold the game data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	/**
	 * `state` is the screen being painted, and `enterState` is a requested next screen or -1 for
	 * none. `previousState` is where back keys in sub-screens return. `tick` and `subState` are
	 * per-state counters that are zeroed on every entry.
	 */
	public static int state, enterState = -1, previousState = -1, tick, subState;

	/**
	 * Selection index whose range depends on the state: a menu entry, a bit position in a move
	 * mask, a pattern index, or the step number of the deal animation, which starts at -2.
	 */
	public int cursor;

	/**
	 * Set to 1 by the first two main-menu entries, to 2 by the entry that deals at once, and to 3
	 * by the entry that opens the pattern shop first. Mode 2 disables the item entry of the
	 * in-game menu.
	 */
	public byte gameMode;

	public KlondikeBoard board;

	public EventScreen menu;

	public ImageBank titleBank, iconBank;

	// four characters per menu entry
	public static String menuLabels = "    重新开始继续游戏自由模式赌神模式游戏帮助番形介绍退出游戏使用物品记录进度日程 表回到宿舍音效 开音效 关记录完毕";

	private TextTable tipText, textTable;
	private Image fillImage, cornerImage, hEdgeImage, vEdgeImage;
	public Image digitStrip;
	/**
	 * `maxLines` is the line count of `textTable`, and `pageCount` is that count split into
	 * 16-line pages, rounded up.
	 */
	private int pageIndex, pageCount, maxLines;
	/**
	 * `usedMask` has one bit per item index, set when that item is used, and it blocks a second
	 * use until `startGame` clears it. `dealPattern` is a bought `fanTable` entry, or -1 for none.
	 * A positive `bookEntry` is one more than the pattern that the book opens on.
	 */
	public int bobPhase, claimTile, dealPattern, bookEntry, chosen, usedMask;
	/**
	 * `startMove` stores `moveTile`, `moveMeld`, `moveFrom` and `moveTo` for `paintMoveAnim`.
	 * `tipTicks` counts down the frames of a showing tip, `tipIndex` selects its text and
	 * `tipSeat` selects its pointer offsets.
	 */
	private int moveTile, moveMeld, moveFrom, moveTo, tipTicks, tipIndex, tipSeat;
	public TextTable patternText, itemHelp;
	// four characters per item name
	public String itemNames = "偷天换日移花接木点石成金透视眼镜晦气水 一击致命未卜先知";

	/**
	 * Read here as the player's tile given up by the tile items: it goes back into the wall, into
	 * a discard slot or into an opponent's hand, and `paintPlaceTile` removes it from the player's
	 * hand. `placedTile` is the tile received in exchange.
	 */
	public byte chosenTile;
	private byte placedTile;

	/**
	 * Hand slot where `placedTile` lands. A value equal to `DealLogic.handCount` means the
	 * drawn-tile slot rather than a hand slot.
	 */
	public int dropIndex;
	public Sound soundMusic, soundWin, soundSelect, soundError, soundDeny;
	/**
	 * Five sounds each. `startMove` uses `dropSounds` when the target seat is 1 and `pickSounds`
	 * otherwise.
	 */
	public Sound[] pickSounds, dropSounds;

	/**
	 * Sets `state` to -1, which no case of `paint` handles, so nothing is drawn until a pending
	 * state has been entered.
	 */
	public GameScreen(GameCanvas c) {
		state = -1;
	}

	/**
	 * Reads the 'r' bank item by item: a board table stream, eleven images, then seven more
	 * streams for the fan table, menu tables, place names, help text, tips, pattern text and item
	 * help. Each `openStream` and `nextImage` call takes no argument, so which item each reader
	 * gets depends only on call order, and reordering these lines hands readers the wrong data.
	 * Must run before `initSounds`, which stores banks into the `menu` created here.
	 */
	public final void load() throws Exception {
		GameCanvas.loadRecord();

		menu = new EventScreen(this);
		board = new KlondikeBoard(this);

		ImageBank resource;
		resource = new ImageBank('r', 0, 0);
		board.loadTables(resource.openStream());

		fillImage = resource.nextImage();
		cornerImage = resource.nextImage();
		hEdgeImage = resource.nextImage();
		vEdgeImage = resource.nextImage();
		digitStrip = resource.nextImage();
		
		board.largeBodyImage = resource.nextImage();
		board.handBodyImage = resource.nextImage();
		board.smallBodyImage = resource.nextImage();
		board.blankImage = resource.nextImage();
		board.largeFaceImage = resource.nextImage();
		board.smallFaceImage = resource.nextImage();


		DealLogic.loadFanTable(resource.openStream());

		menu.readTables(resource.openStream());
		menu.placeNames = new TextTable(resource.openStream());

		textTable = new TextTable(resource.openStream());
		maxLines = textTable.count;
		// Rounds up to whole pages. For example, 40 lines give 40 / 16 = 2 with a remainder of 8,
		// so `pageCount` becomes 3.
		pageCount = textTable.count / 16;
		if (maxLines % 16 != 0) {
			pageCount++;
		}

		tipText = new TextTable(resource.openStream());

		patternText = new TextTable(resource.openStream());
		itemHelp = new TextTable(resource.openStream());

		resource.load();

		(resource = new ImageBank('g', 18, 3)).load();
		board.imageBank = resource;
	}

	/**
	 * Loads the 'd', 's' and 'b' banks and shares them with `menu`: `titleBank` also serves as its
	 * overlays and `iconBank` as its icons, so `load` must have created `menu` first. It then
	 * builds five single sounds and two sets of five, with `pickSounds` on ids 110 to 114 and
	 * `dropSounds` on ids 120 to 124.
	 */
	public final void initSounds() throws Exception {
		ImageBank resource;
		(resource = new ImageBank('d', 0, 0)).load();
		menu.images = resource;

		(resource = new ImageBank('b', 32, 3)).load();
		titleBank = resource;

		(resource = new ImageBank('s', 57, 9)).load();
		iconBank = resource;
		menu.overlays = titleBank;
		menu.icons = iconBank;


		soundMusic = new Sound(1);
		soundWin = new Sound(2);
		soundSelect = new Sound(3);
		soundError = new Sound(104);
		soundDeny = new Sound(5);

		pickSounds = new Sound[5];
		dropSounds = new Sound[5];
		for (int i = 0; i < 5; i++) {
			pickSounds[i] = new Sound(110 + i);
			dropSounds[i] = new Sound(120 + i);
		}
	}

	/**
	 * Does nothing while no request is pending. Otherwise it switches to `enterState`, keeps the
	 * old state in `previousState`, clears the request and both counters, and then runs the entry
	 * setup of the new state below.
	 */
	public final void enterPending() {
		if (enterState < 0) {
			return;
		}
		// Back keys in several sub-screens call `setPending(previousState)`, so this is the screen
		// they return to.
		previousState = state;
		state = enterState;
		enterState = -1;
		tick = 0;
		subState = 0;

		switch (state) {
			case 0:
				cursor = 0;
				GameCanvas.playLoop(soundMusic);
				break;

			case 1:
				GameCanvas.stopSound();
				// The continue entry is preselected when saved byte 17 is positive, which is the
				// same test `paintMenu` uses to allow continuing.
				cursor = GameCanvas.getByte(17) > 0 ? 1 : 0;
				break;

			case 4:
				pageIndex = 0;
				break;
			case 7:
				// The sound prompt returns to `previousState` when it closes, so with no earlier
				// state (-1) it falls back to the title screen 0.
				if(previousState < 0)
				  previousState = 0;
				break;

			case 8:
				cursor = 0;
				// When bookEntry is positive the pattern book opens straight on entry bookEntry - 1, in
				// detail view (tick 1). Otherwise it opens on the list at entry 0.
				if (bookEntry > 0) {
					cursor = bookEntry - 1;
					tick = 1;
				}
				break;

			case 16:
				GameCanvas.playLoop(soundMusic);
				break;

			case 17:
				break;

			case 18:
				menu.sceneState =2;
				// A negative point balance skips loading the ending text and plays the deny sound
				// instead.
				if (menu.points >= 0) {
					GameCanvas.playLoop(soundMusic);
					try {
						// If any quest's progress has reached 100, text 2 and sceneState 1 are
						// used; otherwise text 0 and sceneState 0. It stays 2 if loading throws.
						if (menu.progress[0] >=100 || menu.progress[1]>=100 || menu.progress[2] >=100 || menu.progress[3] >=100 || menu.progress[4] >=100 || menu.progress[5] >=100 ) {
							menu.text = new TextTable(menu.images.open(2));
							menu.sceneState = 1;
						} else {
							menu.text = new TextTable(menu.images.open(0));
							menu.sceneState =0;
						}
						menu.images.load();
					} catch (Exception e) {
					}
				}else
				   GameCanvas.playOnce(soundDeny);
				cursor = 0;
				break;
				
			case 19:
				cursor = 0;
				break;

			case 22:
				cursor = 0;
				break;

			case 23:
				tick = GameCanvas.randomRange(0, 13);
				// The bit mask and range are the same as in startGame, so this draw comes out
				// the same way.
				cursor = DealLogic.randomBit(53214L, 0, 15);
				break;

			case 26:
				cursor = 0;
				break;

			case 32:
				break;

			case 33:
				// Entering state 33 starts the deal animation at step -2, with a random table
				// backdrop and an empty visible hand.
				board.tableBackdrop = GameCanvas.randomRange(0, 4);
				cursor = -2;
				DealLogic.handCount = 0;
				break;


			case 34:
				cursor = 0;
				do {
					// Steps `cursor` down with wrapping until it lands on a set bit of `moveFlags`
					// among bits 0 to 4, so the menu opens on the highest offered move.
					// `moveFlags` must have one of those bits set when this state is entered.
					cursor = GameCanvas.wrapDecrement(cursor, 5, true);
				} while ((1 << cursor & board.moveFlags) == 0);
				break;

			case 36:
				cursor = 0;
				do {
					// The same wrap-down search over chowMask bits 0..7. chowMask must have one
					// of those bits set.
					cursor = GameCanvas.wrapDecrement(cursor, 8, true);
				} while ((board.chowMask & 1 << cursor) == 0);

				break;


			case 37:
				cursor = 0;
				do {
					// The same search over bits 0..55 of selectionMask (every tile code, honours
					// included), done with a long shift so bits above 31 can be tested.
					cursor = GameCanvas.wrapDecrement(cursor, 56, true);
				} while ((board.selectionMask & 1L << cursor) == 0L);
				break;


			case 39:
				cursor = 0;

				break;

			case 43:
				GameCanvas.playOnce(soundWin);
				break;
			case 44:
				break;

			case 45:
				cursor = 0;
				break;

			case 48:
				cursor = 0;
				break;

			case 49:
				cursor = 0;
				break;

			case 50:
				// The tile picker starts on code 1, which is low nibble 1 and high nibble 0.
				pickedTile = 1;
				break;
				
			case 52:
				// Fills `DealLogic`'s shared hand list from seat 0 on entry. `paintOpponentHands`
				// refills it for each seat it draws.
				DealLogic.updateHand(board.seats[0].hand);
			break;

			case 58:
				cursor = 0;
				break;
		}

	}

	/**
	 * Only records the request. The switch happens at the next `enterPending`, so code after
	 * `setPending` in a paint method still runs against the old state, and a later call in the
	 * same frame replaces an earlier one.
	 */
	public static void setPending(int s) {
		enterState = s;
	}

	/**
	 * Covers the whole 240x320 screen.
	 */
	public static void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Advances `bobPhase` through 0 to 3 for the bobbing pointer icon, then dispatches on `state`.
	 * A state with no case draws nothing. Each handler reads `GameCanvas.savedKey` itself, so
	 * input is handled while painting.
	 */
	public final void paint(Graphics g) {
		bobPhase++;
		bobPhase &= 3;
		switch (state) {

			case 0:
				// Any saved key value other than 268435455 moves from the title screen to the main
				// menu on the next entry.
				if (GameCanvas.savedKey != 268435455) {
					setPending(1);
				}

				titleBank.select(18);
				g.drawImage(titleBank.image, 0, 0, 20);
				titleBank.select(31);
				g.drawImage(titleBank.image, 120, 10, 17);
				// `tick` cycles 0 to 7, so the prompt shows for four frames out of eight. It is
				// drawn four times in black, one pixel off in each direction, then in white on
				// top, which gives it an outline.
				if (tick < 4) {
					g.setColor(0);
					g.drawString("按任意键开始", 119, 230, 17);
					g.drawString("按任意键开始", 121, 230, 17);
					g.drawString("按任意键开始", 120, 231, 17);
					g.drawString("按任意键开始", 120, 229, 17);
					g.setColor(16777215);
					g.drawString("按任意键开始", 120, 230, 17);
				}

				tick++;
				tick &= 7;
				return;

			case 1:
				paintMenu(g);
				return;

			case 7:
				paintSoundPrompt(g);
				return;

			case 8:
				paintPatternBook (g);
				return;

			case 4:
				paintTextPage(g);
				return;

			case 16:
				menu.paintMenu(g);
				return;

			case 17:
				menu.paint(g);
				return;

			case 18:
				menu.paintEnding(g);
				return;

			case 19:
				menu.paintMeeting(g);
				return;

			case 20:
				menu.paintSchedule(g);
				return;

			case 21:
				menu.paintInfo(g);
				return;

			case 22:
				menu.paintStoryMenu(g);
				return;

			case 23:
				menu.paintPrompt(g);
				break;

			case 24:
				menu.paintSummary(g);
				return;

			case 26:
				menu.paintShop(g);
				return;

			case 27:
				menu.paintLuck(g);
				return;

			case 28:
				menu.paintStats(g);
				return;

			case 32:
				// While tipTicks is positive, a tip set by showTipOnce covers the table
				// and board input is not handled. One of the four confirm or back keys ends it
				// early.
				if (tipTicks <= 0) {
					// With no tip showing, the board takes the key and advances play before the
					// table is drawn.
					board.handleKey(GameCanvas.savedKey);
					board.playTurn();
					board.paintTable(g);
					board.paintOverlay(g);
					return;
				}

				tipTicks--;
				// tipText holds two lines per message, so message n uses lines 2n and 2n + 1.
				drawTwoLines(g, tipText.lineAt(tipIndex * 2), tipText.lineAt(tipIndex * 2 + 1), 154);

				iconBank.select(48);
				g.drawImage(iconBank.image, 120, 199 + bobPhase, 17);

				iconBank.select(49);
				// per-direction offsets and clip sizes, one byte per direction
				byte offsetX = (byte) (-677373361 >>> (tipSeat << 3) & 0xFF);
				byte offsetY = (byte) (-168021508 >>> (tipSeat << 3) & 0xFF);
				// Each shift by `tipSeat * 8` picks one byte of a packed int for that seat. The x
				// and y offsets go through a byte cast and are signed, while the clip x and width
				// stay unsigned.
				GameCanvas.drawClipped(iconBank.image, offsetX + 120, offsetY + 154, 942084352 >>> (tipSeat << 3) & 0xFF, 0, 386995729 >>> (tipSeat << 3) & 0xFF, 17);

				switch (GameCanvas.savedKey) {
					case -7:
					case -6:
					case -5:
					case 53:
						tipTicks = 0;
						break;
				}
				return;

			case 33:
				paintDealAnim(g);
				return;

			case 34:
				paintCallMenu(g);
				return;

			case 35:
				paintMoveStep(g);
				return;

			case 36:
				paintChowMenu(g);
				return;

			case 37:
				paintKongMenu(g);
				return;

			case 38:
				paintMelds(g);
				return;

			case 39:
				paintMoveAnim(g);
				return;

			case 40:
				paintWaitTicks(g);
				return;

			case 41:
				paintDiscards(g);
				return;

			case 43:
				paintWait(g);
				return;

			case 44:
				menu.paintResult(g);
				return;

			case 45:
				paintGameMenu(g);
				return;

			case 48:
				paintItems(g);
				return;

			case 49:
				paintShop(g);
				return;

			case 50:
				paintTilePicker(g);
				return;

			case 51:
				board.handleCommand(GameCanvas.savedKey);
				board.paintTable(g);
				board.paintOverlay(g);
				drawTwoLines(g, "选择要换的牌", "右软键放弃", 154);
				return;

			case 52:
				paintOpponentHands(g);
				return;

			case 53:
				paintSwap(g);
				return;

			case 54:
				paintUse(g);
				return;

			case 55:
				paintNextDraws(g);
				return;

			case 58:
				paintPlaceTile(g);
				return;
		}
	}

	/**
	 * Pages through `textTable` 16 lines at a time. Keys -3 and '4' (52) go back a page, keys -4
	 * and '6' (54) go forward, and key -7, which sits under the right label, returns to
	 * `previousState`. Because `wrap` is false, paging stops at the ends as far as the wrap
	 * helpers allow.
	 */
	private void paintTextPage(Graphics g) {
		switch (GameCanvas.savedKey) {

			case -7:
				setPending(previousState);
				break;

			case -3:
			case 52:
				pageIndex = GameCanvas.wrapDecrement(pageIndex, pageCount, false);
				break;

			case -4:
			case 54:
				pageIndex = GameCanvas.wrapIncrement(pageIndex, pageCount, false);
				break;
		}

		g.setColor(16776932);
		g.fillRect(0, 0, 240, 320);
		
		g.setColor(471230);
		g.drawRect(1, 1, 237,298);
		g.setColor(16776960);
		
		g.setColor(1393602);
		
		// The left arrow shows only when an earlier page exists, and the right arrow only when a
		// later one does.
		if (pageIndex > 0) {
			g.drawLine(6, 160, 6, 154);
			g.drawLine(5, 160, 2, 157);
			g.drawLine(2, 157, 5, 154);
		}

		if (pageIndex < pageCount - 1) {
			g.drawLine(233, 160, 233, 154);
			g.drawLine(234, 160, 237, 157);
			g.drawLine(237, 157, 234, 154);
		}

		int y = 7;
		for (int i = pageIndex * 16, j = 0; j < 16 && i < maxLines; i++, j++) {
			g.drawString(textTable.lineAt(i), 10, y, 20);
			y += 18;
		}

		g.drawString("- " + (pageIndex + 1) + "/" + pageCount + " -", 120, 302, 17);

		drawRightLabel("返回", 1393602);
	}

	/**
	 * Draws at the bottom-left corner through the shared `GameCanvas.graphics`, not through the
	 * caller's `Graphics`. `drawRightLabel` does the same, right-aligned at x 234.
	 */
	public static void drawLeftLabel(String text, int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(text, 6, 301, 20);
	}

	public static void drawRightLabel(String text, int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(text, 234, 301, 24);
	}

	/**
	 * Black pause screen with centered text and a left label.
	 */
	public static void paintPaused(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString("游戏暂停中", 120, 160, 33);
		drawLeftLabel("继续", 16777215);
	}



	/**
	 * Main menu of eight entries. `subState` is 1 on the frame after a cursor move, which draws
	 * blank tile backs instead of the entry label, and 2 while the overwrite confirmation is up.
	 * The normal path resets it to 0 at the end of each frame, but the confirmation path returns
	 * before that, so state 2 persists.
	 */
	private void paintMenu(Graphics g) {
		// Continuing is allowed only when saved byte 17 is positive.
		int canContinue = GameCanvas.getByte(17) > 0 ? 1 : 0;

		titleBank.select(18);
		g.drawImage(titleBank.image, 0, 0, 20);
		titleBank.select(31);
		g.drawImage(titleBank.image, 120, 10, 17);

		if (subState == 2) {
			drawTwoLines(g, "原记录将被覆盖", "要重新开始吗？", 245);
			drawLeftLabel("开始", 16777215);
			drawRightLabel("返回", 16777215);

			switch (GameCanvas.savedKey) {
				case -7:
					subState = 0;
					return;

				case -6:
				case -5:
				case 53:
					// Confirming the overwrite starts a fresh mode 1 game through `menu.init`
					// without going through the entry list below.
					gameMode = 1;
					menu.init();
					return;
			}
			return;
		}

		switch (GameCanvas.savedKey) {
			case -6:
			case -5:
			case 53:
				// Entry 1 is refused with `soundError` when there is nothing to continue. Entry 3
				// does nothing while saved byte 1 is zero or below, but still plays the select
				// sound.
				switch (cursor) {
					case 1:
						gameMode = 1;
						if (canContinue != 0) {
							menu.load();
							setPending(16);
						} else {
							GameCanvas.playOnce(soundError);
							return;
						}

						break;

					case 0:
						if (canContinue != 0) {
							subState = 2;
							return;
						}

						gameMode = 1;
						menu.init();
						return;

					case 5:
						bookEntry = 0;
						setPending(8);
						break;

					case 2:
						// Entries 2 and 3 both draw a random level, reset the game with
						// `startGame`, and then deal at once (state 33) or open the pattern shop
						// (state 49).
						menu.index = GameCanvas.randomRange(1, 6);
						startGame(menu.index);
						gameMode = 2;
						setPending(33);
						break;

					case 3:
						if (GameCanvas.getByte(1) <= 0) {
							break;
						}
						menu.index = GameCanvas.randomRange(1, 6);
						startGame(menu.index);
						gameMode = 3;
						setPending(49);
						break;

					case 4:
						setPending(4);
						break;

					case 6:
						GameCanvas.toggleSound(null);
						break;

					case 7:
						GameCanvas.stop();
						return;
				}
				// Reached by entries 1 to 6, and by entry 1 only when continuing is allowed.
				// Entries 0 and 7 return before it.
				GameCanvas.playOnce(soundSelect);
				break;

			case -2:
			case 56:
				cursor = GameCanvas.wrapIncrement(cursor, 8, true);
				subState = 1;
				break;

			case -1:
			case 50:
				cursor = GameCanvas.wrapDecrement(cursor, 8, true);
				subState = 1;
				break;
		}

		iconBank.select(44);
		g.drawImage(iconBank.image, 120, 194, 17);

		tick++;
		tick &= 3;
		if (tick > 1) {
			iconBank.select(43);
			g.drawImage(iconBank.image, 120, 197, 17);
		}

		int x = 51;
		int y = 220;
		g.setColor(0);
		int enabled = 1;
		// The four backs come from a different image column for an entry that cannot be used:
		// continue with no saved game, or entry 3 while saved byte 1 is 0.
		if (cursor == 1 && canContinue == 0) {
			enabled = 0;
		}
		if (cursor == 3 && GameCanvas.getByte(1) == 0) {
			enabled = 0;
		}

		for (int i = 0; i < 4; i++, x += 37) {
			if (subState == 0)
				GameCanvas.drawClipped(board.handBodyImage, x, y, enabled != 0 ? 0 : 27, 0, 27, 42);
			else
				GameCanvas.drawClipped(board.largeBodyImage, x, y, 54, 0, 27, 42);
		}

		if (subState == 0) {
			// label index per menu entry, one nibble per entry
			int charIndex = 2087011105 >> (cursor << 2) & 0xF;
			// Entry 6 shows one of two sound labels: 12 while `GameCanvas.volume` is nonzero, 13
			// when it is zero.
			if (cursor == 6) {
				charIndex = GameCanvas.volume != 0 ? 12 : 13;
			}
			g.setColor(0);
			for (int i = 0; i < 4; i++) {
				// Each entry label is four characters starting at `charIndex * 4` in `menuLabels`,
				// drawn one per tile back, 37 pixels apart.
				g.drawChar(menuLabels.charAt(charIndex * 4 + i), 64 + 37 * i, 236, 17);
			}
		}

		subState = 0;
	}

	/**
	 * Asks about sound. Key -7 sets volume 0, the confirm keys set 255, and both return to
	 * `previousState`.
	 */
	private void paintSoundPrompt(Graphics g) {
		g.setColor(16776932);
		g.fillRect(0, 300, 240, 20);
		drawFrame(g, 0, 0, 240, 300);
		switch (GameCanvas.savedKey) {
			case -7:
				GameCanvas.volume = 0;
				setPending(previousState);
				break;

			case -6:
			case -5:
			case 53:
				GameCanvas.volume = 255;
				setPending(previousState);
				break;
		}
		iconBank.select(51);
		g.drawImage(iconBank.image, 0, 145, 20);
		g.setColor(1393602);
		g.drawString("要打开音效吗?", 120, 146, 17);
		drawLeftLabel("打开", 1393602);
		drawRightLabel("关闭", 1393602);
	}

	/**
	 * Draws a tiled frame: the corner image at the four corners (the far ones at x + w - 6 and y +
	 * h - 6), the edge images repeated every 32 pixels along the 3-pixel inset sides, and the fill
	 * image tiled inside. Each pass is clipped to its band so that tiles cannot spill past the
	 * frame.
	 */
	public final void drawFrame(Graphics g, int x, int y, int w, int h) {
		int right = (x + w) - 3;
		int bottom = (y + h) - 3;
		g.drawImage(cornerImage, x, y, 20);
		g.drawImage(cornerImage, right - 3, y, 20);
		g.drawImage(cornerImage, x, bottom - 3, 20);
		g.drawImage(cornerImage, right - 3, bottom - 3, 20);
		g.setClip(x + 3, y, w - 6, h);
		for (int i = x + 3; i < right; i += 32) {
			g.drawImage(hEdgeImage, i, y, 20);
			g.drawImage(hEdgeImage, i, bottom, 20);
		}

		g.setClip(x, y + 3, w, h - 6);
		for (int i = y + 3; i < bottom; i += 32) {
			g.drawImage(vEdgeImage, x, i, 20);
			g.drawImage(vEdgeImage, right, i, 20);
		}

		g.setClip(x + 3, y + 3, w - 6, h - 6);
		for (int i = x + 3; i < right; i += 32) {
			for (int j = y + 3; j < bottom; j += 32) {
				g.drawImage(fillImage, i, j, 20);
			}

		}

		// The clip ends as the full screen, not as whatever the caller had set before.
		g.setClip(0, 0, 240, 320);
	}

	public final void drawTwoLines(Graphics g, String line1, String line2, int y) {
		iconBank.select(18);
		g.drawImage(iconBank.image, 120, y, 17);
		g.setColor(0);
		g.drawString(line1, 120, y + 6, 17);
		g.drawString(line2, 120, (y + 6) + 18, 17);
	}

	/**
	 * In-game menu of six entries, with the same cursor, blinking-pointer and `subState` label
	 * scheme as `paintMenu`. Key -7 and entry 0 return to the table (state 32), and the item entry
	 * does nothing in mode 2.
	 */
	private void paintGameMenu(Graphics g) {
		switch (GameCanvas.savedKey) {

			case -7:
				setPending(32);
				break;

			case -1:
			case 50:
				cursor = GameCanvas.wrapDecrement(cursor, 6, true);
				subState = 1;
				break;

			case -2:
			case 56:
				cursor = GameCanvas.wrapIncrement(cursor, 6, true);
				subState = 1;
				break;

			case -6:
			case -5:
			case 53:
				GameCanvas.playOnce(soundSelect);
				switch (cursor) {
					case 0:
						setPending(32);
						break;
					case 1:

						if (gameMode != 2) {
							setPending(48);
						}

						break;
					case 2:

						setPending(4);
						break;
					case 5:
						setPending(1);
						break;
					case 3:


						// In mode 1 the pattern book opens on the last pattern; otherwise it opens
						// on the list.
						bookEntry = gameMode == 1 ? menu.requiredPattern : 0;
						setPending(8);
						break;

					case 4:

						GameCanvas.toggleSound(null);
						break;
				}
				break;
		}

		// The board is drawn first so the menu appears over the paused table.
		board.drawBoard(g, false);

		iconBank.select(44);
		g.drawImage(iconBank.image, 120, 10, 17);
		tick++;
		tick &= 3;
		if (tick > 1) {
			iconBank.select(43);
			g.drawImage(iconBank.image, 120, 13, 17);
		}

		int x = 51;
		int y = 36;
		g.setColor(0);
		int enabled = 1;
		if (cursor == 1 && gameMode == 2) {
			enabled = 0;
		}

		for (int i = 0; i < 4; i++, x += 37) {
			if (subState == 0)
				GameCanvas.drawClipped(board.handBodyImage, x, y, enabled != 0 ? 0 : 27, 0, 27, 42);
			else
				GameCanvas.drawClipped(board.largeBodyImage, x, y, 54, 0, 27, 42);
		}

		if (subState == 0) {
			// label index per menu entry, one nibble per entry
			int charIndex = 8152450 >> (cursor << 2) & 0xF;
			if (cursor == 4) {
				charIndex = GameCanvas.volume != 0 ? 12 : 13;
			}
			g.setColor(0);
			for (int i = 0; i < 4; i++) {
				g.drawChar(menuLabels.charAt(charIndex * 4 + i), 64 + 37 * i, 52, 17);
			}
		}

		subState = 0;
		// Only mode 1 draws `menu`'s status line.
		if (gameMode == 1) {
			menu.drawStatus(g, 220, 0);
		}
	}

	/**
	 * Deal animation with `cursor` as the step number: -2 resets `DealLogic`, -1 starts a new
	 * board game, 0 to 2 are three rounds of flying icons, 3 shows the last icon, 10 flies small
	 * tiles out, 20 and 21 draw tile backs, 22 loads seat 1's hand, and any later value enters
	 * state 32. In the moving steps `subState` toggles every frame and `tick` advances only when
	 * it returns to 0, so each tick lasts two frames.
	 */
	private void paintDealAnim(Graphics g) {
		// Back skips the tile-moving phases and jumps to step 22, which loads the hand and then
		// finishes.
		if(GameCanvas.savedKey == -7)
	        if(0 < cursor && cursor < 22)
				cursor = 22;
		board.drawBoard(g, true);

		switch (cursor) {

			case -2:
				tipTicks = 0;
				DealLogic.reset();
				cursor++;
				break;

			case -1:
				board.newGame();
				cursor++;
				// A `tick` of -1 makes the first frame of each round draw all four icons at rest.
				tick = -1;
				break;

			case 0:
			case 1:
			case 2:
				iconBank.select(12);
				if (tick < 0) {
					for (int i = -2; i <= 1; i++) {
						g.drawImage(iconBank.image, i * 40 + 20 + 120, 190, 3);
					}

				} else {
					for (int i = 1; i >= -2; i--) {
						int steps;

						// Icon `i` starts moving once `tick` exceeds `i + 1`, so the leftmost icon
						// (i = -2) moves first and the rightmost (i = 1) three ticks later. For
						// example, at tick 2, icon 0 has `steps` 1 and is halfway to its target.
						if ((steps = tick - i - 1) <= 0) {
							g.drawImage(iconBank.image, i * 40 + 20 + 120, 190, 3);
							continue;
						}

						// The seat of each icon is rotated by DealLogic.dealer, modulo 4.
						int seat = (2 + i + DealLogic.dealer & 3);
						// The seat 1 icon disappears after step 2 and sets handCount once, when
						// steps is exactly 3. The others stop at their target, with steps capped
						// at 2.
						if (steps > 2) {
							if (seat == 1) {
								if (steps == 3) {
									GameCanvas.playOnce(soundError);
									// Rounds 0, 1 and 2 raise the visible hand to 4, 8 and 12
									// tiles.
									DealLogic.handCount = cursor * 4 + 4;
								}
								continue;
							}
							steps = 2;
						}

						// target offsets per seat, one byte per seat
						byte tx = (byte) (12582976 >>> (seat << 3) & 0xFF);
						byte ty = (byte) (-521191185 >>> (seat << 3) & 0xFF);

						int orgX = i * 40 + 20;
						int orgY = 0;

						// Interpolates linearly: `steps` 1 puts the icon halfway from its origin
						// and `steps` 2 at `120 + tx` and `190 + ty`.
						g.drawImage(iconBank.image, orgX + 120 + (tx - orgX) * steps / 2, 190 + (ty - orgY) * steps / 2, 3);
					}
				}
				subState++;
				subState &= 1;
				if (subState == 0) {
					tick++;
				}

				// After six ticks, even the last icon, which starts at tick 3, has reached its
				// target, so the next round begins.
				if (tick > 5) {
					tick = -1;
					cursor++;
				}
				break;

			case 3:
				iconBank.select(12);
				g.drawImage(iconBank.image, 120, 190, 3);


				cursor = 10;
				tick = 0;
				subState = 0;
				break;

			case 10:
				for (int i = 3; i >= 0; i--) {
					// The four tiles start in a 2x2 block: `i` 0 and 1 at x -10 from center and 2
					// and 3 at x 10, with even `i` at y 187 and odd `i` at y 194.
					int orgY = (i & 1) * 194;
					int orgX = ((i >> 1) - 1) * 20 + 10;
					orgY += (1 - (i & 1)) * 187;
					int seat = i + DealLogic.dealer & 3;
					byte tx = (byte) (12582976 >>> (seat << 3) & 0xFF);
					byte ty = (byte) (-521191185 >>> (seat << 3) & 0xFF);
					int steps;
					if ((steps = tick) > 2) {
						if (seat == 1) {
							if (steps == 3) {
								GameCanvas.playOnce(soundError);
								// The last step brings the visible hand to its full 13 tiles.
								DealLogic.handCount = 13;
							}
							continue;
						}

						steps = 2;
					}
					GameCanvas.drawClipped(board.smallBodyImage, (orgX + 120) + ((tx - orgX) * steps - 20) / 2, orgY + (ty * steps - 31) / 2, 40, 0, 20, 31);
				}

				subState++;
				subState &= 1;
				if (subState == 0) {
					tick++;
				}

				if (tick > 4) {
					cursor = 20;
				}

				break;

			case 20:
			case 21:
				// Draws tile backs in place of the hand: tiles from index 7 up on the upper row at
				// y 238, and the first seven on the lower row at y 278.
				for (int i = 7; i < DealLogic.handCount; i++) {
					GameCanvas.drawClipped(board.largeBodyImage, (i - 7) * 27 + 4, 238, 54, 0, 27, 42);
				}

				for (int i = 0; i < 7; i++) {
					GameCanvas.drawClipped(board.largeBodyImage, i * 27 + 0, 278, 54, 0, 27, 42);
				}

				cursor++;
				break;

			case 22:
				DealLogic.updateHand(board.seats[1].hand);
				cursor++;
				break;

			default:
				setPending(32);
				break;
		}

		// The face-up hand is drawn in every step except 20 and 21, and `handCount` limits how
		// many of its tiles appear.
		if (cursor < 20 || cursor > 21) {
			DealLogic.setTileImages(board.largeFaceImage, board.handBodyImage, 23, 26, 27, 42, 2, 13);
			DealLogic.drawHand(g, DealLogic.handTiles, DealLogic.handCount, -1, 4, 0, 238, 278);
		}

		iconBank.select(56);
		g.drawImage(iconBank.image, 240 - 8, 309, 20);
	}



	/**
	 * Claim menu. `moveFlags` bits 0 to 3 mark the offered moves and `cursor` holds a bit index;
	 * confirming acts on `1 << cursor`. Bit 0 works with `chowMask`, bit 1 applies move 2, bit 2
	 * uses `selectionMask` on seat 1's own turn, and bit 3 scores a win for seat 1 with
	 * `claimTile`.
	 */
	private void paintCallMenu(Graphics g) {

		switch (GameCanvas.savedKey) {

			// Declining clears the offers. On another seat's turn, a shown tile goes to state 35.
			// Otherwise the other seats, except seat 1, are checked for a win on `moveTile`. On
			// seat 1's own turn, its shown tile is discarded, or play returns to the table when it
			// has none.
			case -7:
				board.moveFlags = 0;
				if (1 != DealLogic.turn) {
					if (board.seats[DealLogic.turn].shownTile > 0) {
						setPending(35);
						break;
					}


					for (int i = 3; i >= 1; i--) {
						int seat;

						// Visits seats turn + 3, turn + 2 and turn + 1, modulo 4. For example,
						// with turn 2 it visits 1 (skipped), 0 and 3.
						if ((seat = DealLogic.turn + i & 3) == 1) {
							continue;
						}

						DealLogic.checkWin(board.seats[seat].hand, moveTile, 31);
						if (DealLogic.winType != 0) {
							DealLogic.winner = seat;
							DealLogic.scoreWin(board.seats[DealLogic.winner], moveTile, 5);
							startMove(moveTile, 0, DealLogic.turn, seat);
							return;
						}

						setPending(32);
					}

					break;
				}

				if (board.playerSeat.shownTile == -1) {
					setPending(32);
					break;
				}
				board.discardTile(board.playerSeat.shownTile);
				break;

			case -3:
			case 52:
				do {
					cursor = GameCanvas.wrapDecrement(cursor, 5, true);
				} while ((1 << cursor & board.moveFlags) == 0);
				break;

			case -4:
			case 54:
				do {
					cursor = GameCanvas.wrapIncrement(cursor, 5, true);
				} while ((1 << cursor & board.moveFlags) == 0);
				break;

			case -6:
			case -5:
			case 53:
				switch (1 << cursor) {
					case 8:
						DealLogic.winner = 1;
						DealLogic.checkWin(board.playerSeat.hand,  claimTile, 31);
						// The scoreWin flags depend on whether seat 1 holds the turn. Otherwise only
						// bit 8 of DealLogic.winFlags is passed on.
						DealLogic.scoreWin(board.playerSeat, claimTile, DealLogic.turn == 1 ? 2 | DealLogic.winFlags : 1 | DealLogic.winFlags & 8);
						startMove(claimTile, 0, DealLogic.turn == 1 ? 1 : DealLogic.turn, 1);
						break;

					case 1:
						// With more than one choice in `chowMask`, the picker (state 36) opens.
						// With exactly one, its lowest bit is applied directly.
						if (DealLogic.countBits(board.chowMask) > 1) {
							setPending(36);
							break;
						}
						board.applyMove(DealLogic.lowestBit(board.chowMask), 1);
						break;

					case 2:
						board.applyMove(0, 2);
						break;

					case 4:
						// When another seat holds the turn, bit 2 applies with choice 0. On seat
						// 1's own turn, several `selectionMask` bits open the picker in state 37.
						if (1 != DealLogic.turn) {
							board.applyMove(0, 4);
							break;
						}

						if (DealLogic.countBits(board.selectionMask) > 1) {
							setPending(37);
						} else {
							board.applyMove(DealLogic.lowestBit(board.selectionMask), 4);
						}

						break;
				}

				break;

			// Key codes 35 and 42 are the '#' and '*' characters, which open the discard view (41)
			// and the meld view (38).
			case 35:
				setPending(41);
				break;

			case 42:
				setPending(38);
				break;
		}

		board.paintTable(g);



		iconBank.select(18);
		g.drawImage(iconBank.image, 120, 154, 17);

		// `tick` cycles 0 to 3, and the option under the cursor is drawn only while it is 1 or
		// less, which makes it blink.
		tick++;
		tick &= 3;

		iconBank.select(19);
		// Draws the whole option bar from clip row 26, then draws each offered option in its
		// 28-pixel cell from row 0 over it.
		GameCanvas.drawClipped(iconBank.image, 64, 164, 0, 26, 112, 26);
		for (int i = 0; i < 4; i++) {
			if ((board.moveFlags & 1 << i) != 0 && (i != cursor || tick <= 1)) {
				GameCanvas.drawClipped(iconBank.image, 64 + i * 28, 164, i * 28, 0, 28, 26);
			}
		}

		if (claimTile > 0) {
			DealLogic.setTileImages(board.largeFaceImage, board.largeBodyImage, 23, 26, 27, 42, 2, 3);
			DealLogic.drawTile(claimTile, 106, 120, false);
		}

		iconBank.select(56);

		g.drawImage(iconBank.image, 240 - 8, 309, 20);
	}

	/**
	 * Runs after a discard. If `checkClaims` returns false, the turn passes to the previous seat
	 * modulo 4 (turn 0 becomes 3) and the drawn tile is cleared. Then either the table continues
	 * or the hand ends with no winner.
	 */
	private void paintMoveStep(Graphics g) {
		board.paintTable(g);

		if (!board.checkClaims()) {
			DealLogic.turn--;
			DealLogic.turn &= 3;
			DealLogic.drawnTile = 0;
			if (DealLogic.turn == 1) {
				showTurnTips();
			}

			// Play continues while wall tiles remain between wallPos and wallEnd; otherwise the hand ends
			// in state 44.
			if (DealLogic.wallPos <= DealLogic.wallEnd) {
				setPending(32);
				return;
			}
			DealLogic.winner = -1;
			setPending(44);
		}
	}


	private void showTurnTips() {
		// At most one tip is shown per call. Earlier slots take priority.
		if (showTipOnce(0)) {
			return;
		}

		if (showTipOnce(1)) {
			return;
		}

		// Slot 4 is offered only once seat 0, 2 or 3 has a meld, and slot 5 only once more than
		// eight tiles have been discarded.
		if (board.seats[0].meldCount + board.seats[2].meldCount + board.seats[3].meldCount > 0) {
			if (showTipOnce(4)) {
				return;
			}

		}

		if (DealLogic.discardCount > 8) {
			if (showTipOnce(5)) {
				return;
			}

		}
	}

	/**
	 * Shows tip 2 once, when seat 1's hand is ready. The second argument of `isReady` is true when
	 * the player has no melds. The early bit test skips the hand check after the tip has been
	 * shown.
	 */
	public final void checkReadyTip() {
		if ((GameCanvas.readBits(628, 0) & 1 << 2) > 0) {
			return;
		}

		if (DealLogic.isReady(board.playerSeat.hand, board.playerSeat.meldCount == 0)) {
			showTipOnce(2);
		}
	}

	/**
	 * Shows tip 3 once, when either search, counting the drawn tile, returns any bit. The same
	 * record bits as `showTipOnce` guard it.
	 */
	public final void checkKongTip() {
		if ((GameCanvas.readBits(628, 0) & 1 << 3) > 0) {
			return;
		}

		// The drawn tile is placed into its suit only while the kong searches run and is removed
		// again afterwards, so the hand is left as it was.
		if (DealLogic.drawnTile > 0) {
			board.playerSeat.hand[DealLogic.drawnSuit] = DealLogic.addTile(board.playerSeat.hand[DealLogic.drawnSuit], DealLogic.drawnTile);
		}
		long bits = DealLogic.findAddedKans(board.playerSeat, DealLogic.drawnTile) | DealLogic.findConcealedKans(board.playerSeat);
		if (DealLogic.drawnTile > 0) {
			board.playerSeat.hand[DealLogic.drawnSuit] = DealLogic.removeTile(board.playerSeat.hand[DealLogic.drawnSuit], DealLogic.drawnTile);
		}

		if (bits > 0L) {
			showTipOnce(3);
		}
	}

	/**
	 * Picker over `chowMask` bits 1 to 7, each the starting rank of a run. Only keys -5 and '5'
	 * (53) confirm, applying `cursor` as move 1.
	 */
	private void paintChowMenu(Graphics g) {
		switch (GameCanvas.savedKey) {

			case -2:
			case 56:
				do {
					cursor = GameCanvas.wrapIncrement(cursor, 8, true);
				} while ((board.chowMask & 1 << cursor) == 0);
				break;

			case -1:
			case 50:
				do {
					cursor = GameCanvas.wrapDecrement(cursor, 8, true);
				} while ((board.chowMask & 1 << cursor) == 0);
				break;

			case -5:
			case 53:
				board.applyMove(cursor, 1);
				return;
		}

		board.paintTable(g);
		drawFrame(g, 75, 104, 89, 134);
		DealLogic.setTileImages(board.largeFaceImage, board.largeBodyImage, 23, 26, 27, 42, 2, 3);

		int y = 108;
		for (int i = 1; i <= 7; i++) {
			if ((board.chowMask & 1 << i) != 0) {
				for (int j = 0; j < 3; j++) {
					// Each choice is drawn as a three-tile run starting at rank i, in the discarded
					// tile's high nibble.
					DealLogic.drawTile((board.lastDiscard & 0xF0) + i + j, 79 + j * 27, y, i == cursor);
				}

				// Each set bit takes one 42-pixel row inside the frame.
				y += 42;
			}

		}

	}

	/**
	 * Picker over `selectionMask` bits 0 to 55, where each bit is a tile code, applied as move 4.
	 */
	private void paintKongMenu(Graphics g) {

		switch (GameCanvas.savedKey) {

			case -2:
			case 56:
				do {
					cursor = GameCanvas.wrapIncrement(cursor, 56, true);
				} while ((board.selectionMask & 1L << cursor) == 0L);
				break;

			case -1:
			case 50:
				do {
					cursor = GameCanvas.wrapDecrement(cursor, 56, true);
				} while ((board.selectionMask & 1L << cursor) == 0L);
				break;

			case -5:
			case 53:
				board.applyMove(cursor, 4);
				break;
		}

		board.paintTable(g);
		drawFrame(g, 75, 104, 89, 134);
		DealLogic.setTileImages(board.largeFaceImage, board.largeBodyImage, 23, 26, 27, 42, 2, 3);

		int y = 108;
		long mask = board.selectionMask;
		// Walks the mask bits from low to high and lists each set bit as one tile code. The loop
		// ends when no higher bits remain.
		for (int j = 0; mask > 0L; mask >>= 1, j++) {
			if ((mask & 1L) == 1L) {
				DealLogic.drawTile(j, 106, y, j == cursor);
				y += 42;
			}

		}

	}

	/**
	 * Shows the board for 17 frames, then enters state 44.
	 */
	private void paintWait(Graphics g) {
		board.drawBoard(g, true);
		tick++;
		if (tick > 16) {
			setPending(44);
		}

	}



	/**
	 * Shows the melds of seats 0, 2 and 3 in framed columns while `GameCanvas.pressedKey` is not
	 * 268435455 and the saved key is not '*' (42). Otherwise it returns to `previousState`.
	 */
	private void paintMelds(Graphics g) {
		int x, y;

		if (GameCanvas.pressedKey != 268435455 && GameCanvas.savedKey != 42) {
			board.drawBoard(g, false);

			DealLogic.setTileImages(board.smallFaceImage, board.smallBodyImage, 15, 20, 20, 31, 2, 2);

			for (int i = 0; i < 4; i++) {
				if (i == 1) {
					continue;
				}

				// column origin per seat, one byte per seat
				x = 1509949620 >>> (i << 3) & 255;
				y = 7471218 >>> (i << 3) & 255;

				drawFrame(g, (x - 3) - 1, (y - 3) - 1, 68, 132);
				// Melds are stored from index 1 to `meldCount`, drawn 31 pixels apart.
				for (int j = 1; j <= board.seats[i].meldCount; j++) {
					DealLogic.drawMeld(g, board.seats[i].melds[j], x, y + (j - 1) * 31, false);
				}

			}

			return;
		}

		setPending(previousState);
	}

	/**
	 * Lays out every discard in its owner's box, 12 per seat per page. Key -7 or '#' returns, and
	 * key -6 flips between the two pages.
	 */
	private void paintDiscards(Graphics g) {

		switch (GameCanvas.savedKey) {

			case -7:
			case 35:
				setPending(previousState);
				return;

			case -6:
				tick++;
				tick &= 1;
				break;
		}

		board.drawBoard(g, false);
		g.setColor(471230);
		for (int i = 0; i < 4; i++) {
			// The per-seat counters and cursor position are cleared each frame before the layout
			// pass below refills them.
			board.seats[i].drawn = 0;
			board.seats[i].col = 0;
			board.seats[i].row = 0;
			board.seats[i].x = 1006910620 >>> (i << 3) & 255;
			board.seats[i].y = 57802353 >>> (i << 3) & 255;
			// The column and row counts of each seat's box are packed one nibble per seat. Cells are
			// 20x31.
			g.drawRect(board.seats[i].x, board.seats[i].y, (25700 >> (i << 2) & 0xF) * 20 - 1, (8995 >> (i << 2) & 0xF) * 31 - 1);
		}

		DealLogic.setTileImages(board.smallFaceImage, board.smallBodyImage, 15, 20, 20, 31, 2, 2);

		// Twelve tiles per page per seat. The page key toggles tick between pages 0 and 1.
		int s = tick * 12;
		int e = s + 12;
		for (int i = 0; i < DealLogic.discardCount; i++) {
			// The low nibble of `discardOwners` is the seat, and bit 0x40 becomes the tile's
			// highlight flag.
			int seat = DealLogic.discardOwners[i] & 0xF;
			// drawn counts every discard of the seat, including ones that are not shown, so the
			// second page skips the first 12.
			if (board.seats[seat].drawn >= s && board.seats[seat].drawn < e) {
				DealLogic.drawTile(DealLogic.discards[i], board.seats[seat].x + board.seats[seat].col * 20, board.seats[seat].y + board.seats[seat].row * 31,
						(DealLogic.discardOwners[i] & 0x40) > 0);
				board.seats[seat].drawn++;
				board.seats[seat].col++;
				// A seat's column count comes from the same packed nibble as its box width, so
				// each row fills exactly one box row.
				if (board.seats[seat].col >= (25700 >> (seat << 2) & 0xF)) {
					board.seats[seat].col = 0;
					board.seats[seat].row++;
				}
			} else {
				board.seats[seat].drawn++;
			}
		}

		drawLeftLabel("翻页", 0);

		iconBank.select(56);
		g.drawImage(iconBank.image, 240 - 8, 309, 20);
	}

	/**
	 * Pattern shop of 38 entries, eight visible with the cursor on the fourth row. A purchase
	 * deducts three points per fan, stores the index in `dealPattern` and starts the deal. Going
	 * back deals with pattern -1.
	 */
	private void paintShop(Graphics g) {

		titleBank.select(17);
		g.drawImage(titleBank.image, 0, 0, 20);
		switch (GameCanvas.savedKey) {
			case -7:
				dealPattern = -1;
				setPending(33);
				break;

			case -2:
			case 56:
				cursor = GameCanvas.wrapIncrement(cursor, 38, true);
				break;

			case -1:
			case 50:
				cursor = GameCanvas.wrapDecrement(cursor, 38, true);
				break;

			case -6:
			case -5:
			case 53:
				// Entries are 81 bytes apart. An entry costs three points per fan, and level must
				// reach its fan value.
				if (DealLogic.fanTable[cursor * 81] * 3 <= menu.points && menu.level >= DealLogic.fanTable[cursor * 81]) {
					menu.points -= DealLogic.fanTable[cursor * 81] * 3;
					dealPattern = cursor;
					setPending(33);
				}

				break;
		}

		g.setColor(1393602);
		g.drawString("乾坤大挪移", 4, 4, 20);
		iconBank.select(51);
		g.drawImage(iconBank.image, 0, 101, 20);

		int y = 24;
		// The first visible row is `cursor - 3`, wrapped. For example, cursor 1 shows entries 36,
		// 37, then 0 to 5, with entry 1 fourth.
		int i = (cursor - 3 + 38) % 38;
		for (int j = 0; j < 8; j++, y += 26) {

			// Entries the player can afford and has the level for get one color, and the others
			// get a second color.
			g.setColor(DealLogic.fanTable[i * 81] * 3 <= menu.points && menu.level >= DealLogic.fanTable[i * 81] ? 1393602 : 11141120);
			g.drawString((i < 9 ? "0" + (i + 1) : "" + (i + 1)) + "." + patternText.lineAt(i * 4), 4, y, 20);
			g.drawString(DealLogic.fanTable[i * 81] + "番", 235, y, 24);
			i += 1;

			i %= 38;
		}

		drawLeftLabel("使用", 1393602);
		drawRightLabel("不用", 1393602);
	}


	private void paintPatternBook(Graphics g) {
		titleBank.select(17);
		g.drawImage(titleBank.image, 0, 0, 20);
		int y;
		switch (tick) {
			case 0:
				switch (GameCanvas.savedKey) {
					case -7:
						setPending(previousState);
						break;

					case -3:
					case 52:
						// Left and right keys jump a page of ten, wrapping modulo 80. For example,
						// cursor 75 moving right becomes 5.
						cursor -= 10;
						if (cursor < 0) {
							cursor += 80;
						}
						break;

					case -4:
					case 54:
						cursor += 10;
						if (cursor >= 80) {
							cursor -= 80;
						}
						break;

					case -2:
					case 56:
						cursor = GameCanvas.wrapIncrement(cursor, 80, true);
						break;

					case -1:
					case 50:
						cursor = GameCanvas.wrapDecrement(cursor, 80, true);
						break;

					case -6:
					case -5:
					case 53:
						tick = 1;
						break;
				}

				iconBank.select(51);
				g.drawImage(iconBank.image, 0, 3 + cursor % 10 * 26, 20);

				y = 4;
				// `start` is the 1-based number of the page's first row, e.g. 21 for cursor 27.
				int start = 1 + cursor / 10 * 10;

				g.setColor(1393602);
				for (int j = 0, number = start; j < 10; j++, y += 26, number++) {
					g.drawString((number < 10 ? "0" + number : "" + number) + "." + patternText.lineAt((number - 1) * 4), 4, y, 20);
					g.drawString(DealLogic.fanTable[((number - 1) * 81)] + "番", 235, y, 24);
				}

				int currentPage = 1 + cursor / 10;
				// `subState` cycles 0 to 3, so the page footer alternates between two spacings
				// every two frames.
				subState++;
				subState &= 3;
				if (subState < 2)
					g.drawString("< " + currentPage + "/" + 8 + " >", 120, 302, 17);
				else
					g.drawString("<  " + currentPage + "/" + 8 + "  >", 120, 302, 17);
				drawLeftLabel("查看", 1393602);
				drawRightLabel("返回", 1393602);
				break;

			case 1:
				switch (GameCanvas.savedKey) {
					case -3:
					case 52:
						cursor = GameCanvas.wrapDecrement(cursor, 80, true);
						break;

					case -4:
					case 54:
						cursor = GameCanvas.wrapIncrement(cursor, 80, true);
						break;

					case -7:
					case -6:
					case -5:
					case 53:
						// Opened from another screen with a positive `bookEntry`, leaving the
						// detail view goes back there instead of to the list.
						if (bookEntry > 0) {
							setPending(previousState);
						} else {
							tick = 0;
						}
						break;
				}

				iconBank.select(51);
				g.drawImage(iconBank.image, 0, 3, 20);

				g.setColor(1393602);

				int num = cursor + 1;
				g.drawString((num < 10 ? "0" + num : "" + num) + "." + patternText.lineAt(cursor * 4), 4, 4, 20);
				g.drawString(DealLogic.fanTable[cursor * 81] + "番", 235, 4, 24);
				String description;
				// Element 0 holds the row count and each later element one row's length, so the
				// loop walks the description with a running offset.
				byte[] rowLengths = TextTable.wrap((description = patternText.lineAt(cursor * 4 + 1)), 224, 8);
				int position = 0;
					y = 28;
				for (int m = 1; m <= rowLengths[0]; m++) {
					g.drawSubstring(description, position, rowLengths[m], 8, y, 20);
					y += 18;
					position += rowLengths[m];
				}

				y += 2;
				String layout;
				int count = (layout = patternText.lineAt(cursor * 4 + 2)).length();
				int x = 8;
				boolean highlight = true;

				DealLogic.setTileImages(board.largeFaceImage, board.largeBodyImage, 23, 26, 27, 42, 2, 3);

				// '#' blank tile, '-' toggles highlight, '/' new row, '0' gap, other chars are tiles
				for (int i = 0; i < count; i++) {
					char c;
					switch (c = layout.charAt(i)) {

						case '#':
							GameCanvas.drawClipped(board.largeBodyImage, x, y, 54, 0, 27, 42);
							x += 27;
							break;

						case '-':
							highlight = !highlight;
							break;

						case '/':
							x = 8;
							y += 42;
							break;

						case '0':
							x += 27;
							break;

						default:
							// Any other character is a tile code offset by 64. For example, 'A'
							// (65) draws tile 1.
							DealLogic.drawTile(c - 64, x, y, highlight);
							x += 27;
							break;
					}
				}

				drawRightLabel("返回", 1393602);
				break;
		}
	}

	/**
	 * Starts the move animation: plays a sound, sets avatar states for 15, stores the move for
	 * `paintMoveAnim` and enters state 39.
	 */
	public final void startMove(int tile, int meld, int fromSeat, int toSeat) {
		if (meld > 0) {
			// Bits 8..9 of meld choose the sound index. Index (value - 1) & 3 turns 0 into 3.
			GameCanvas.playOnce((toSeat == 1 ? dropSounds : pickSounds)[((meld & 0x300) >> 8) - 1 & 3]);
		} else {
			// A single tile uses sound 4 when it stays on the same seat and sound 3 otherwise.
			GameCanvas.playOnce((toSeat == 1 ? dropSounds : pickSounds)[fromSeat == toSeat ? 4 : 3]);
		}
		if (fromSeat != toSeat) {
			// The source seat gets state 3 and the target state 2. A move onto the same seat marks
			// it only as the target.
			board.setAvatarState(board.seats[fromSeat], (byte) 3, 15);
		}
		board.setAvatarState(board.seats[toSeat], (byte) 2, 15);
		moveTile = tile;
		moveMeld = meld;
		moveFrom = fromSeat;
		moveTo = toSeat;
		setPending(39);
	}

	/**
	 * Shows the moving tile or meld beside a pointer toward `moveTo` until a confirm or back key
	 * is pressed. Then mode 3, a single tile, goes to state 43. Mode 2 checks other seats for a
	 * win on the tile. Any other mode hands `moveTo` the turn.
	 */
	private void paintMoveAnim(Graphics g) {
		board.paintTable(g);

		iconBank.select(18);
		g.drawImage(iconBank.image, 120, 154, 17);
		iconBank.select(48);
		g.drawImage(iconBank.image, 120, 199 + bobPhase, 17);

		// Uses the same packed per-seat pointer bytes as the tip in state 32, indexed by the
		// target seat.
		byte tx = (byte) (-677373361 >>> (moveTo << 3) & 0xFF);
		byte ty = (byte) (-168021508 >>> (moveTo << 3) & 0xFF);
		iconBank.select(49);
		GameCanvas.drawClipped(iconBank.image, tx + 120, ty + 154, 942084352 >>> (moveTo << 3) & 0xFF, 0, 386995729 >>> (moveTo << 3) & 0xFF, 17);

		int mode = 3;
		if (moveMeld > 0) {
			// Mode 3 means a single tile. Other modes come from bits 8..9 of moveMeld, the same
			// way as in startMove.
			mode = ((moveMeld & 0x300) >> 8) - 1 & 3;
		}

		iconBank.select(19);
		// The move icon is cell `28 * mode` of icon 19.
		GameCanvas.drawClipped(iconBank.image, 120 - (byte) (1010621146 >>> (moveTo << 3) & 0xFF), 168, 28 * mode, 0, 28, 26);


		DealLogic.setTileImages(board.largeFaceImage, board.largeBodyImage, 23, 26, 27, 42, 2, 3);

		switch (mode) {

			// Highlights the moved tile inside the meld by rank difference. For example, meld low
			// nibble 3 and tile rank 4 put it 27 pixels right of the meld's start.
			case 0:
				DealLogic.drawMeld(g, moveMeld, 120 - (byte) (50548302 >>> (moveTo << 3) & 0xFF), 159, false);
				DealLogic.drawTile(moveTile, (120 - (byte) (50548302 >>> (moveTo << 3) & 0xFF)) + ((moveTile & 0xF) - (moveMeld & 0xF)) * 27, 159, true);
				break;

			case 3:
				DealLogic.drawTile(moveTile, 120 - (byte) (50548302 >>> (moveTo << 3) & 0xFF) + 27, 159, false);
				break;

			default:
				DealLogic.drawMeld(g, moveMeld, 120 - (byte) (50548302 >>> (moveTo << 3) & 0xFF), 159, false);
				break;
		}

		switch (GameCanvas.savedKey) {

			case -7:
			case -6:
			case -5:
			case 53:
				switch (mode) {
					case 3:
						// A move to the same seat resets all four seats; otherwise only the source
						// is reset.
						if (moveTo == moveFrom) {
							for (int i = 0; i < 4; i++) {
								board.setAvatarState(board.seats[i], (byte) 1, 20);
							}

						} else {
							board.setAvatarState(board.seats[moveFrom], (byte) 1, 20);
						}

						board.setAvatarState(board.seats[moveTo], (byte) 2, 20);
						setPending(43);
						return;

					case 2:
						DealLogic.drawnTile = 0;

						// When the moving seat keeps the turn, other seats are probed for the
						// tile, backward modulo 4. A hit on seat 1 opens the target picker.
						if (DealLogic.turn == moveTo) {
							for (int m = 3; m >= 1; m--) {
								int seat = DealLogic.turn + m & 3;
								DealLogic.checkWin(board.seats[seat].hand, moveTile, 31);
								if (DealLogic.winType != 0) {
									if (seat == 1) {

										board.moveFlags = 8;
										claimTile = moveTile;
										setPending(34);
									} else {
										DealLogic.winner = seat;
										DealLogic.scoreWin(board.seats[DealLogic.winner], moveTile, 5);
										startMove(moveTile, 0, DealLogic.turn, seat);
									}

									return;
								}
							}
						}

						DealLogic.turn = moveTo;
						setPending(32);
						return;

					default:
						DealLogic.turn = moveTo;
						// Other seats pass through the wait state 40 before discarding, while seat
						// 1 goes straight to the table.
						if (DealLogic.turn != 1) {
							setPending(40);
							return;
						}
						setPending(32);
						return;
				}
		}
	}

	/**
	 * Shows the table. From the fourth frame on, each frame calls `discardTile` with the turn
	 * seat's shown tile.
	 */
	private void paintWaitTicks(Graphics g) {
		board.paintTable(g);
		tick++;
		if (tick > 3) {
			board.discardTile(board.seats[DealLogic.turn].shownTile);
		}
	}

	// Shows tip `slot` only once; shown ones are kept as bits in the saved record.
	private boolean showTipOnce(int slot) {
		// Bit `slot` of the record field at 628 marks a tip that has already been shown.
		int flags;
		if (((flags = GameCanvas.readBits(628, 0)) & 1 << slot) > 0) {
			return false;
		}

		// The record is saved at once, so the tip stays marked even if the game is left right
		// away.
		GameCanvas.writeBits(flags |= 1 << slot, 628, 0);
		GameCanvas.saveRecord();

		tipIndex = slot;
		// The tip covers the table for 64 frames unless a confirm or back key ends it early.
		tipTicks = 64;

		// tipSeat is kept from ever being 1; a draw of 1 becomes 3.
		if ((tipSeat = GameCanvas.nextRandom() & 3) == 1) {
			tipSeat = 3;
		}

		return true;
	}

	public final void startGame(int level) {
		// Also clears the bought pattern and the used-item bits, so every item can be used again.
		board.resetAvatars(level);
		dealPattern = -1;
		usedMask = 0;
		// Every new game starts with fixed level, points and nine of each item, whatever was there
		// before.
		menu.level = 99;
		menu.points = 999;
		menu.place = DealLogic.randomBit(53214L, 0, 15);
		for (int i = 0; i < 7; i++) {
			menu.itemCounts[i] = 9;
		}

	}

	/**
	 * Item screen with seven entries. An item needs a positive count and a clear `usedMask` bit.
	 * Items 0, 1 and 2 need an undeclared hand and go to tile selection (state 51), items 3 and 6
	 * take effect at once, item 4 opens the target picker (54), and item 5 needs a declared hand
	 * and opens the tile picker (50). Except for 3 and 6, the count and mask change only when the
	 * follow-up screen completes.
	 */
	private void paintItems(Graphics g) {
		g.setColor(16776932);
		g.fillRect(0, 300, 240, 20);
		drawFrame(g, 0, 0, 240, 300);

		switch (GameCanvas.savedKey) {

			case -7:
				setPending(32);
				break;

			case -2:
			case 56:
				cursor = GameCanvas.wrapIncrement(cursor, 7, true);
				tick = 20;
				break;

			case -1:
			case 50:
				cursor = GameCanvas.wrapDecrement(cursor, 7, true);
				tick = 20;
				break;

			case -6:
			case -5:
			case 53:
				if (menu.itemCounts[cursor] <= 0 || (usedMask & 1 << cursor) != 0) {
					break;
				}
				chosen = cursor;
				switch (chosen) {
					case 0:
						if (!board.playerSeat.declared) {
							setPending(51);
						}
						break;

					case 1:
						if (!board.playerSeat.declared) {
							setPending(51);
						}
						break;

					case 2:
						if (!board.playerSeat.declared) {
							setPending(51);
						}
						break;

					case 3:
						menu.itemCounts[3]--;
						usedMask |= 8;
						setPending(32);
						break;

					case 4:
						setPending(54);
						break;

					case 5:
						if (board.playerSeat.declared) {
							setPending(50);
						}
						break;

					case 6:
						menu.itemCounts[6]--;
						usedMask |= 0x40;
						setPending(32);
						break;
				}
				break;
		}

		g.setColor(1393602);

		iconBank.select(51);
		// The marker row follows `cursor` at 24 pixels per entry, matching the list below.
		g.drawImage(iconBank.image, 0, 2 + 24 * cursor - 1, 20);

		int y = 2;
		for (int category = 0; category < 7; category++, y += 24) {
			iconBank.select(20 + category);
			g.drawImage(iconBank.image, 6, y, 20);
			g.drawSubstring(itemNames, category * 4, 4, 26, y + 5, 20);
			g.drawString(menu.itemCounts[category] + "个", 234, y + 5, 24);
		}

		g.setColor(1393602);

		g.drawLine(4, 172, 236, 172);
		String text1;
		// The help text for the entry under the cursor is wrapped to rows of at most 224 pixels.
		byte[] widths = TextTable.wrap((text1 = itemHelp.lineAt(cursor)), 224, 8);
		int pos = 0;
		y = 174;

		for (int line = 1; line <= widths[0]; line++, y += 18) {
			g.drawSubstring(text1, pos, widths[line], 8, y, 20);
			pos += widths[line];
		}

		if ((usedMask & 1 << cursor) != 0) {
			g.drawString("不可以再次使用", 120, 276, 17);
		}
		if (menu.itemCounts[cursor] > 0 && (usedMask & 1 << cursor) == 0) {
			drawLeftLabel("使用", 1393602);
		}
		drawRightLabel("返回", 1393602);
	}

	/**
	 * Tile code chosen in the picker. The low nibble is the rank and the high nibble the row.
	 */
	public byte pickedTile;

	/**
	 * Grid of tile codes: rows with high nibble 0, 16 and 32 hold ranks 1 to 9, and row 48 holds
	 * ranks 1 to 7. Confirming acts on `chosen`: item 0 swaps a matching wall tile, item 2 swaps a
	 * matching unflagged discard, and item 5 is consumed only if `checkWin` accepts `pickedTile`.
	 */
	private void paintTilePicker(Graphics g) {

		switch (GameCanvas.savedKey) {

			case -7:
				setPending(previousState);
				break;

			case -4:
			case 54:
				pickedTile++;
				// Tile codes carry a rank of 1..9 in the low nibble and a suit in the high nibble.
				// Going right past 9 wraps back to 1, and the last row only goes up to 7.
				if ((pickedTile & 0xF) == 10) {
					pickedTile = (byte) (pickedTile - 9);
				}
				// Right from 55 gives 56, which wraps to 49. Left from 49 gives 48, which the rank
				// fix turns into 57 and then 55.
				if (pickedTile == 56) {
					pickedTile = 49;
				}
				break;

			case -3:
			case 52:
				pickedTile--;
				if ((pickedTile & 0xF) == 0) {
					pickedTile = (byte) (pickedTile + 9);
				}

				if (pickedTile == 57) {
					pickedTile = 55;
				}
				break;

			case -1:
			case 50:
				// Adding 48 and masking with 0x3F moves up one row with wrap. Codes past the short
				// last row are pulled back: for example, 8 up gives 56, which becomes 40.
				pickedTile = (byte) (pickedTile + 48);
				pickedTile &= 0x3F;
				if (pickedTile == 56) {
					pickedTile = 40;
				}
				if (pickedTile == 57) {
					pickedTile = 41;
				}
				break;

			case -2:
			case 56:
				pickedTile = (byte) (pickedTile + 16);
				pickedTile &= 0x3F;
				// Adding 16 moves down one row. For example, 40 down gives 56, which becomes 8 in
				// the top row.
				if (pickedTile == 56) {
					pickedTile = 8;
				}
				if (pickedTile == 57) {
					pickedTile = 9;
				}
				break;

			case -6:
			case -5:
			case 53:
				switch (chosen) {
					case 0:
						// Searches only the undrawn wall, from `wallPos` to `wallEnd`, and swaps
						// in the first match.
						for (int j = DealLogic.wallPos; j <= DealLogic.wallEnd; j++) {
							if (DealLogic.wallTiles[j] == pickedTile) {
								DealLogic.wallTiles[j] = chosenTile;
								usedMask |= 1;
								menu.itemCounts[0]--;
								placedTile = pickedTile;
								setPending(58);
								return;
							}
						}
						// subState 8 shows "no such tile" for eight frames.
						subState = 8;
						break;

					case 2:
						// Discards flagged 0x40 are passed over.
						for (int j = 0; j < DealLogic.discardCount; j++) {
							if (DealLogic.discards[j] == pickedTile && (DealLogic.discardOwners[j] & 0x40) <= 0) {
								DealLogic.discards[j] = chosenTile;
								usedMask |= 4;
								menu.itemCounts[2]--;
								placedTile = pickedTile;
								setPending(58);
								return;
							}
						}
						subState = 8;
						break;

					case 5:
						DealLogic.checkWin(board.playerSeat.hand,  pickedTile, 31);
						if (DealLogic.winType != 0) {
							usedMask |= 32;
							menu.itemCounts[5]--;
							setPending(32);
						}
						return;
				}
				break;
		}

		titleBank.select(17);
		g.drawImage(titleBank.image, 0, 0, 20);

		DealLogic.setTileImages(board.smallFaceImage, board.smallBodyImage, 15, 20, 20, 31, 2, 2);

		int y = 6;
		for (int mask = 0; mask <= 48; mask += 16) {
			int x = 30;
			for (int i = 1; i <= (mask == 48 ? 7 : 9); i++) {
				DealLogic.drawTile(mask | i, x, y, (mask | i) == pickedTile);
				x += 20;
			}

			y += 32;
		}

		g.setColor(1393602);
		// `subState` counts down the frames of the "no such tile" message.
		if (subState > 0) {
			g.drawString("没有这张牌", 120, y + 1, 17);
			subState--;
		} else {
			g.drawString("选择想要的牌", 120, y + 1, 17);
		}

		drawLeftLabel("选择", 1393602);
		drawRightLabel("返回", 1393602);
	}

	/**
	 * Item 1: key -3 or '4' picks seat 2, key -4 or '6' seat 0, and key -1 or '2' seat 3. One
	 * random tile is taken from that seat's hand and `chosenTile` is given to it in return. Key -7
	 * goes back to state 51.
	 */
	private void paintSwap(Graphics g) {
		int targetSeat = -1;
		switch (GameCanvas.savedKey) {
			case -7:
				setPending(51);
				break;

			case -3:
			case 52:
				targetSeat = 2;
				break;

			case -4:
			case 54:
				targetSeat = 0;
				break;

			case -1:
			case 50:
				targetSeat = 3;
				break;
		}

		board.drawBoard(g, true);
		drawTwoLines(g, "要和哪家交换", "4:上,2:对,6:下", 268);

		iconBank.select(56);
		g.drawImage(iconBank.image, 240 - 8, 309, 20);

		if (targetSeat >= 0) {
			// Builds one bit per tile code from the seat's four hand rows, so `randomBit` can only
			// pick a tile that seat holds.
			long mask = 0;
			for (int i = 0; i < 4; i++) {
				mask |= DealLogic.tileBits(board.seats[targetSeat].hand[i], i);
			}

			// The taken tile is chosen by randomBit from the bits of every tile the chosen seat holds.
			pickedTile = (byte) DealLogic.randomBit(mask, 1, 55);
			int row;
			// The high nibble of a tile code is its suit in hand[].
			board.seats[targetSeat].hand[row = pickedTile >> 4] = DealLogic.removeTile(board.seats[targetSeat].hand[row], pickedTile);
			board.seats[targetSeat].hand[chosenTile >> 4] = DealLogic.addTile(board.seats[targetSeat].hand[chosenTile >> 4], chosenTile);
			usedMask |= 2;
			menu.itemCounts[1]--;
			// The player's own hand changes later, in `paintPlaceTile`, which removes `chosenTile`
			// and adds `placedTile`.
			placedTile = pickedTile;
			setPending(58);
			return;
		}
	}

	/**
	 * Item 4: the same three keys as `paintSwap` choose a seat, and that seat's avatar gets state
	 * 4 with `Integer.MAX_VALUE` as its duration.
	 */
	private void paintUse(Graphics g) {
		switch (GameCanvas.savedKey) {

			case -7:
				setPending(48);
				break;

			case -3:
			case 52:
				board.setAvatarState(board.seats[2], (byte) 4, 0x7FFFFFFF);
				menu.itemCounts[4]--;
				usedMask |= 16;
				setPending(32);
				break;

			case -4:
			case 54:
				board.setAvatarState(board.seats[0], (byte) 4, 0x7FFFFFFF);
				menu.itemCounts[4]--;
				usedMask |= 16;
				setPending(32);
				break;

			case -1:
			case 50:
				board.setAvatarState(board.seats[3], (byte) 4, 0x7FFFFFFF);
				menu.itemCounts[4]--;
				usedMask |= 16;
				setPending(32);
				break;
		}

		board.drawBoard(g, true);
		drawTwoLines(g, "要对哪家使用", "4:上,2:对,6:下", 268);
	}

	private void paintNextDraws(Graphics g) {
		// Shows three upcoming wall tiles while `GameCanvas.pressedKey` is not 268435455 and the
		// key is not '9' (57).
		if (GameCanvas.pressedKey == 268435455 || GameCanvas.savedKey == 57) {
			setPending(previousState);
			return;
		}

		board.paintTable(g);
		iconBank.select(18);
		g.drawImage(iconBank.image, 120, 154, 17);
		iconBank.select(26);
		g.drawImage(iconBank.image, 83, 168, 20);
		DealLogic.setTileImages(board.largeFaceImage, board.largeBodyImage, 23, 26, 27, 42, 2, 3);
		// The three tiles shown sit four wall positions apart from wallPos.
		DealLogic.drawTile(DealLogic.wallTiles[DealLogic.wallPos + 3], 116, 159, false);
		DealLogic.drawTile(DealLogic.wallTiles[DealLogic.wallPos + 7], 143, 159, false);
		DealLogic.drawTile(DealLogic.wallTiles[DealLogic.wallPos + 11], 170, 159, false);
	}

	/**
	 * Lays out the hands of seats 0, 2 and 3 in their boxes. Each seat is loaded through
	 * `DealLogic.updateHand` into the shared `handTiles` list, so on exit the player's hand is
	 * reloaded before returning.
	 */
	private void paintOpponentHands(Graphics g) {

		if (GameCanvas.pressedKey == 268435455 || GameCanvas.savedKey == 55) {
			DealLogic.updateHand(board.playerSeat.hand);
			setPending(previousState);
			return;
		}

		titleBank.select(17);
		g.drawImage(titleBank.image, 0, 0, 20);
		DealLogic.setTileImages(board.smallFaceImage, board.smallBodyImage, 15, 20, 20, 31, 2, 2);
		g.setColor(471230);
		for (int i = 0; i < 4; i++) {
			if (i == 1) {
				continue;
			}

			int x = 1006910620 >>> (i << 3) & 255;
			int y = 57802353 >>> (i << 3) & 255;

			// The column count per seat is packed one nibble per seat, and the tiles wrap to a new
			// row when a row is full.
			int cols = 29700 >> (i << 2) & 0xF;

			g.drawRect(x, y, (29700 >> (i << 2) & 0xF) * 20 - 1, (9220 >> (i << 2) & 0xF) * 31 - 1);

			DealLogic.updateHand(board.seats[i].hand);
			for (int j = 0, c = 0, r = 0; j < DealLogic.handCount; j++) {
				DealLogic.drawTile(DealLogic.handTiles[j], x + c * 20, y + r * 31, false);
				if (++c >= cols) {
					r++;
					c = 0;
				}

			}
		}

	}

	/**
	 * Runs in three steps on `cursor`. Step 0 waits four frames, then writes `placedTile` into the
	 * hand or the drawn-tile slot. Step 1 plays a four-frame drop animation at that slot. Step 2
	 * waits five frames, reloads the hand and returns to state 32.
	 */
	private void paintPlaceTile(Graphics g) {
		board.paintTable(g);
		board.paintOverlay(g);

		switch (cursor) {
			case 0:
				if (++subState > 3) {
					cursor = 1;
					subState = 0;
					int fromRow = placedTile >> 4, fromCol = placedTile & 0xF;
					// When dropIndex equals handCount the drawn-tile slot is the target, so the tile is
					// held in DealLogic.drawnTile instead of the hand.
					if (dropIndex == DealLogic.handCount) {
						DealLogic.drawnTile = placedTile;

						DealLogic.drawnSuit = fromRow;
						DealLogic.drawnRank = fromCol;
					} else {
						board.playerSeat.hand[chosenTile >> 4] = DealLogic.removeTile(board.playerSeat.hand[chosenTile >> 4], chosenTile);
						board.playerSeat.hand[fromRow] = DealLogic.addTile(board.playerSeat.hand[fromRow], placedTile);
						// The slot is overwritten directly so the new tile shows during the
						// animation, before `updateHand` rebuilds the list in step 2.
						DealLogic.handTiles[dropIndex] = placedTile;
					}
				}
				break;

			case 1:
				// `tick` 0 to 3 selects icons 27 to 30 as the animation frames.
				iconBank.select(27 + tick);
				int dx;
				int dy;

				if (dropIndex == DealLogic.handCount) {
					dx = 213;
					dy = 278;
				} else
					if (dropIndex < 7) {
					dy = 278;
					dx = 0 + dropIndex * 27;
					// Short hands are right-aligned, so slot positions shift by the number of
					// missing tiles.
					if (DealLogic.handCount < 7) {
						dx += (7 - DealLogic.handCount) * 27;
					}
				} else {
					dy = 238;
					// The upper row starts at x 4 and the lower row at x 0, matching the hand
					// layout of the deal animation.
					dx = 4 + (dropIndex - 7) * 27;
					if (DealLogic.handCount < 13) {
						dx += (13 - DealLogic.handCount) * 27;
					}
				}
				// per-frame offsets of the drop animation, one byte per frame
				g.drawImage(iconBank.image, dx - (404755985 >>> (tick << 3) & 0xFF), dy - (1246979 >>> (tick << 3) & 0xFF), 20);

				if (++tick >= 4) {
					cursor = 2;
					tick = 0;
				}
				break;

			case 2:
				// The hand is reloaded only after a short pause following the animation.
				if (++subState > 4) {
					DealLogic.updateHand(board.playerSeat.hand);
					setPending(32);
				}
				break;
		}
	}
}

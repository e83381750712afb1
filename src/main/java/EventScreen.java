/*
 * Runs the story side of a mahjong game. It tracks day, hour, location, points, level, six quests,
 * items and statistics, and picks and plays a text scene whenever the player enters a location. It
 * also paints the location menu, meeting prompts, shop, slot machine, honour board, schedule, deal
 * results and the ending. Each paint method reads GameCanvas.savedKey once per frame and changes
 * screen by calling GameScreen.setPending with a state number. The usual chain is enterPlace, then
 * chooseScene, then playScene, then paint, which pages through the text. paint then calls resolve,
 * and resolve usually calls advance, which spends an hour. readTables must fill the location,
 * quest and scene tables before any scene is chosen or drawn. GameScreen.tick and
 * GameScreen.subState are shared frame counters that several screens reuse for animation and
 * paging.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Orchestrates all game state, progress tracking, menu navigation,
 * and screen transitions. Implements a state machine for screen flow.
 */
public final class EventScreen {

    // --- References ---
    private GameScreen screen;                                    // Parent game screen controller

    // --- Image Banks ---
    public ImageBank images;                                          // Data and image resource bank
    /**
     * Beyond images, scene text comes from images.open: stream 9+scene for scenes, stream 1 for
     * ending captions, and stream index+2 for a quest's step requirements.
     */
    public ImageBank overlays;                                        // UI overlay images
    public ImageBank icons;                                           // Small icon sprites

    // --- Text Collections ---
    public TextTable placeNames;                                     // Location names
    /**
     * Holds the pages of the scene being shown. chooseScene clears it, and playScene and
     * paintEnding replace it.
     */
    public TextTable text;                                       // Description/dialogue text

    // --- Player State ---
    public int place;                                             // Selected location index
    /**
     * Day 0 is the prologue: location visits are only recorded from day 1 on, and generic scenes
     * need day > 0.
     */
    public int day;                                             // Current day number

    /**
     * Only grows: by one on a passed deal while mode is 0, or on each win while mode > 0, and is
     * capped at 88 in paintResult. While mode is 0, a value of 12 or more diverts advance to
     * location 10.
     */
    public int level;                                             // Player level (1-88)
    /**
     * Also picks the deal state in paintInfo (33 when 0, 49 otherwise) and chooses which rule in
     * paintResult raises the level.
     */
    public byte mode;                                             // Game mode flag, set to 1 by scene 10

    /**
     * Slot i belongs to quest i+1, and index holds that 1-based number. It becomes 0 through the
     * unlock checks, 1 when resolve plays a start scene, rises by one on each passed deal, and
     * becomes 100 through a type 4 scene.
     */
    public byte[] progress = new byte[6];                       // Progress per quest: -1=locked, 0=unlocked, 1+=step, 100=done
    /**
     * Stored as an hour offset in the same form as hour, so the schedule shows meetHours+8
     * o'clock. findMeeting compares it with hour.
     */
    private byte[] meetHours = new byte[6];                        // Meeting hour per quest
    private byte[] meetPlaces = new byte[6];                    // Meeting location per quest

    /**
     * The shop refuses to buy past 9. A slot machine win on a full item pays its price in points
     * instead.
     */
    public byte[] itemCounts = new byte[7];                       // Item counts (0-9)
    /**
     * Slots as used here: 0 best fan total, 1 best winning gain, 2 bitmask of visited locations, 3
     * wins, 4 deals passed by pattern, 5 losses, 6 points spent in the shop, 7 slot machine wins.
     */
    private int[] stats = new int[8];                           // Player statistics counters
    /**
     * Read per quest step in openStep as an unsigned byte, and shown with requiredPattern in
     * drawStatus.
     */
    private int requiredFans;                                   // Required fan total for the deal (0=none)
    public int requiredPattern;                                          // Required pattern for the deal (0=none)
    /**
     * Cycles 0-3 once per drawGame frame, and blink >> 1 gives portrait frame 0 or 1, so the mouth
     * frame changes every two frames.
     */
    private int blink;                                   // Blink animation counter
    private int page;                                   // Current text page index
    private int line;                                   // Current text line index

    /**
     * Filled by readTables, one entry for each of the 16 locations.
     */
    public int[] placeColors;                                   // Backdrop colour per location
    private byte[] startHours;                          // Start hour of each quest
    private byte[] startScenes;                        // Scene shown when a quest starts
    private byte[] finishScenes;                            // Scene shown when a quest is finished
    private byte[] firstMeetHours;                      // Meeting hour after the first scene
    /**
     * digits[sceneFirstPage[scene] + page] is the portrait digit for a page, so a scene's pages
     * occupy consecutive entries in digits.
     */
    private short[] sceneFirstPage;                                        // First text page per scene, an index into digits
    private byte[] scenePlaces;                                        // Location per scene
    private byte[] digits;                                           // Portrait digit per text page
    /**
     * 0 and 1 run the title cards of the ending text, 2 is a scrolling animation, 3 shows one
     * finished quest at a time, and 4 is the final card.
     */
    public int sceneState;                                   // Current ending sequence state
    /**
     * Indexed by item 0-6. The same values pay out in paintLuck when a won item is already at 9.
     */
    private byte[] itemPrices = new byte[] { 5, 5, 5, 10, 10, 15, 5 };  // Item prices in the shop
    /**
     * Pixel positions of the three reels, kept in 0-407, which is 17 symbols of 24 pixels each.
     * position / 24 is the symbol index and position % 24 is the scroll offset.
     */
    private int[] reels;
    /**
     * How many stop presses the player has made in this spin. Only reels whose index is below it
     * may stop.
     */
    private int stopsPressed;
    /**
     * 0 means no win (yet). Otherwise it is a 1-based item number, so item wonItem-1 is paid.
     */
    private int wonItem;

    /**
     * Resets every field a new game needs. Hour -1 means before the first hour, and 100 points is
     * the starting balance. The quest arrays are reallocated and every quest is locked (-1).
     */
    public final void init() {
        day = 0;
        hour = -1;
        points = 100;
        level = 1;

        mode = 0;
        progress = new byte[6];
        meetHours = new byte[6];
        meetPlaces = new byte[6];

        for (int i = 0; i < 6; i++) {
            progress[i] = -1;
        }

        for (int i = 0; i < 7; i++) {
            itemCounts[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            stats[i] = 0;
        }

        // A new game starts at location 14, which on day 0 with hour -1 plays opening scene 0.
        enterPlace(14);
    }

    /**
     * Adds without any bound. Callers check for a negative balance themselves.
     */
    private void addPoints(int delta) {
        points += delta;
    }

    /**
     * Writes the game into the record GameCanvas keeps, at fixed offsets that load reads back.
     * Single values use setByte and arrays use writeBits with an element index. saveRecord must
     * come last to store the record. Any new field needs matching offsets in both methods.
     */
    private void save() {
        // Offset 17 is set to 1 with every save. load does not read it back.
        GameCanvas.setByte((byte) 0x1, 17);

        GameCanvas.setByte((byte) day, 33);
        GameCanvas.setByte((byte) hour, 49);

        GameCanvas.setByte((byte) place, 81);
        GameCanvas.setByte(mode, 97);
        GameCanvas.writeBits(points, 116, 0);
        GameCanvas.setByte((byte) level, 177);

        for (int i = 0; i < 6; i++) {
            GameCanvas.writeBits(progress[i], 225, i);
            GameCanvas.writeBits(meetHours[i], 321, i);
            GameCanvas.writeBits(meetPlaces[i], 417, i);
        }

        for (int i = 0; i < 7; i++) {
            GameCanvas.writeBits(itemCounts[i], 513, i);
        }

        for (int i = 0; i < 8; i++) {
            GameCanvas.writeBits(stats[i], 692, i);
        }

        GameCanvas.saveRecord();
    }

    /**
     * Reads the same offsets save writes, into the existing arrays. It does not re-enter a
     * location or play a scene, so the caller decides which screen comes next.
     */
    public final void load() {
        day = GameCanvas.getByte(33);
        hour = GameCanvas.getByte(49);
        place = GameCanvas.getByte(81);
        mode = GameCanvas.getByte(97);
        points = GameCanvas.readBits(116, 0);
        level = GameCanvas.getByte(177);

        for (int i = 0; i < 6; i++) {
            progress[i] = (byte) GameCanvas.readBits(225, i);
            meetHours[i] = (byte) GameCanvas.readBits(321, i);
            meetPlaces[i] = (byte) GameCanvas.readBits(417, i);
        }

        for (int i = 0; i < 7; i++) {
            itemCounts[i] = (byte) GameCanvas.readBits(513, i);
        }
        for (int i = 0; i < 8; i++) {
            stats[i] = GameCanvas.readBits(692, i);
        }
    }

    /**
     * Finds the lowest-numbered quest that has started but is not done (progress 1-99) and whose
     * stored meeting matches the current place and hour. On success index becomes the 1-based
     * quest number. With two matching quests, the lower one wins.
     */
    private boolean findMeeting() {
        for (int i = 0; i < 6; i++) {
            if (progress[i] <= 0
                    || progress[i] >= 100
                    || meetPlaces[i] != place
                    || meetHours[i] != hour) {
                // Quests that are locked (-1), unlocked but not started (0) or done (100) never
                // produce a meeting.
                continue;
            }

            index = i + 1;
            return true;
        }
        return false;
    }

    // --- Scene State ---
    private int scene;                                          // Current scene index
    /**
     * Also serves as the portrait digit and as the 1-based pair index into avatarNames.
     * chooseScene sets it to -1 when no quest is involved.
     */
    public int index;                                           // Quest index (1-6)

    /**
     * True only when seat 1 won. A fan requirement is met when DealLogic.total reaches it; for
     * example, required 8 with a total of 10 passes. Otherwise a required pattern needs at least
     * one count in DealLogic.fanCounts. With neither requirement set, the result is false even on
     * a win.
     */
    private boolean requirementMet() {
        // Seat 1 is the player
        if (DealLogic.winner == 1) {
            if (requiredFans > 0 && DealLogic.total >= requiredFans) {
                return true;
            }

            if (requiredPattern > 0) {
                if (DealLogic.fanCounts[requiredPattern] > 0) {
                    return true;
                }

                return false;
            }
        }
        return false;
    }

    /**
     * Chooses scene and index for the current place, day and hour. It returns false only when a
     * meeting prompt is queued instead of a scene. Fixed location scenes come first, then meetings
     * and quest starts from day 1, then a random scene. Day 0 at any other location plays scene 2.
     */
    private boolean chooseScene() {
        text = null;

        scene = -1;
        index = -1;

        switch (place) {
            case 0:
                // Hour -1 is before the first hour. Day 1 plays scene 7, days after 30 play scene
                // 1, and other days play scene 8; otherwise scene 6 is the end of the day.
                if (hour == -1) {
                    if (day == 1) {
                        scene = 7;
                    } else if (day > 30) {
                        scene = 1;
                    } else {
                        scene = 8;
                    }
                    break;
                }

                scene = 6;
                break;
            // Location 5 from day 1 plays scene 11, and resolve then sends it to state 26.
            // Locations 12 and 13 follow the same pattern with scenes 12 and 13.
            case 5:
                if (day > 0) {
                    scene = 11;
                } else {
                    scene = 2;
                }
                break;
            // Scene 10 plays here only while mode is 0 and the level has reached 12. Otherwise
            // location 10 falls through to the generic checks below.
            case 10:
                if (mode == 0) {
                    if (level >= 12) {
                        scene = 10;
                    }
                }
                break;
            case 12:
                if (day > 0) {
                    scene = 12;
                } else {
                    scene = 2;
                }
                break;
            case 13:
                if (day > 0) {
                    scene = 13;
                } else {
                    scene = 2;
                }
                break;
            case 14:
                if (day == 0) {
                    if (hour == -1) {
                        scene = 0;
                    } else {
                        scene = 2;
                    }
                }
                break;
        }

        // A fixed scene wins over meetings and quest starts at the same location.
        if (scene >= 0) {
            return true;
        }

        if (day > 0) {
            if (findMeeting()) {
                // State 19 shows paintMeeting for the quest that findMeeting set in index. No
                // scene is played, so enterPlace stops here.
                GameScreen.setPending(19);
                return false;
            }

            boolean questStarts = false;

            // A quest starts where its progress is 0 (unlocked but not begun) and the player is at
            // its start place at its start hour. The first such quest wins.
            for (int i = 0; i < 6; i++) {
                if (progress[i] == 0
                        && startPlaces[i] == place
                        && hour == startHours[i]) {
                    questStarts = true;
                    index = i + 1;

                    scene = startScenes[i];
                    break;
                }
            }

            if (questStarts) {
                return true;
            }

            // k is 0-15. 0-2 play one of three random scenes from 35 on for this location, 3-8
            // pick quest k-2's scene from teaserScenes, and anything else falls back to scenes 3-5.
            int k = GameCanvas.nextRandom() & 0xF;

            if (k < 3) {
                // Takes the first scene from 35 up to lastScene - 1 whose location matches, then
                // adds k, so each location's random scenes are three consecutive entries. For
                // example, if scene 40 is the first at this place and k is 2, scene 42 plays. With
                // no match, scene stays -1.
                for (int i = 35; i < lastScene; i++) {
                    if (scenePlaces[i] == place) {
                        scene = k + i;
                        break;
                    }
                }
            } else if (k < 9) {
                // index is 1-6 for k from 3 to 8. A negative teaserScenes entry also falls to the
                // fallback below, with index still set.
                index = k - 3 + 1;
                scene = teaserScenes[index - 1];
            }

            if (scene < 0) {
                // For example, k = 10 gives scene 3 + 1 = 4.
                scene = 3 + k % 3;
            }

            return true;
        }

        scene = 2;
        return true;
    }

    /**
     * Records the visit from day 1 on, one bit per location 0-15. resolve unlocks quest 3 once all
     * 16 bits are set.
     */
    private void enterPlace(int place) {
        this.place = place;
        if (day > 0) {
            stats[2] |= 1 << place;
        }
        if (chooseScene()) {
            playScene(scene, index);
        }
    }

    /**
     * Loads the scene's pages from stream 9 + scene and resets paging. State 17 is requested even
     * when scene is negative, and in that case paint draws no text.
     */
    private void playScene(int sceneIndex, int questIndex) {
        index = questIndex;
        scene = sceneIndex;
        page = 0;
        line = 0;
        if (scene >= 0) {
            try {
                text = new TextTable(images.open(9 + scene));
                images.load();
            } catch (Exception ignored) {
            }
        }

        GameScreen.setPending(17);
    }

    /**
     * Draws the board (or a plain background for the end-of-day scene 6), then the current page as
     * wrapped rows, two rows at a time. Keys are handled after drawing in the same frame. When the
     * last page is passed, resolve applies the scene's effect.
     */
    public final void paint(Graphics g) {
        if (scene == 6) {
            GameScreen.fillBackground(g, 0);
            drawHeader(g);
            icons.select(50);
            g.drawImage(icons.image, 0, 268, 20);
        } else {
            drawGame(g);
        }

        icons.select(48);
        // screen.bobPhase shifts this icon vertically so it bobs.
        g.drawImage(icons.image, 120, 313 + screen.bobPhase, 17);

        if (scene >= 0) {
            // The portrait digit is turned into a character ('0' + digit) because drawPortrait
            // takes a character code.
            drawPortrait(g, (char) (48 + digits[sceneFirstPage[scene] + page]), blink >> 1, 3, 228, true);

            String now = text.lineAt(page);

            // cs[0] is the number of wrapped rows and cs[1..] the character count of each row. pos
            // accumulates these counts to find where each row starts in the string.
            byte[] cs = TextTable.wrap(now, 220, 6);
            g.setColor(0);

            int pos = 0;
            int currentLine = line * 2;

            for (int i = 1; i <= cs[0]; i++) {
                // Rows before currentLine only advance pos. Rows currentLine+1 and currentLine+2
                // are drawn 18 pixels apart, and the loop stops after them.
                if (i - 1 >= currentLine) {
                    if (i >= currentLine + 3) {
                        break;
                    }

                    g.drawSubstring(now, pos, cs[i], 8, 274 + 18 * (i - currentLine - 1), 20);
                }
                pos += cs[i];
            }

            icons.select(56);
            g.drawImage(icons.image, 232, 309, 20);

            switch (GameCanvas.savedKey) {
                case -6:
                case -5:
                case 53: // OK/5 key - Advance to next line or close
                    line++;
                    if (line * 2 >= cs[0]) {
                        line = 0;
                        page++;
                        if (page >= text.count) {
                            resolve();
                        }
                    }
                    break;
                case -7: // Right soft key - Skip dialogue
                    resolve();
                    break;
            }
        }
    }

    // =============================
    // === GAME RENDERING  ===
    // =============================

    /** Draws the selector highlight on the location grid. */
    private void drawSelector(Graphics g, int place, boolean large) {
        // Overlay 22 is always drawn. With large set, the marker is placed at the location's table
        // coordinates and lifted by subState (0-3) pixels to bob. The coordinates are masked with
        // 0xff because they are stored as signed bytes.
        overlays.select(22);
        g.drawImage(overlays.image, -8, 220, 36);

        if (large) {
            icons.select(38);
            g.drawImage(icons.image, -8 + (placeX[place] & 0xff), 220 - (placeY[place] & 0xff) - GameScreen.subState, 33);
        }
    }

    /** Draws the main game board with locations, header, and selector. */
    private void drawGame(Graphics g) {
        // Shared board frame used by scenes, meetings and prompts. It advances subState and blink,
        // each wrapping at 4, once per call, so both counters tick only while this view is drawn.
        overlays.select(16);
        g.drawImage(overlays.image, 0, 0, 20);

        GameScreen.subState++;
        GameScreen.subState &= 3;

        drawSelector(g, place, true);
        drawHeader(g);

        icons.select(50);
        g.drawImage(icons.image, 0, 268, 20);

        blink++;
        blink &= 3;
    }

    /** Draws frame `frame` of the portrait for digit `code`, from the avatar image bank. */
    private void drawPortrait(Graphics g, char code, int frame, int x, int y, boolean bg) {
        if (bg) {
            g.setColor(16777215);
            g.fillRect(x, y, 40, 40);
            g.setColor(0);
            g.drawRect(x - 1, y - 1, 41, 41);
        }
        // Portrait sheets start at bank frame 8, one per digit. Each sheet holds 40-pixel-wide
        // frames side by side, and frame selects the column.
        screen.board.imageBank.select(8 + (code - 48));

        GameCanvas.drawClipped(screen.board.imageBank.image, x, y, frame * 40, 0, 40, 40);
    }

    /**
     * Asks whether to play against the quest's character, with the player portrait on the left and
     * the character in the middle. Yes opens the quest's current step. No calls advance, which
     * spends the hour.
     */
    public final void paintMeeting(Graphics g) {
        drawGame(g);
        drawPortrait(g, (char) 48, blink >> 1, 3, 228, true);
        drawPortrait(g, (char) (48 + index), 1, 100, 140, true);

        g.setColor(0);

        // avatarNames holds two characters per name, 1-based, so quest index n uses characters
        // 2n-2 and 2n-1.
        g.drawString("见到" + avatarNames.substring(index * 2 - 2, index * 2) + "了,玩一", 3, 274, 20);
        g.drawString("局么？", 3, 292, 20);
        g.setColor(screen.cursor == 0 ? 65280 : 0);
        g.drawString("是", 120, 292, 20);
        g.setColor(screen.cursor == 1 ? 65280 : 0);
        g.drawString("否", 180, 292, 20);

        switch (GameCanvas.savedKey) {
            case -6:
            case -5:
            case 53: // OK/5 key - Confirm selection
                if (screen.cursor == 0) {
                    openStep(index);
                } else {
                    advance();
                }
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                // Any left or right key toggles the cursor between 0 (yes) and 1 (no) by masking
                // with 1.
                screen.cursor++;
                screen.cursor &= 1;
                break;
        }
    }

    /**
     * Tells the player where the next meeting is. GameScreen.tick supplies the hour offset, shown
     * as tick+8 o'clock, and screen.cursor supplies the location. Both are stored when the player
     * confirms.
     */
    public final void paintPrompt(Graphics g) {
        drawGame(g);
        drawPortrait(g, (char) (48 + index), blink >> 1, 3, 228, true);

        g.setColor(0);

        g.drawString("下次 " + (8 + GameScreen.tick) + " 点在", 3, 274, 20);
        g.drawString(placeNames.lineAt(screen.cursor) + " 见面。", 3, 292, 20);

        switch (GameCanvas.savedKey) {
            case -6:
            case -5:
            case 53:
            case -7: // OK/5 key - Confirm selection
                // Stores the next meeting for this quest; hour-- cancels the increment in
                // advance(), so setting the meeting uses no time.
                meetPlaces[index - 1] = (byte) screen.cursor;
                meetHours[index - 1] = (byte) GameScreen.tick;
                hour--;
                advance();
                break;
        }
    }

    /**
     * Reads the static tables in a fixed order: 16 location records (x byte, y byte, colour int),
     * 6 quest records of 7 bytes, 12 clock offsets for each axis, the last scene number, the digit
     * count, one record per scene from 0 to lastScene (first page short, type byte, place byte)
     * and finally the portrait digits. The data must follow exactly this layout. Any exception
     * ends reading, and arrays not yet reached keep their previous values.
     */
    public final void readTables(DataInputStream in) {
        try {
            placeX = new byte[16];
            placeY = new byte[16];
            placeColors = new int[16];
            for (int i = 0; i < 16; i++) {
                placeX[i] = in.readByte();
                placeY[i] = in.readByte();
                placeColors[i] = in.readInt();
            }

            teaserScenes = new byte[6];
            startPlaces = new byte[6];
            startHours = new byte[6];
            startScenes = new byte[6];
            finishScenes = new byte[6];
            firstMeetPlaces = new byte[6];
            firstMeetHours = new byte[6];
            for (int i = 0; i < 6; i++) {
                teaserScenes[i] = in.readByte();
                startPlaces[i] = in.readByte();
                startHours[i] = in.readByte();
                startScenes[i] = in.readByte();
                finishScenes[i] = in.readByte();
                firstMeetPlaces[i] = in.readByte();
                firstMeetHours[i] = in.readByte();
            }

            xOffsets = new byte[12];
            yOffsets = new byte[12];

            in.read(xOffsets);
            in.read(yOffsets);

            lastScene = in.readByte();
            digitCount = in.readShort();
            // lastScene is inclusive, hence the +1 on these three arrays.
            sceneFirstPage = new short[lastScene + 1];
            sceneTypes = new byte[lastScene + 1];
            scenePlaces = new byte[lastScene + 1];
            digits = new byte[digitCount];
            for (int i = 0; i <= lastScene; i++) {
                sceneFirstPage[i] = in.readShort();
                sceneTypes[i] = in.readByte();
                scenePlaces[i] = in.readByte();
            }
            for (int i = 0; i < digitCount; i++) {
                digits[i] = in.readByte();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Prepares the deal for the quest's current step. Stream quest+2 begins with the number of the
     * last step, followed by two bytes per step: required fans and required pattern. For example,
     * with progress 3 it skips two records and reads step 3. If progress is beyond the last step,
     * it returns false without changing state. State 21 leads on to the deal.
     */
    private boolean openStep(int quest) {
        GameCanvas.stopSound();

        finalStep = false;

        index = quest;

        screen.board.resetAvatars(index);
        try {
            DataInputStream in = images.open(index + 3 - 1);

            byte lastStep = in.readByte();
            // progress must already be at least 1. Step numbers here equal the progress value.
            if (lastStep < progress[index - 1]) {
                return false;
            }

            // paintResult reads this after a passed deal to decide whether the quest's finishing
            // scene plays.
            finalStep = lastStep == progress[index - 1];

            for (int i = 1; i < progress[index - 1]; i++) {
                in.readShort();
            }

            requiredFans = in.readUnsignedByte();
            requiredPattern = in.readByte();
            images.load();
            GameScreen.setPending(21);
            return true;
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Spends one hour and returns to the location menu state. While mode is 0 and level is 12 or
     * more, it sends the player to location 10 instead, without spending time, until scene 10 sets
     * mode to 1.
     */
    private void advance() {
        if (mode == 0) {
            if (level >= 12) {
                enterPlace(10);
                return;
            }
        }

        hour++;

        // Hour 14 is 22 o'clock; going past it ends the day by taking the player home (location
        // 0).
        if (hour > 14) {
            // At location 0 with hour not -1, chooseScene picks scene 6, and resolving scene 6
            // starts the next day.
            enterPlace(0);
            return;
        }

        GameScreen.setPending(16);
    }

    /**
     * Applies the effect of the finished scene, then checks the quest 3 unlock, then spends an
     * hour through advance. Branches that switch screen themselves return early and skip both.
     */
    private void resolve() {
        // The scene type decides the effect: 1 starts a quest, 4 finishes it, and 0 runs the
        // special scenes picked by scene number.
        switch (sceneTypes[scene]) {
            case 1:
                progress[index - 1] = 1;
                // The first meeting place and hour come from the quest table, so the schedule
                // shows the next appointment at once.
                meetPlaces[index - 1] = firstMeetPlaces[index - 1];
                meetHours[index - 1] = firstMeetHours[index - 1];

                // For scene 9 the first deal opens straight away instead of spending an hour.
                if (scene == 9) {
                    openStep(1);
                    return;
                }
                break;
            case 4:
                progress[index - 1] = 100;
                break;
            case 0:
                switch (scene) {
                    case 1:
                        GameCanvas.stopSound();
                        GameScreen.setPending(18);
                        return;
                    case 10:
                        // After mode becomes 1, advance no longer diverts to location 10.
                        mode = 1;
                        break;
                    case 12:
                        GameCanvas.stopSound();
                        GameScreen.setPending(28);
                        return;
                    case 13: // Slot machine room
                        GameCanvas.stopSound();
                        resetSlotMachine();
                        GameScreen.setPending(27);
                        return;
                    case 11:
                        GameCanvas.stopSound();
                        GameScreen.setPending(26);
                        return;
                    case 6:
                        // hour -1 makes location 0 play one of the morning scenes in chooseScene:
                        // 7 on day 1, 1 after day 30, otherwise 8.
                        day++;
                        hour = -1;
                        enterPlace(0);
                        return;
                    case 7:
                        // Unlocks quest 1, and hour moves from -1 to 0 before location 14 is
                        // entered again.
                        progress[0] = 0;
                        hour++;
                        enterPlace(14);
                        return;
                }
                break;
            default:
                break;
        }

        // Quest 3 unlocks once all 16 locations have been visited from day 1 on. Its meeting is
        // set to its start place and hour, and scene 15 plays at once instead of advancing the
        // hour.
        if (progress[2] < 0) {
            if ((stats[2] & 0xFFFF) == 65535) {
                meetHours[2] = startHours[2];
                meetPlaces[2] = startPlaces[2];
                progress[2] = 0;

                playScene(15, 3);
                return;
            }
        }

        advance();
    }

    // =============================
    // === GAME RENDERING ===
    // =============================

    /** Location selection screen. */
    public final void paintMenu(Graphics g) {
        // The location picker. Keys are read only while GameScreen.tick is 0, and the marker and
        // header are drawn every frame.
        overlays.select(16);
        g.drawImage(overlays.image, 0, 0, 20);

        if (GameScreen.tick == 0) {
            switch (GameCanvas.savedKey) {
                case -1: // Up key (or key 2)
                case 50:
                    // The 16 locations form a 4x4 grid: the low 2 bits are the column and bits 2-3
                    // the row. Masking keeps each move inside the grid and wraps it around; adding
                    // 12 under & 12 (or 3 under & 3) is a step of -1.
                    place = (place & 3) + ((place + 12) & 12);
                    break;
                case -2: // Down key (or key 8)
                case 56:
                    place = (place & 3) + ((place + 4) & 12);
                    break;
                case -3: // Left key (or key 4)
                case 52:
                    // This key adds one to the column bits and the opposite key subtracts one.
                    // Both wrap within the row: column 3 plus one becomes column 0.
                    place = (place & 12) + ((place + 1) & 3);
                    break;
                case -4: // Right key (or key 6)
                case 54:
                    place = (place & 12) + ((place + 3) & 3);
                    break;
                case -5: // Middle key (or key 5)
                case 53:
                    // enterPlace may start a scene or queue a meeting, so the screen can change on
                    // this frame.
                    enterPlace(place);
                    GameCanvas.playOnce(screen.soundSelect);
                    break;
                case -6: // Left soft key - Open menu
                    GameCanvas.stopSound();
                    GameScreen.setPending(22);
                    break;
            }
        }

        GameScreen.subState++;
        GameScreen.subState &= 3;

        drawSelector(g, place, true);
        drawHeader(g);

        g.setColor(16777215);

        // The level line appears only once the level reaches 12.
        if (level >= 12) {
            g.drawString("等级:" + level, 120, 283, 20);
        }
        g.drawString("点券:" + points, 120, 301, 20);

        GameScreen.drawLeftLabel("菜单", 16777215);
    }

    /**
     * Pixel offsets of the clock hand for each of the 12 dial positions, read by readTables.
     */
    private byte[] xOffsets;
    private byte[] yOffsets;

    // --- State Table Data ---
    private int lastScene;                                         // Highest scene index
    /**
     * Number of entries read into digits.
     */
    private int digitCount;                                          // Number of portrait digits

    /**
     * Draws the top bar: the location name, the day as two digits from a strip of 5-pixel glyphs,
     * and a clock. For example, day 23 takes the glyph at x 15 for the ones and at x 10 for the
     * tens.
     */
    private void drawHeader(Graphics g) {
        icons.select(31);
        g.drawImage(icons.image, 0, 0, 20);

        g.setColor(11498269);
        g.drawString(placeNames.lineAt(place), 4, 3, 20);

        GameCanvas.drawClipped(screen.digitStrip, 163, 17, 5 * (day % 10), 0, 5, 6);
        GameCanvas.drawClipped(screen.digitStrip, 157, 17, 5 * (day / 10), 0, 5, 6);

        // Hours 12 and later pick the glyph at column 10 and earlier hours the one at column 12.
        // Hour 0 is 8 o'clock, so hour 4 and on choose the first.
        GameCanvas.drawClipped(screen.digitStrip, 203, 40, 5 * (hour + 8 >= 12 ? 10 : 12), 0, 10, 6);
        // The clock face has 12 hour positions; hour 5 is 13 o'clock, which shows at hour
        // position 1.
        int dialHour = (hour + 8) % 12;

        int x = xOffsets[dialHour];
        int y = yOffsets[dialHour];
        icons.select(0 + dialHour);

        g.drawImage(icons.image, 208 + x, 32 + y, 20);
    }

    // --- Hour State ---
    public int hour;                                            // Hour of the day minus 8 (-1 = before start)
    /**
     * Can go negative only in paintResult, which then sends the game to state 18.
     */
    public int points;                                           // Points/tickets balance

    /**
     * Pause menu with seven rows, cursor 0-6. Keys are read only when subState is 0. A move sets
     * subState to 1 for one frame, which draws plain tiles instead of the labels. Saving sets it
     * to -20, and the save label then shows until it counts back up to 0.
     */
    public final void paintStoryMenu(Graphics g) {
        if (GameScreen.subState == 0) {
            switch (GameCanvas.savedKey) {
                case -1:
                case 50:
                    screen.cursor = GameCanvas.wrapDecrement(screen.cursor, 7, true);
                    GameScreen.subState = 1;
                    break;
                case -2:
                case 56:
                    screen.cursor = GameCanvas.wrapIncrement(screen.cursor, 7, true);
                    GameScreen.subState = 1;
                    break;
                case -6:
                case -5:
                case 53:
                    switch (screen.cursor) {
                        case 0:
                            GameScreen.setPending(16);
                            break;
                        case 1:
                            GameCanvas.setByte((byte) 0x1, 17);

                            save();
                            GameScreen.subState = -20;
                            break;
                        case 4:
                            screen.bookEntry = 0;
                            GameScreen.setPending(8);
                            break;
                        case 5:
                            GameCanvas.toggleSound(null);
                            break;
                        case 3:
                            // Returning home at an hour other than -1 plays scene 6, which ends
                            // the day.
                            enterPlace(0);
                            break;
                        case 6:
                            GameScreen.setPending(1);
                            break;
                        case 2:
                            GameScreen.setPending(20);
                            break;
                    }
                    GameCanvas.playOnce(screen.soundSelect);
                    break;
                case -7:
                    GameScreen.setPending(16);
                    break;
            }
        }

        overlays.select(16);
        g.drawImage(overlays.image, 0, 0, 20);

        drawSelector(g, place, false);

        icons.select(44);
        g.drawImage(icons.image, 120, 194, 17);
        // tick runs 0-3 here, so icon 43 is drawn on two frames of every four and blinks.
        GameScreen.tick++;
        GameScreen.tick &= 3;

        if (GameScreen.tick > 1) {
            icons.select(43);
            g.drawImage(icons.image, 120, 197, 17);
        }

        int x = 51;
        for (int i = 0; i < 4; i++) {
            if (GameScreen.subState <= 0) {
                GameCanvas.drawClipped(screen.board.handBodyImage, x, 220, 0, 0, 27, 42);
            } else {
                GameCanvas.drawClipped(screen.board.largeBodyImage, x, 220, 54, 0, 27, 42);
            }
            x += 37;
        }

        if (GameScreen.subState <= 0) {
            // Each menu row keeps a 4-bit glyph-row index in this packed int, and the row's four
            // characters start at menuLabels[c*4]. Row 5 is swapped for a sound-on or sound-off label,
            // and a negative frame (just after a save) shows row 14 while frame counts back up to
            // 0.
            int c = 130464402 >> (screen.cursor << 2) & 0xF;
            if (GameScreen.subState == 0) {
                if (screen.cursor == 5) {
                    c = GameCanvas.volume != 0 ? 12 : 13;
                }
            } else {
                GameScreen.subState++;
                c = 14;
            }
            g.setColor(0);
            for (int i = 0; i < 4; i++) {
                g.drawChar(GameScreen.menuLabels.charAt(c * 4 + i), 64 + 37 * i, 236, 17);
            }
        } else {
            GameScreen.subState = 0;
        }

        drawHeader(g);
    }

    /** Shows the deal requirements before a match. */
    public final void paintInfo(Graphics g) {
        // Shows the deal requirements. The right soft key opens the rule book at the required
        // pattern (state 8). Confirm resets the table for the quest's character and starts the
        // deal.
        switch (GameCanvas.savedKey) {
            case -7:
                if (requiredPattern > 0) {
                    screen.bookEntry = requiredPattern;
                    GameScreen.setPending(8);
                }
                break;
            case -6:
            case -5:
            case 53:
                // paintResult treats a negative dealPattern as a deal started from here, and only
                // then records best results and pays winnings.
                screen.dealPattern = -1;
                screen.board.resetAvatars(index);
                screen.usedMask = 0;

                GameScreen.setPending(mode == 0 ? 33 : 49);
                break;
        }
        screen.board.drawBoard(g, false);

        drawStatus(g, 220, 0);

        GameScreen.drawLeftLabel("开始", 1393602);
        if (requiredPattern > 0) {
            GameScreen.drawRightLabel("详情", 1393602);
        }
    }

    /** Asks whether to keep playing after a match. */
    public final void paintSummary(Graphics g) {
        // In game mode 1 the board is shown with the day header, and the choice is to play another
        // deal or leave. After 22 o'clock the only choice is to go home (state 23). In other
        // modes, continuing restarts the game with seat 3's character.
        screen.board.drawBoard(g, false);

        if (screen.gameMode == 1) {
            drawHeader(g);

            g.setColor(0);
            if (hour > 14) {
                switch (GameCanvas.savedKey) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: // OK/5 key
                        GameScreen.setPending(23);
                        break;
                }
                g.drawString("现在已经" + (hour + 8) + "点了", 10, 220, 20);
                g.drawString("必须回去休息了", 10, 238, 20);
                GameScreen.drawLeftLabel("回去", 0);
                return;
            }
            switch (GameCanvas.savedKey) {
                case -7:
                    GameScreen.setPending(23);
                    break;
                case -6:
                case -5:
                case 53: // OK/5 key
                    // State 21 is the same state openStep requests, so the quest's requirements
                    // are shown again for another deal.
                    GameScreen.setPending(21);
                    break;
                case 48: // 0 key - Open schedule
                    GameScreen.setPending(20);
                    break;
            }

            g.drawString("还要继续玩么？", 10, 220, 20);
            g.drawString("剩余点数:" + points, 10, 238, 20);
            g.drawString("按0键查看日程表", 10, 256, 20);

            GameScreen.drawLeftLabel("继续", 0);
            GameScreen.drawRightLabel("离开", 0);
            return;
        }

        switch (GameCanvas.savedKey) {
            case -7:
                GameScreen.setPending(1);
                break;
            case -6:
            case -5:
            case 53: // OK/5 key
                screen.startGame(screen.board.seats[3].avatar);
                GameScreen.setPending(screen.gameMode == 2 ? 33 : 49);
                break;
        }

        g.setColor(0);

        g.drawString("还要继续玩么？", 10, 220, 20);

        GameScreen.drawLeftLabel("继续", 0);
        GameScreen.drawRightLabel("离开", 0);
    }

    /**
     * Prints the round wind, the dealer's name and both requirements starting at y, in colour c.
     */
    public final void drawStatus(Graphics g, int y, int c) {
        g.setColor(c);

        byte v = DealLogic.dealer == 1
                ? (byte) 9
                : screen.board.seats[DealLogic.dealer].avatar;

        // Dealer name pairs are 2 characters each in avatarNames, 1-based; value 9 is the player's
        // own name.
        g.drawString("东南西北".charAt(DealLogic.wind) + "风圈 "
                + avatarNames.substring(v * 2 - 2, v * 2) + "庄", 10, y, 20);
        g.drawString("番数要求:" + (requiredFans == 0 ? "无要求" : requiredFans + ""), 10, y + 18, 20);
        // patternText stores four lines per pattern, and the first of them is the pattern's name.
        g.drawString("番型要求:" + (requiredPattern == 0 ? "无要求" : screen.patternText.lineAt(requiredPattern * 4 - 4)), 10, y + 36, 20);
    }

    /**
     * Animates one caption in three phases driven by GameScreen.tick. Phase 0 fades in over 34
     * frames while rising from y 315 to 281, phase 1 holds for 10 frames, and phase 2 fades out
     * over 34 frames while rising further. It then sets tick to 3, which callers test as done. The
     * clip keeps the text inside the band from y 265 to 315.
     */
    private void drawTitle(Graphics g, String title) {
        GameScreen.fillBackground(g, 0);

        overlays.select(19);
        g.drawImage(overlays.image, 0, 60, 20);
        g.setClip(0, 265, 240, 50);

        int c;
        switch (GameScreen.tick) {
            case 0:
                GameScreen.subState++;
                // For example, at subState 17 the grey level is 255 * 17 / 34 = 127.
                c = 255 * GameScreen.subState / 34;
                g.setColor(c, c, c);
                g.drawString(title, 120, 315 - GameScreen.subState, 17);

                if (GameScreen.subState >= 34) {
                    GameScreen.subState = 0;
                    GameScreen.tick = 1;
                }
                break;
            case 1:
                GameScreen.subState++;
                g.setColor(255, 255, 255);
                g.drawString(title, 120, 281, 17);

                if (GameScreen.subState >= 10) {
                    GameScreen.subState = 0;
                    GameScreen.tick = 2;
                }
                break;
            case 2:
                GameScreen.subState++;
                c = 255 - 255 * GameScreen.subState / 34;
                g.setColor(c, c, c);
                g.drawString(title, 120, 281 - GameScreen.subState, 17);

                if (GameScreen.subState >= 34) {
                    GameScreen.subState = 0;
                    GameScreen.tick = 3;
                }
                break;
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Ending sequence. It shows each line of the current text as a title card, then one card per
     * finished quest with its character, then the final card.
     */
    public final void paintEnding(Graphics g) {
        switch (sceneState) {
            case 0:
            case 1:
                drawTitle(g, text.lineAt(screen.cursor));
                if (GameScreen.tick >= 3) {
                    GameScreen.tick = 0;
                    GameScreen.subState = 0;
                    screen.cursor++;
                }

                if (screen.cursor >= text.count) {
                    GameScreen.tick = 0;
                    GameScreen.subState = 0;
                    screen.cursor = 0;

                    // With at least one quest at 100, stream 1 supplies one caption per quest,
                    // indexed by quest number 0-5.
                    if (progress[0] >= 100 || progress[1] >= 100 || progress[2] >= 100 || progress[3] >= 100 || progress[4] >= 100 || progress[5] >= 100) {
                        sceneState = 3;
                        try {
                            text = new TextTable(images.open(1));
                            images.load();
                        } catch (Exception ignored) {
                        }

                        // Finds the first finished quest to show in the ending; cursor stays at
                        // 6 when none is found.
                        while (screen.cursor < 6) {
                            if (progress[screen.cursor] < 100) {
                                screen.cursor++;
                                continue;
                            }

                            break;
                        }
                    } else {
                        sceneState = 4;
                    }
                }
                break;
            case 2:
                overlays.select(18);
                g.drawImage(overlays.image, 0, 0, 20);

                GameScreen.tick++;

                icons.select(13 + (GameScreen.tick & 3));
                g.drawImage(icons.image, 240 - GameScreen.tick * 4, 122, 20);

                icons.select(46 + (GameScreen.tick >> 1 & 1));
                g.drawImage(icons.image, 240 - GameScreen.tick * 4 + 29, 120, 20);
                // The sprites move 4 pixels a frame from the right edge. tick restarts once the
                // group has passed the left edge.
                if (240 - GameScreen.tick * 4 + 139 <= 0) {
                    GameScreen.tick = 0;
                }

                switch (GameCanvas.savedKey) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        GameScreen.setPending(1);
                        break;
                }
                break;
            case 3:
                drawTitle(g, text.lineAt(screen.cursor));
                // i alternates between 0 and 1 every two frames of subState to animate both the
                // overlay and the character.
                int i = GameScreen.subState >> 1 & 1;

                overlays.select(20 + i);
                g.drawImage(overlays.image, 240, 78, 24);

                screen.board.imageBank.select(0 + screen.cursor);

                // Each character has 11 entries in the board's frame tables. Entries k-1 and k
                // give the x range of the slice cut from the sheet, and the row offset lifts it by
                // character.
                int k = 4 + i + screen.cursor * 11;
                GameCanvas.drawClipped(screen.board.imageBank.image, 80 + screen.board.frameOffsetX[k], 178 - screen.board.rowOffsets[screen.cursor],
                        screen.board.xCoords[k - 1], 0,
                        screen.board.xCoords[k] - screen.board.xCoords[k - 1],
                        screen.board.imageBank.image.getHeight());

                if (GameScreen.tick >= 3) {
                    GameScreen.tick = 0;
                    GameScreen.subState = 0;
                    screen.cursor++;

                    // Skips quests that are not finished. When none is left, it goes to the final
                    // card.
                    while (screen.cursor < 6) {
                        if (progress[screen.cursor] >= 100) {
                            break;
                        }

                        screen.cursor++;
                    }

                    if (screen.cursor >= 6) {
                        sceneState = 4;
                    }
                }
                break;
            case 4:
                drawTitle(g, "-  终  -");
                // Holding tick at 1 keeps the final card on screen after it has faded in, instead
                // of fading out.
                if (GameScreen.tick > 1) {
                    GameScreen.tick = 1;
                }

                if (GameScreen.tick == 1) {
                    switch (GameCanvas.savedKey) {
                        case -7:
                        case -6:
                        case -5:
                        case 53:
                            // Offset 1 is set to 1 before the record is stored, and then the game
                            // goes to state 1.
                            GameCanvas.setByte((byte) 0x1, 1);

                            GameCanvas.saveRecord();
                            GameScreen.setPending(1);
                            break;
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Each reel starts on a symbol boundary (a multiple of 24), so it can be stopped from the
     * first press. Cursor 0 is the idle state of paintLuck.
     */
    private void resetSlotMachine() {
        reels = null;

        reels = new int[3];
        screen.cursor = 0;
        stopsPressed = 0;
        wonItem = 0;
        for (int i = 0; i < 3; i++) {
            reels[i] = GameCanvas.randomRange(0, 16) * 24;
        }
    }

    // =============================
    // === SHOP ===
    // =============================

    public final void paintShop(Graphics g) {
        // Shop for seven items laid out as a row of four (0-3) above a row of three (4-6). The
        // icons come from bank frames 20-26, the same pictures the reels use.
        overlays.select(24);
        g.drawImage(overlays.image, 0, 0, 20);

        switch (GameCanvas.savedKey) {
            case -2:
            case -1:
            case 56:
            case 50:
                // Adding 4 modulo 7 jumps between the rows. For example, 2 becomes 6 and 6 becomes
                // 3.
                screen.cursor += 4;
                screen.cursor %= 7;
                GameScreen.tick = 20;
                break;
            case -4:
            case 54:
                screen.cursor = GameCanvas.wrapIncrement(screen.cursor, 7, true);
                GameScreen.tick = 20;
                break;
            case -3:
            case 52:
                screen.cursor = GameCanvas.wrapDecrement(screen.cursor, 7, true);
                GameScreen.tick = 20;
                break;
            case -6:
            case -5:
            case 53:
                // A purchase needs enough points and fewer than 9 of the item. The spend also adds
                // to stats[6], which unlocks quest 4.
                if (points >= itemPrices[screen.cursor]
                        && itemCounts[screen.cursor] < 9) {
                    itemCounts[screen.cursor]++;
                    points -= itemPrices[screen.cursor];
                    stats[6] += itemPrices[screen.cursor];
                    GameCanvas.playOnce(screen.soundSelect);
                } else {
                    GameCanvas.playOnce(screen.soundError);
                }
                break;
            case -7:
                // On leaving, quest 4 unlocks once 250 points have been spent in the shop. Its
                // start scene 16 then plays instead of spending the hour.
                if (progress[3] < 0) {
                    if (stats[6] >= 250) {
                        meetHours[3] = startHours[3];
                        meetPlaces[3] = startPlaces[3];
                        progress[3] = 0;

                        playScene(16, 4);
                        break;
                    }
                }

                advance();
                break;
        }

        GameScreen.subState++;
        GameScreen.subState &= 3;

        int c = 17;
        for (int i = 0; i < 4; i++) {
            icons.select(20 + i);
            g.drawImage(icons.image, c, 21 - (screen.cursor == i ? GameScreen.subState : 0), 20);
            c += 41;
        }
        c = 37;
        for (int i = 4; i < 7; i++) {
            icons.select(20 + i);
            g.drawImage(icons.image, c, 65 - (screen.cursor == i ? GameScreen.subState : 0), 20);
            c += 41;
        }

        g.setColor(16777215);
        // itemNames holds four characters per item.
        g.drawSubstring(screen.itemNames, screen.cursor * 4, 4, 5, 122, 20);
        g.drawString(itemCounts[screen.cursor] + "个", 160, 122, 24);

        g.drawString("价格", 5, 154, 20);
        g.drawString(itemPrices[screen.cursor] + "点", 110, 154, 24);
        g.drawString(points + "点", 160, 154, 24);

        g.setColor(8103);

        String wrap = screen.itemHelp.lineAt(screen.cursor);
        byte[] cs = TextTable.wrap(wrap, 228, 8);
        int pos = 0;
        int ty = 230;
        for (int i = 1; i <= cs[0]; i++) {
            g.drawSubstring(wrap, pos, cs[i], 6, ty, 20);
            ty += 18;
            pos += cs[i];
        }

        GameScreen.drawLeftLabel("购买", 1393602);
        GameScreen.drawRightLabel("离开", 1393602);
    }

    /** Rotates the seat and the wind and saves them. */
    private void nextWind() {
        // The dealer seat cycles 0-3, and the wind moves on each time the dealer wraps to 0. For
        // example, dealer 3 with wind 1 becomes dealer 0 with wind 2. The constructor reads both
        // values back from the same record offsets.
        DealLogic.dealer++;
        DealLogic.dealer &= 3;
        if (DealLogic.dealer == 0) {
            DealLogic.wind++;
            DealLogic.wind &= 3;
        }

        screen.usedMask = 0;

        GameCanvas.setByte((byte) DealLogic.wind, 193);
        GameCanvas.setByte((byte) DealLogic.dealer, 209);
        GameCanvas.saveRecord();
    }

    /**
     * Slot machine whose progress is held in screen.cursor: 0 idle, 1-3 spinning (cursor-1 is the
     * first reel still moving), 4-13 a short delay counted one per frame, 14 evaluating the
     * result, and 15 the continue prompt. A spin costs one point. Each stop press plays a 5-frame
     * lever animation through subState.
     */
    public final void paintLuck(Graphics g) {
        switch (GameCanvas.savedKey) {
            case -6:
            case -5:
            case 53:
                if (screen.cursor == 0) {
                    if (points > 0) {
                        stopsPressed = 0;
                        wonItem = 0;
                        screen.cursor = 1;
                        points--;
                    }
                } else if (GameScreen.subState == 0) {
                    // Confirming on the continue prompt only returns to idle, and the next press
                    // starts a new spin.
                    if (screen.cursor == 15) {
                        screen.cursor = 0;
                        wonItem = 0;
                        stopsPressed = 0;
                        GameScreen.subState = 0;
                    }

                    if (screen.cursor < 4) {
                        stopsPressed++;
                        GameScreen.subState = 5;

                        GameCanvas.playOnce(screen.soundSelect);
                    }
                }
                break;
            case -7:
                // Leaving is allowed only when no reel spins, or when the player is idle with no
                // points. Quest 5 unlocks at 10 slot wins.
                if (screen.cursor > 4
                        || points == 0 && screen.cursor == 0) {
                    if (progress[4] < 0) {
                        if (stats[7] >= 10) {
                            meetHours[4] = startHours[4];
                            meetPlaces[4] = startPlaces[4];
                            progress[4] = 0;

                            playScene(17, 5);
                            break;
                        }
                    }

                    advance();
                }
                break;
        }

        overlays.select(30);
        g.drawImage(overlays.image, 0, 0, 20);

        g.setColor(16777215);
        g.drawString("现有点数:" + points, 4, 4, 20);

        // The lamp frame steps every four frames through four icons, 39 to 42.
        lampFrame++;
        lampFrame &= 15;

        icons.select(39 + (lampFrame >> 2));

        for (int i = 0; i < 8; i++) {
            g.drawImage(icons.image, 10 + i * 30, 211, 20);
        }

        for (int i = 1; i < 3; i++) {
            g.drawImage(icons.image, 10, i * 30 + 211, 20);
            g.drawImage(icons.image, 220, i * 30 + 211, 20);
        }

        // The lever frames 0-2 use icons 52-54, and frames 3-5 use the same icons in reverse. Each
        // frame's vertical offset is one byte of the packed int.
        if (GameScreen.subState < 3) {
            icons.select(52 + GameScreen.subState);
            g.drawImage(icons.image, 114, 75 + (4666392 >> (GameScreen.subState << 3) & 255), 20);
        } else {
            icons.select(57 - GameScreen.subState);
            g.drawImage(icons.image, 114, 75 + (4666392 >> (5 - GameScreen.subState << 3) & 255), 20);
        }

        if (GameScreen.subState > 0) {
            GameScreen.subState--;
        }

        if (screen.cursor > 0) {
            for (int i = screen.cursor - 1; i < 3; i++) {
                // Reel i moves (i+2)*2 pixels per frame, so the reels spin at 4, 6 and 8 pixels.
                // The loop starts at cursor-1, so each reel that has already stopped is left
                // alone.
                reels[i] += (i + 2) * 2;
                // 408 is 17 symbols of 24 pixels, so each reel wraps to its first symbol.
                reels[i] %= 408;

                if (i < stopsPressed) {
                    // A reel can only stop once the player has pressed for it (i < stopsPressed) and it
                    // sits exactly on a symbol boundary; each stop moves cursor on by one, so
                    // cursor 4 means all three reels are stopped.
                    if (reels[i] % 24 == 0) {
                        screen.cursor++;
                    }
                }
            }
        }

        drawReel(g, reels[0], 16, 16130238407963295L);
        drawReel(g, reels[1], 41, 4457645583703761L);
        drawReel(g, reels[2], 66, 16131574603266423L);
        g.setClip(0, 0, 240, 320);

        if (points == 0 && screen.cursor == 0) {
            g.setColor(16777215);
            g.drawString("回家去吧 穷鬼", 120, 241, 17);

            GameScreen.drawRightLabel("离开", 1048575);
            return;
        } else if (screen.cursor >= 4 && screen.cursor < 14) {
            screen.cursor++;
        }

        if (screen.cursor == 14) {
            if (wonItem == 0) {
                GameScreen.tick = 0;

                // Each reel's long packs 3 bits per symbol position, and position / 24 selects the
                // symbol. A win needs the same value on all three reels. Otherwise wonItem returns
                // to 0 and the prompt appears.
                wonItem = (int) (16130238407963295L >> reels[0] / 24 * 3 & 7L);

                if (wonItem != (4457645583703761L >> reels[1] / 24 * 3 & 7L)
                        || wonItem != (16131574603266423L >> reels[2] / 24 * 3 & 7L)) {
                    wonItem = 0;
                    screen.cursor = 15;
                }
            } else {
                GameCanvas.playOnce(screen.soundWin);

                g.setColor(16777215);
                if (itemCounts[wonItem - 1] >= 9) {
                    g.drawString("中了 " + itemPrices[wonItem - 1] + " 点",
                            120, 241, 17);
                } else {
                    g.drawString("中了 " + screen.itemNames.substring((wonItem - 1) * 4, wonItem * 4),
                            120, 241, 17);
                }
                // The win message stays for about 10 frames. Then the win is counted and the item,
                // or its price when already at 9, is paid once.
                GameScreen.tick++;
                if (GameScreen.tick > 10) {
                    stats[7]++;
                    screen.cursor = 15;

                    if (itemCounts[wonItem - 1] >= 9) {
                        addPoints(itemPrices[wonItem - 1]);
                    } else {
                        itemCounts[wonItem - 1]++;
                    }
                }
            }
        }

        if (screen.cursor > 14) {
            g.setColor(16777215);
            g.drawString("要继续玩么?", 120, 241, 17);

            GameScreen.drawLeftLabel("继续", 1048575);
            GameScreen.drawRightLabel("离开", 1048575);
        } else {
            if (screen.cursor < 4) {
                // The label text holds two characters per cursor state 0-3.
                GameScreen.drawLeftLabel("开始一下两下三下  ".substring(screen.cursor * 2, screen.cursor * 2 + 2), 1048575);
            }
        }
    }

    /**
     * Draws one reel through a 16x24 window. It draws symbol i shifted down by the scroll offset
     * and symbol i+1 one cell above it, so as the position grows the next symbol slides in from
     * the top. Symbol values 1-7 map to icon frames 20-26.
     */
    private void drawReel(Graphics g, int position, int x, long matrix) {
        int y = position % 24;
        int i = position / 24;
        int c = (int) (matrix >> i * 3 & 7L);

        i = (int) (matrix >> i * 3 + 3 & 7L);

        g.setClip(19 + x, 136, 16, 24);
        icons.select(20 + c - 1);
        g.drawImage(icons.image, 19 + x, 136 + y, 20);

        icons.select(20 + i - 1);
        g.drawImage(icons.image, 19 + x, 136 + y - 24, 20);
    }

    /**
     * Honour board with two pages of statistics. Confirm flips tick between 0 and 1. Leaving also
     * checks two unlocks in order, and at most one fires per exit.
     */
    public final void paintStats(Graphics g) {
        switch (GameCanvas.savedKey) {
            case -7:
                // Quest 2 unlocks after 10 deals passed by pattern and plays scene 14. Quest 6
                // unlocks after 20 losses and plays scene 18.
                if (progress[1] < 0) {
                    if (stats[4] >= 10) {
                        meetHours[1] = startHours[1];
                        meetPlaces[1] = startPlaces[1];
                        progress[1] = 0;

                        playScene(14, 2);
                        return;
                    }
                }
                if (progress[5] < 0) {
                    if (stats[5] >= 20) {
                        meetHours[5] = startHours[5];
                        meetPlaces[5] = startPlaces[5];
                        progress[5] = 0;

                        playScene(18, 6);
                        return;
                    }
                }

                advance();
                break;
            case -6:
            case -5:
            case 53: // OK/5 key
                GameScreen.tick++;
                GameScreen.tick &= 1;
                break;
        }

        overlays.select(17);
        g.drawImage(overlays.image, 0, 0, 20);

        screen.iconBank.select(51);
        g.drawImage(screen.iconBank.image, 0, 5, 20);
        g.setColor(8103);
        g.drawString("--== 荣 誉 馆 ==--", 120, 6, 17);

        g.setColor(1393602);

        switch (GameScreen.tick) {
            case 0:
                g.drawString("和牌次数:", 6, 45, 20);
                g.drawString(stats[3] + " 次", 234, 63, 24);
                g.drawString("输牌次数:", 6, 81, 20);
                g.drawString(stats[5] + " 次", 234, 99, 24);
                g.drawString("按番形要求过关:", 6, 117, 20);
                g.drawString(stats[4] + " 次", 234, 135, 24);
                break;
            case 1:
                g.drawString("和牌最大番数:", 6, 45, 20);
                g.drawString(stats[0] + " 番", 234, 63, 24);
                g.drawString("赢点最大值:", 6, 81, 20);
                g.drawString(stats[1] + " 点", 234, 99, 24);
                g.drawString("老虎机中奖:", 6, 117, 20);
                g.drawString(stats[7] + " 次", 234, 135, 24);
                break;
        }

        GameScreen.drawLeftLabel("翻页", 1393602);
        GameScreen.drawRightLabel("离开", 1393602);
    }

    /**
     * Shows the deal result over up to three pages: the winning hand, the scores, and in game mode
     * 1 the quest verdict. In game mode 1 the right soft key on page 2 applies the outcome. It
     * rotates the dealer, updates stats, points and level, advances the quest and spends an hour.
     */
    public final void paintResult(Graphics g) {
        g.setColor(16776932);
        g.fillRect(0, 300, 240, 20);

        screen.drawFrame(g, 0, 0, 240, 300);

        // A negative winner means a drawn deal: nobody scores, the seat turns over, and an hour
        // passes.
        if (DealLogic.winner < 0) {
            switch (GameCanvas.savedKey) {
                case -7:
                case -6:
                case -5:
                case 53:
                    nextWind();
                    hour++;
                    GameScreen.setPending(24);
                    break;
                default:
                    screen.board.drawBoard(g, true);
                    screen.drawTwoLines(g, "-= 流    局 =-", "", 154);
                    break;
            }
            return;
        }

        // Seat portraits in seat order: seat 0 uses digit 8, seat 1 (the player) digit 0, seat 2
        // digit 7, and seat 3 the quest character's digit.
        String seatPortraits = "807" + index;

        boolean tripled = false;
        if (DealLogic.fanCounts[80] > 0 || DealLogic.fanCounts[56] > 0) {
            tripled = true;
        }

        // For example, a total of 10 gives the winner 34, or 54 when fan kind 80 or 56 is present.
        // A loser pays 18 (total + 8) when tripled or when it is the seat in DealLogic.turn, and 8
        // otherwise.
        int winnerGain = (tripled ? 3 : 1) * DealLogic.total + 24;
        int fullLoss = DealLogic.total + 8;

        boolean passed = requirementMet();

        switch (GameCanvas.savedKey) {
            case -6:
            case -5:
            case 53: // OK/5 key - Next page
                GameScreen.subState++;
                // The result pages cycle 0-2 in game mode 1 and 0-1 otherwise, since the quest page
                // (2) only exists in game mode 1.
                GameScreen.subState %= screen.gameMode == 1 ? 3 : 2;
                break;
            case -7: // Right soft key - Continue to next screen
                if (screen.gameMode == 1) {
                    if (GameScreen.subState == 2) {
                        nextWind();

                        if (DealLogic.winner == 1) {
                            stats[3]++;

                            // In mode > 0 every win raises the level. In mode 0 only a passed deal
                            // does, further down.
                            if (mode > 0) {
                                level++;
                                if (level > 88) {
                                    level = 88;
                                }
                            }

                            // A negative screen.dealPattern marks a deal started from paintInfo; only
                            // then are the best-result stats and the winnings applied.
                            if (screen.dealPattern < 0) {
                                if (stats[1] < winnerGain) {
                                    stats[1] = winnerGain;
                                }

                                if (stats[0] < DealLogic.total) {
                                    stats[0] = DealLogic.total;
                                }

                                addPoints(winnerGain);
                            }
                        } else {
                            stats[5]++;

                            // The player's loss uses the same rule as the score page, with seat 1
                            // compared to DealLogic.turn. The balance is checked only after it has
                            // been reduced.
                            points -= tripled ? fullLoss : 1 == DealLogic.turn ? fullLoss : 8;
                            if (points < 0) {
                                GameScreen.setPending(18);
                                return;
                            }
                        }

                        if (passed) {
                            // Passing pays a flat 100 points on top of any winnings.
                            points += 100;

                            if (requiredPattern > 0 && DealLogic.fanCounts[requiredPattern] > 0) {
                                stats[4]++;
                            }

                            if (mode == 0) {
                                level++;
                                if (level > 88) {
                                    level = 88;
                                }
                            }

                            // A passed deal moves the quest one step on. finalStep, set in
                            // openStep, marks that this step was the last one and plays the
                            // quest's reward scene.
                            progress[index - 1]++;

                            if (finalStep) {
                                playScene(finishScenes[index - 1], index);
                                return;
                            }
                            hour++;
                            GameScreen.setPending(23);
                        } else {
                            // A failed requirement spends an hour and goes to state 24, while a
                            // pass goes to state 23. The quest keeps its progress value.
                            hour++;
                            GameScreen.setPending(24);
                        }
                    }
                } else if (GameScreen.subState == 1) {
                    GameScreen.setPending(24);
                }
                return;
        }

        switch (GameScreen.subState) {
            case 0:
                // Sets the large tile images and their sizes before the winning tile and hand are
                // drawn.
                DealLogic.setTileImages(screen.board.largeFaceImage, screen.board.largeBodyImage, 23, 26, 27, 42, 2, 3);

                drawPortrait(g, seatPortraits.charAt(DealLogic.winner), 1, 194, 6, true);

                g.setColor(1393602);

                byte h = DealLogic.winner == 1
                        ? (byte) 9
                        : screen.board.seats[DealLogic.winner].avatar;

                g.drawString(avatarNames.substring(h * 2 - 2, h * 2) + "和", 20, 4, 20);

                DealLogic.drawTile(DealLogic.winningTile, 140, 4, DealLogic.winner == DealLogic.turn);

                // With revealed set, the five winning melds are drawn: meld 0 at the top and melds
                // 1-4 in two columns on two rows, 42 pixels apart.
                if (DealLogic.revealed == 1) {
                    DealLogic.drawMeld(g, DealLogic.winMelds[0], 20, 49, true);

                    for (int i = 3; i >= 0; i--) {
                        DealLogic.drawMeld(g, DealLogic.winMelds[i + 1], (i & 1) == 0 ? 140 : 20, 133 - 42 * (i >> 1), true);
                    }
                } else {
                    DealLogic.updateHand(DealLogic.winHand);
                    DealLogic.drawHand(g, DealLogic.handTiles, DealLogic.handCount, -1, 20, 20, 133, 86);
                }
                break;
            case 1:
                g.setColor(1393602);
                g.setClip(0, 18, 240, 90);

                int d = DealLogic.fanKinds * 18;

                GameScreen.tick -= 3;

                // Scrolls the scored-kind list up 3 pixels a frame and starts it again at 90 once
                // all DealLogic.fanKinds lines have passed.
                if (GameScreen.tick + d <= 0) {
                    GameScreen.tick = 90;
                }

                // tick is the scroll offset and restarts at 90, the clip height, so the list
                // enters from the bottom of the 90-pixel window.
                int c = 18 + GameScreen.tick;

                for (int i = 1; i <= 80; i++) {
                    if (DealLogic.fanCounts[i] > 0) {
                        g.drawString(screen.patternText.lineAt((i - 1) * 4), 5, c, 20);

                        if (DealLogic.fanCounts[i] > 1) {
                            g.drawString("x" + DealLogic.fanCounts[i], 205, c, 24);
                        }

                        // fanTable is read with a stride of 81 per kind, which takes the first
                        // entry of kind i's row.
                        g.drawString("" + DealLogic.fanTable[(i - 1) * 81], 235, c, 24);

                        c += 18;
                    }
                }
                g.setClip(0, 0, 240, 320);

                g.drawString("合计", 5, 111, 20);
                g.drawString("" + DealLogic.total, 235, 111, 24);
                g.setColor(471230);
                g.drawLine(4, 109, 236, 109);

                for (int i = 0; i < 4; i++) {
                    // Each seat's portrait x and y are one byte of these packed ints, taken in
                    // seat order from the low byte up.
                    int x = 1678140610 >>> (i << 3) & 255;
                    int y = -2017792582 >>> (i << 3) & 255;

                    drawPortrait(g, seatPortraits.charAt(i), i == DealLogic.winner ? 1 : 2, x, y, true);

                    if (i == DealLogic.winner) {
                        g.setColor(1393602);
                        g.drawString("+ " + winnerGain, x + 20, y + 40 + 2, 17);
                    } else {
                        g.setColor(16711680);
                        g.drawString("- " + (tripled ? fullLoss : i == DealLogic.turn ? fullLoss : 8), x + 20,
                                y + 40 + 2, 17);
                    }
                }

                if (screen.gameMode != 1) {
                    GameScreen.drawRightLabel("结束", 1393602);
                }
                break;
            case 2:
                drawStatus(g, 242, 1393602);

                icons.select(50);
                g.drawImage(icons.image, 0, 4, 20);

                drawPortrait(g, (char) (48 + index), 0, 3, 8, false);

                if (passed) {
                    g.setColor(65280);
                    g.drawString("恭喜！过了一关！", 45, 10, 20);
                    g.drawString("奖励100点", 45, 28, 20);
                } else {
                    g.setColor(16711680);
                    g.drawString("没有达到要求", 45, 10, 20);
                    g.drawString("还要继续努力呦！", 45, 28, 20);
                }

                GameScreen.drawRightLabel("结束", 1393602);
                break;
        }

        GameScreen.drawLeftLabel("翻页", 1393602);
    }

    /**
     * Lists the six quests. Locked quests show question marks, finished quests show 100%, and the
     * rest show the next meeting hour and place. Any confirm key returns to the screen that opened
     * it.
     */
    public final void paintSchedule(Graphics g) {
        switch (GameCanvas.savedKey) {
            case -7:
            case -6:
            case -5:
            case 53: // OK/5 key
                GameScreen.setPending(GameScreen.previousState);
                break;
        }

        GameScreen.fillBackground(g, 5280473);

        screen.titleBank.select(23);
        g.drawImage(screen.titleBank.image, 0, 0, 20);

        GameScreen.subState++;
        // subState runs 0-15, and the icon is drawn on frames 0-9 only, so it blinks.
        GameScreen.subState &= 15;

        if (GameScreen.subState < 10) {
            screen.iconBank.select(45);
            g.drawImage(screen.iconBank.image, 204, 252, 20);
        }

        g.setColor(3368669);

        int y = 86;
        for (int i = 0; i < 6; i++) {
            if (progress[i] < 0) {
                g.drawString("？？", 12, y, 20);
            } else {
                g.drawSubstring(avatarNames, i << 1, 2, 12, y, 20);

                if (progress[i] >= 100) {
                    g.drawString("100%", 132, y, 20);
                } else {
                    g.drawString((meetHours[i] + 8) + "点", 132, y, 24);
                    g.drawString(placeNames.lineAt(meetPlaces[i]), 230, y, 24);
                }
            }
            y += 36;
        }
    }

    /**
     * Marker coordinates for each of the 16 locations, read by readTables and masked with 0xff
     * when used.
     */
    private byte[] placeX;
    private byte[] placeY;

    private boolean finalStep;                               // Set when the current quest step is the last one
    private int lampFrame;                                       // Lamp animation counter for the slot machine

    /**
     * Location of a quest's first meeting, copied into meetPlaces when its start scene resolves.
     */
    private byte[] firstMeetPlaces;
    /**
     * Type byte per scene, which resolve switches on.
     */
    private byte[] sceneTypes;

    /**
     * Per-quest scene picked by the random draw in chooseScene.
     */
    private byte[] teaserScenes;
    /**
     * Location where a quest's start scene plays, also used as the first meeting place when an
     * unlock check sets a quest to 0.
     */
    private byte[] startPlaces;

    /**
     * Restores the wind and the dealer from the record offsets that nextWind writes.
     */
    public EventScreen(GameScreen parent) {
        screen = parent;

        DealLogic.wind = GameCanvas.getByte(193);
        DealLogic.dealer = GameCanvas.getByte(209);
    }

    /**
     * Names of two characters each, 1-based. Entries 1-6 go with the quests, and entry 9 stands
     * for the player seat.
     */
    private String avatarNames = "心如小薇菲儿美雪校长阿娇青娇白彩玩家";
}

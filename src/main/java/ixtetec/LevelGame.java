/*
 * Runs play on an 8x8 tile-matching board. update() is called each tick and advances a state
 * machine held in currentState, and render() repaints what changed, driven by per-cell dirty
 * flags. Level bytes come from a resource, fillBoard() seeds gems without ready-made runs, and
 * trySwap(), collapseColumns() and resolveMatches() then cycle through swap, clear and fall states
 * until the board is fully marked, time runs out or hasMoves() finds nothing. Nearly all state is
 * static and shared by the tick and paint paths, so render() acts on flags that update() set
 * earlier. The constructor queues sprites, and update() keeps loading them until startLevel() can
 * pick the first state.
 */
package ixtetec;

import com.ixtatec.jewelq2.IxteTec2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Board state lives in static fields, so only one board exists at a time; the particle pools and
 * the text buffers reused while painting belong to the instance.
 */
public final class LevelGame implements PlaybackCallback {
    /**
     * Counts 0 to 19 in render() on the -3 and -4 screens; string 28 is drawn only while it is
     * above 10, so it blinks at half duty.
     */
    private int blinkTimer = 0;
    /**
     * Read by hasMoves() as eight records of ten bytes (80 entries); each record is tried as
     * stored and again with every x and y offset exchanged, so one table covers both orientations.
     */
    private static byte[] moveTable = {3, 0, 0, 0, 1, 0, 2, 0, 3, 0, 3, 0, 3, 0, 2, 0, 1, 0, 0, 0, 2, 1, 2, 1, 2, 0, 0, 0, 1, 0,
            2, 1, 1, 1, 1, 0, 0, 0, 2, 0, 2, 1, 0, 1, 0, 0, 1, 0, 2, 0, 2, 1, 0, 0, 0, 1, 1, 1, 2, 1, 2, 1, 1, 0, 1, 1,
            0, 1, 2, 1, 2, 1, 2, 0, 2, 1, 0, 1, 1, 1};
    /**
     * Number of plain gem types for the level, read from level data; randomGem() maps plain rolls
     * onto 1..gemKinds.
     */
    private static int gemKinds;
    /**
     * Pixel size of one board cell, taken from the half-height of the type-1 gem sprite in
     * startLevel(); 22 or more selects the wide layout.
     */
    private static int cellSize;
    private static int halfCell;
    /**
     * Cursor marker frame counter: update() steps it while it is neither 0 nor 3, and the marker
     * is drawn shifted left by slideOffset sprite widths under a one-frame clip, which picks its
     * frame.
     */
    private static int slideOffset;
    private static int cursorX;
    private static int cursorY;
    private static int prevCursorX;
    private static int prevCursorY;
    /**
     * Set when the cursor moves or a full repaint happens; render() then repaints around the
     * previous cursor spot through paintPanelEdges().
     */
    private static boolean needsRedraw;
    private static int boardWidth;
    private static int boardHeight;
    public static int boardTop;
    /**
     * Only the low four bits are used, in randomGem(): a value n gives n chances in 128 per roll
     * of a type-10 gem once specialCount exceeds 25.
     */
    private static int specialChance;
    public static boolean expertMode;
    public static boolean newGame = true;
    public static boolean continueGame = false;
    /**
     * True while update() calls resolveMatches() every tick; cleared when a step reports no gap
     * left, which moves the game to state 3.
     */
    private static boolean cascading = false;
    /**
     * True after the select key picks a gem; the next direction key then calls trySwap() instead
     * of moving the cursor.
     */
    private static boolean dragging = false;
    private static boolean hasMoved = false;
    /**
     * Negative values are full-screen or overlay states (-1 story text, -3 level bonus count, -4
     * lost life, -5 level title, -8 network result, -9 scene, -69 return to scene); 0 and above
     * are board states (0 waiting, 2 falling, 3 checking runs, 5 clear animation, 6 to 8 swap
     * animations).
     */
    public static int currentState;
    public static int returnState;
    public static boolean paused;
    /**
     * The two cells of the move found by hasMoves(); paintSparkle() plays its hint over both.
     */
    private static int hintX1;
    private static int hintY1;
    private static int hintX2;
    private static int hintY2;
    /**
     * Frames until the idle hint: setState(0) and setState(2) set 120, render() counts it down in
     * board states, at 0 in state 0 a sound plays, below 0 the sparkle runs, and paintSparkle()
     * restarts it at 120 once it reaches -10.
     */
    private static int messageTimer;
    private static int boardOriginX;
    private static int boardOriginY;
    /**
     * Top-left cell of the pair being swapped; the other cell is one to the right or one below, as
     * horizontalSwap says.
     */
    private static int swapX = 0;
    private static int swapY = 0;
    private static boolean horizontalSwap;
    /**
     * swapTypeSecond and swapTypeFirst hold the gem bytes, after the exchange, of the pair's right
     * or lower cell and its top-left cell; paintSwap() slides the first in from the other cell's
     * position and the second out from the top-left.
     */
    private static int swapTypeSecond;
    private static int swapTypeFirst;
    /**
     * Frame counter for states 5 to 8; each of those states advances it once per tick and moves on
     * when it reaches 3.
     */
    private static int animStep;
    /**
     * Counts ticks between resolveMatches() steps; update() resets it after each step, and
     * paintColumn() offsets clearing gems down by this many cells.
     */
    private static int dropTicks;
    /**
     * Sprite index per gem type, indexed by the low five bits of a gem byte; only types 1 to 5, 10
     * and 12 have non-zero entries.
     */
    private static int[] tileImageIds = {0, 11, 12, 13, 14, 15, 0, 0, 0, 0, 9, 0, 10};
    private static int pauseImage;
    private static int pauseString;
    /**
     * Gem per cell, indexed [column][row]: the low five bits are the type (0 for none), 0x20 flags
     * a gem found in a run or still falling, and 0x40 and 0x80 block swapping and are stripped one
     * level per match.
     */
    private static byte[][] gems;
    /**
     * Second gem grid: collapseColumns() writes the next board here and then exchanges the two
     * arrays, so after a clear this holds the earlier board that paintColumn() animates in state
     * 5.
     */
    private static byte[][] gemsBuffer;
    /**
     * Cell layout per [column][row]: 0 is a hole outside the board; the low three bits count
     * layers, 1 being a plain playable cell; 0x8 picks the overlay sprite; markCell() sets 0x80
     * with 0x20; 0x40 marks a layer being removed and 0x10 a penalty clear.
     */
    private static byte[][] cells;
    /**
     * Topmost and bottommost non-hole row per column, or -1 for a column of holes;
     * resolveMatches() refills at firstFilled, and specials resting on lastFilled are removed.
     */
    private static int[] firstFilled;
    private static int[] lastFilled;
    /**
     * Count of non-zero cell bytes read for the level.
     */
    private static int filledCount;
    /**
     * Counts cells marked by markCell(), less one for each penalty on a marked cell from stage 1
     * on; randomGem() allows type-10 gems only once it exceeds 25.
     */
    public static int specialCount;
    /**
     * Cells to repaint on the next frame; paintColumn() clears a flag when it draws the cell, and
     * animations set it again to keep redrawing.
     */
    private static boolean[][] dirtyCells;
    private static boolean cursorDirty;
    /**
     * lastScore and lastScoreWidth cache the last drawn score and its width, so paintScore()
     * rebuilds the text only on change and can erase the old width; render() resets lastScore to
     * -1 on a full repaint.
     */
    private static int lastScore = -1;
    private static int lastScoreWidth = -1;
    /**
     * Combo level, 0 to 10; raised by each clear in collapseColumns() and reset to 0 when a check
     * clears nothing.
     */
    private static int comboCount = 0;
    private StringBuffer scoreText = new StringBuffer();
    /**
     * bonusTarget is the time bonus already added at level end; bonusCounter climbs to it on the
     * -3 screen for display.
     */
    private static int bonusTarget = 0;
    private static int bonusCounter = 0;
    private StringBuffer bonusText = new StringBuffer();
    /**
     * Points shown over each cell after a clear; -1 means nothing to show.
     */
    private static byte[][] cellPoints;
    /**
     * Frames left for the points pop-up; collapseColumns() sets 5.
     */
    private static int popFrames;
    private StringBuffer popText = new StringBuffer();
    /**
     * lastPoints and lastPopHalfWidth cache the last pop-up value and half its text width, so
     * paintPoints() measures again only when the value changes.
     */
    private static int lastPoints = -1;
    private static int lastPopHalfWidth = -1;
    private StringBuffer labelText = new StringBuffer();
    private StringBuffer infoText = new StringBuffer();
    /**
     * timeLeft and timeLimit are in ticks: 720 per unit of the level's time byte, plus 1440 from
     * stage 1 on; timeLeft drops one per tick after the first swap.
     */
    private static int timeLeft;
    private static int timeLimit;
    /**
     * Ticks before held keys act again; moveCursor() sets 3 after a step, update() counts it down,
     * and releasing every key clears it.
     */
    private static int inputCooldown;
    public static int blinkFrame = 0;
    /**
     * Blink control for the title state -5: blinkRate frames per toggle, one less after every four
     * toggles; -1 means steady on.
     */
    public static int blinkRate = 4;
    public static int blinkStep = 0;
    public static boolean blinkOn = false;
    /**
     * Score at which addScore() grants a life; each grant raises it by 50000.
     */
    public static int nextRankScore = 0;
    /**
     * While true, the -3 and -4 screens ignore the confirm key and -4 hides string 122.
     */
    public static boolean inputLocked;
    /**
     * True when cellSize is at least 22: horizontal time bar, bonus count and score near the
     * bottom corners; otherwise a vertical time bar at the right edge and a centred score.
     */
    private static boolean wideLayout;
    public static boolean timerPaused = false;
    public static boolean forceClear = false;
    public static boolean forceNoMoves = false;
    private static int bannerFrames = 0;
    private static int bannerTextId = 152;
    private static int footerTextId = 149;
    private static boolean loading = true;
    public static boolean promptShown;
    public static boolean promptDone = false;
    public static int backgroundId = 0;
    public static int headerImageId = 21;
    public static int panelImageId = 22;
    public static int boardImageId = 44;
    public static int bonusCount;
    public StringBuffer bonusBuffer = new StringBuffer();
    /**
     * Set when a matched type-12 gem clears; the next setState(2) shows tip 0 and adds one to
     * bonusCount.
     */
    public static boolean specialDropped = false;
    /**
     * Set by trySwap() when a gem moves into an empty cell; state 3 then plays state 5 without its
     * sound, and collapseColumns() does not count empty cells toward tip 2 meanwhile.
     */
    public static boolean pendingClear = false;
    /**
     * Set by hasMoves() when no swap is found but a bonus is left; the sparkle then plays over the
     * bonus count instead of a move.
     */
    public static boolean bonusPending = false;
    /**
     * levelIndex counts levels within a stage (0..24, or 0..4 in expert mode) and stageIndex
     * counts stages; the text tables use stageIndex * 25 + levelIndex.
     */
    public static int levelIndex = 0;
    public static boolean showStageIntro = false;
    public static boolean stageComplete = false;
    public static boolean bossSeen = false;
    public static int bestLevel = 0;
    public static int stageIndex = 0;
    public static int bestStage = 0;
    public static int lives = 3;
    public static int score = 0;
    public static int moves;
    public static boolean godMode;
    /**
     * RGB of the first and last strips of the gradient drawn by drawStars().
     */
    public static final int[] startColor = {178, 0, 29};
    public static final int[] endColor = {251, 181, 7};
    /**
     * Per-strip colour steps in 16.16 fixed point and the strip height in whole pixels, both set
     * by initScale().
     */
    public static int stepR;
    public static int stepG;
    public static int stepB;
    public static int stripHeight;
    /**
     * Picks the per-language sprite sets: language 0 gives 0, any other language n gives n - 1.
     */
    public static int modeIndex = 1;
    public static int rankOffset = 0;
    private static boolean skipSound = false;
    public int updateTick = 0;
    /**
     * Per-language sprite ids indexed by modeIndex; update() releases the other languages' sprites
     * while loading.
     */
    public static final int[] bgIds = {1, 61, 69, 65, 73};
    public static final int[] labelIds = {20, 64, 72, 68, 76};
    public static final int[] altIconIds = {18, 62, 70, 66, 74};
    public static final int[] iconIds = {37, 63, 71, 67, 75};
    /**
     * Background sprite per block of five levels, indexed stageIndex * 5 + levelIndex / 5;
     * setClipBox() tiles a sprite only for ids below 79 and fills black otherwise.
     */
    public static final int[] backgroundIds = {0, 79, 79, 79, 79, 0, 79, 79, 79, 79, 79};
    public static final int[] headerIds;
    public static final int[] panelIds;
    public static final int[] boardIds;
    public static final int[] levelTextIds;
    public static final int[] levelHintIds;
    public static final int[] stageTextIds;
    /**
     * One bit per tip, all eight set at start; showTip() clears a tip's bit when it shows it.
     */
    public static int tipMask;
    public static final int[] tipTextIds;
    public static boolean hudEnabled;
    /**
     * Particle pool of 16 bursts with 32 particles each, so burst i uses array slots i * 32 to i *
     * 32 + 31.
     */
    public boolean[] particleActive = new boolean[16];
    public int[] particleX = new int[512];
    public int[] particleY = new int[512];
    public int[] particleVx = new int[512];
    public int[] particleVy = new int[512];
    public int[] particleLife = new int[512];
    /**
     * Cycles 0, 1, 2; particles age only on the ticks where it is 0.
     */
    public int frameStep = 0;

    static {
        // headerIds and panelIds have one entry per block of five levels, picked by a level index
        // divided by 5.
        headerIds = new int[] { 21, 23, 25, 27, 29 };
        panelIds = new int[] { 22, 24, 26, 28, 30 };
        // Indexed stageIndex * 5 + levelIndex / 5 in setState(-1), so stage 1 starts at index 5.
        boardIds = new int[] { 44, 45, 46, 47, 48, 49, 50, 51, 52, 51, 52 };
        // 55 entries: a block of 25 for stage 0, one of 25 for stage 1, then five more; indexed
        // stageIndex * 25 + levelIndex.
        levelTextIds = new int[] { 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206 };
        // Footer text per level with the same indexing; -1 means no footer is drawn.
        levelHintIds = new int[] { 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, -1, 150, 150, 150, 150, 150, 150, 150, 150, 150, 151, 151, 151, 151, 151, 150, 150, 149, 149, 149, 151, 149, 149, 151, 149, -1, -1, -1, -1, -1 };
        stageTextIds = new int[] { 214, 216, -1 };
        tipMask = 255;
        tipTextIds = new int[] { 207, 208, 209, 210, 211, 212, 213, 215 };
        hudEnabled = true;
    }

    /**
     * Marks a fresh session and starts loading; update() runs its loading branch on each tick
     * until the sprites are ready.
     */
    public LevelGame() {
        newGame = true;
        short[] spritePattern;
        // The sprite id list comes from /seq.bin; if those sprites are not all loaded they are
        // queued and the loading screen turns on.
        if (!MainCanvas.spritesLoaded(spritePattern = MainCanvas.loadShortResource("/seq.bin", 33))) {
            MainCanvas.loadingScreen = true;
            MainCanvas.queueSprites(spritePattern);
        }
        loading = true;
    }

    /**
     * Allocates fresh 8x8 grids, resets per-session flags and picks banner and footer text for the
     * current level; a new game first shows the story or title state, otherwise the level loads at
     * once. It must run after sprites load, since cellSize comes from a sprite.
     */
    private static void startLevel() {
        cellSize = MainCanvas.sprites[tileImageIds[1]].halfHeight;
        halfCell = cellSize >> 1;
        slideOffset = 0;
        inputCooldown = 0;
        gemsBuffer = new byte[8][];
        gems = new byte[8][];
        cells = new byte[8][];
        dirtyCells = new boolean[8][];
        cellPoints = new byte[8][];
        firstFilled = new int[8];
        lastFilled = new int[8];
        for (int i = 0; i < 8; i++) {
            gemsBuffer[i] = new byte[8];
            gems[i] = new byte[8];
            cells[i] = new byte[8];
            dirtyCells[i] = new boolean[8];
            cellPoints[i] = new byte[8];
        }
        paused = false;
        hasMoved = false;
        showStageIntro = false;
        stageComplete = false;
        bossSeen = false;
        if (cellSize < 22) {
            wideLayout = false;
        } else {
            wideLayout = true;
        }
        // Example: stage 1, level 3 reads index 28 of both tables.
        bannerTextId = levelTextIds[stageIndex * 25 + levelIndex];
        footerTextId = levelHintIds[stageIndex * 25 + levelIndex];
        // In demo mode every level after the first shows text 218 and no footer.
        if (levelIndex >= 1 && IxteTec2.demoMode) {
            bannerTextId = 218;
            footerTextId = -1;
        }
        // A continued game opens on the title state -5; a new one opens on the story text -1,
        // whose end calls loadLevel().
        if (newGame) {
            if (continueGame) {
                setState(-5);
                return;
            }
            setState(-1);
            return;
        }
        inputLocked = false;
        loadLevel(levelIndex);
        specialCount = 0;
    }

    /**
     * Switches currentState and runs the one-time entry work of the new state: sounds, soft keys,
     * text pages and counter resets. Every call sets resumePending, and states at or below 0 force
     * a full repaint. After the switch, unless the state returned early (-69, -9), is -1 or -8, or
     * the game is paused, soft key 4 is put in slot 1.
     */
    public static void setState(int state) {
        MainCanvas.resumePending = true;
        currentState = state;
        if (currentState <= 0) {
            MainCanvas.needsRepaint = true;
        }
        switch (currentState) {
            // Resets the shared scene and hands control back to it.
            case -69:
                Constants.scene.reset();
                MainCanvas.setScene(Constants.scene, false);
                return;
            // Hides a soft key and opens scene 29; update() then only drives the scene.
            case -9:
                KeyCanvas.setSoftKey(-1, 1);
                MainCanvas.resumePending = false;
                MainCanvas.needsRepaint = true;
                Constants.scene.resetSelection(4);
                Constants.startScene(29);
                return;
            case -8:
                KeyCanvas.setSoftKey(-1, 1);
                MainCanvas.resumePending = false;
                MainCanvas.needsRepaint = true;
                // With the network service on and not in guest mode, string 75 is shown in the
                // fixed box that paintPanel() frames; soft key slot 0 stays empty while a network
                // task is busy.
                if (NetworkTask.operatorEnabled && !NetworkTask.guestMode) {
                    promptShown = true;
                    promptDone = false;
                    Constants.messageText.setLength(0);
                    Constants.messageText.append(MainCanvas.mainFont.getString(75));
                    MainCanvas.showText(10, 58, 152, 138, Constants.messageText, false, false, false);
                    if (Constants.networkBusy) {
                        KeyCanvas.setSoftKey(-1, 0);
                    }
                    break;
                }
                promptShown = false;
                promptDone = false;
                break;
            case -5:
                blinkFrame = 0;
                blinkStep = 0;
                // A continued game shows the title steadily; otherwise it blinks starting at 4
                // frames per toggle, and a sound plays.
                blinkRate = continueGame ? -1 : 4;
                blinkOn = continueGame;
                if (!continueGame) {
                    MainCanvas.soundPlayer.playOnce(10);
                }
                KeyCanvas.setSoftKey(3, 0);
                break;
            case -4:
                inputCooldown = 0;
                continueGame = false;
                MainCanvas.soundPlayer.playOnce(9);
                KeyCanvas.setSoftKey(3, 0);
                break;
            case -3:
                inputCooldown = 0;
                continueGame = false;
                MainCanvas.soundPlayer.playOnce(1);
                KeyCanvas.setSoftKey(3, 0);
                break;
            // Keeps only the board image for this block of five levels, then lays the banner text
            // out below it, inset by one sixteenth of the screen width on each side and leaving
            // one main-font line at the bottom.
            case -1: {
                MainCanvas.resumePending = false;
                // Example: stage 0, level 12 gives index 0 * 5 + 12 / 5 = 2.
                boardImageId = boardIds[stageIndex * 5 + levelIndex / 5];
                for (int i = 0; i < boardIds.length; i++) {
                    if (boardIds[i] != boardImageId) {
                        MainCanvas.sprites[boardIds[i]] = null;
                    }
                }
                MainCanvas.loadSprite(boardImageId);
                // The text starts 10 pixels below the board image.
                int textTop = MainCanvas.sprites[boardImageId].halfHeight + 10;
                Constants.messageText.setLength(0);
                Constants.messageText.append(MainCanvas.storyFont.getString(bannerTextId));
                MainCanvas.showTextInFont(MainCanvas.storyFont, MainCanvas.screenWidth >> 4, textTop,
                        MainCanvas.screenWidth - (MainCanvas.screenWidth >> 4 << 1),
                        MainCanvas.screenHeight - textTop - MainCanvas.mainFont.lineHeight, Constants.messageText, true,
                        false, true);
                break;
            }
            case 0:
                messageTimer = 120;
                break;
            case 1:
                MainCanvas.soundPlayer.playOnce(2);
                cursorDirty = true;
                break;
            // Entering the fall state pays out a pending type-12 bonus, restarts the drop counter
            // and hint timer, and turns on cascading so update() calls resolveMatches().
            case 2:
                if (specialDropped) {
                    showTip(0);
                    bonusCount++;
                    specialDropped = false;
                }
                dropTicks = 0;
                cascading = true;
                messageTimer = 120;
                MainCanvas.needsRepaint = true;
                break;
            // Clear animation: its sound is skipped once when state 3 set skipSound; it then falls
            // into the swap cases to reset animStep.
            case 5:
                if (!skipSound) {
                    MainCanvas.soundPlayer.playOnce(4);
                }
                skipSound = false;
                // falls through
            case 6:
            case 7:
                animStep = 0;
                break;
            // Return leg of a failed swap, with its own sound.
            case 8:
                MainCanvas.soundPlayer.playOnce(5);
                animStep = 0;
                break;
            default:
                break;
        }
        if (currentState != -1 && !paused && currentState != -8 && KeyCanvas.getSoftKey(1) != 4) {
            KeyCanvas.setSoftKey(4, 1);
            MainCanvas.needsRepaint = true;
        }
    }

    /**
     * Moves the cursor one cell per held direction key, wrapping at board edges; a fresh press
     * moves at once and holding repeats every 3 ticks. The select key then arms dragging when the
     * cell is plain and its gem carries none of 0x20, 0x40 or 0x80.
     */
    private static void moveCursor() {
        int newX = cursorX;
        int newY = cursorY;
        if (KeyCanvas.isHeld(65535) == 0) {
            inputCooldown = 0;
        }
        // empty cells are skipped by moving on in the same direction
        do {
            if (KeyCanvas.isHeld(1) != 0 && inputCooldown == 0) {
                if (--newY < 0) {
                    newY = boardHeight - 1;
                }
                // Landing on a hole leaves the cooldown at 0 so the loop steps again at once.
                // Example: moving up from row 0 wraps to row 7 on an 8-row board.
                inputCooldown = cells[newX][newY] == 0 ? 0 : 3;
            } else if (KeyCanvas.isHeld(2) != 0 && inputCooldown == 0) {
                newY++;
                if (newY >= boardHeight) {
                    newY = 0;
                }
                inputCooldown = cells[newX][newY] == 0 ? 0 : 3;
            } else if (KeyCanvas.isHeld(4) != 0 && inputCooldown == 0) {
                if (--newX < 0) {
                    newX = boardWidth - 1;
                }
                inputCooldown = cells[newX][newY] == 0 ? 0 : 3;
            } else if (KeyCanvas.isHeld(8) != 0 && inputCooldown == 0) {
                newX++;
                if (newX >= boardWidth) {
                    newX = 0;
                }
                inputCooldown = cells[newX][newY] == 0 ? 0 : 3;
            }
        } while (cells[newX][newY] == 0);
        // setCursor() keeps the old spot for paintPanelEdges().
        if (newX != cursorX || newY != cursorY) {
            setCursor(newX, newY);
        }
        // The cell must be plain (one layer); a gem flagged 0x20 is still in a run or falling and
        // cannot be picked.
        if (KeyCanvas.isFired(16) != 0 && (cells[cursorX][cursorY] & 7) == 1 && (gems[cursorX][cursorY] & 0x40) == 0
                && (gems[cursorX][cursorY] & 0x80) == 0 && (gems[cursorX][cursorY] & 0x20) == 0) {
            // Dragging arms only while the marker is idle and the cell holds a gem; the keys are
            // cleared so this press does not act again elsewhere this tick.
            if (slideOffset == 0 && gems[cursorX][cursorY] != 0) {
                dragging = true;
            }
            MainCanvas.needsRepaint = true;
            KeyCanvas.clearKeys();
        }
    }

    /**
     * Per-tick logic. While loading it only loads sprites, and while paused it only pages text.
     * Otherwise, in order: soft keys, the save key, cooldown, the clock and its time-out check,
     * particles, marker frames, the bonus key, falling gems, drag directions, and last the step of
     * the current state.
     */
    public final void update() {
        updateTick++;
        // Runs on every tick until the sprite loader stops: only the current language's sprites
        // and one header and panel stay loaded. If loading ends without the sprites ready, the
        // game exits.
        if (loading) {
            modeIndex = MainCanvas.language - (MainCanvas.language == 0 ? 0 : 1);
            for (int i = 0; i < bgIds.length; i++) {
                if (modeIndex != i) {
                    MainCanvas.sprites[bgIds[i]] = null;
                    MainCanvas.sprites[labelIds[i]] = null;
                    MainCanvas.sprites[altIconIds[i]] = null;
                    MainCanvas.sprites[iconIds[i]] = null;
                }
            }
            MainCanvas.loadSprite(bgIds[modeIndex]);
            MainCanvas.loadSprite(labelIds[modeIndex]);
            MainCanvas.loadSprite(altIconIds[modeIndex]);
            MainCanvas.loadSprite(iconIds[modeIndex]);
            MainCanvas.loadSpritesStep();
            // Example: level 5 gives (5 - 1) / 5 = 0 here, while loadLevel() uses 5 / 5 = 1.
            if (levelIndex > 0) {
                headerImageId = headerIds[(levelIndex - 1) / 5];
                panelImageId = panelIds[(levelIndex - 1) / 5];
            } else {
                headerImageId = headerIds[0];
                panelImageId = panelIds[0];
            }
            for (int i = 0; i < headerIds.length; i++) {
                if (headerIds[i] != headerImageId) {
                    MainCanvas.sprites[headerIds[i]] = null;
                }
            }
            MainCanvas.loadSprite(headerImageId);
            for (int i = 0; i < panelIds.length; i++) {
                if (panelIds[i] != panelImageId) {
                    MainCanvas.sprites[panelIds[i]] = null;
                }
            }
            MainCanvas.loadSprite(panelImageId);
            if (!MainCanvas.spritesLoading) {
                if (MainCanvas.spritesReady) {
                    MainCanvas.fullRedraw = true;
                    loading = false;
                    startLevel();
                    return;
                }
                MainCanvas.exitGame();
            }
            return;
        }
        // A tip or text page is open: input goes to the text pager, and play resumes once the last
        // page is done.
        if (paused) {
            MainCanvas.updateText();
            if (MainCanvas.pageStatus == 2) {
                paused = false;
                MainCanvas.needsRepaint = true;
                if (KeyCanvas.getSoftKey(1) != 4) {
                    KeyCanvas.setSoftKey(4, 1);
                    MainCanvas.needsRepaint = true;
                }
                MainCanvas.resumePending = true;
            }
            return;
        }
        // Suspended: only the shared menu advances.
        if (MainCanvas.suspended) {
            MainCanvas.needsRepaint = true;
            Constants.advance();
            return;
        }
        if (currentState != -1 && !paused && currentState != -8 && currentState != -9 && KeyCanvas.getSoftKey(1) != 4) {
            KeyCanvas.setSoftKey(4, 1);
            MainCanvas.needsRepaint = true;
        }
        switch (currentState) {
            case -5:
            case -4:
            case -3:
                if (KeyCanvas.getSoftKey(0) != 3) {
                    KeyCanvas.setSoftKey(3, 0);
                }
                break;
            default:
                break;
        }
        // Key 262144 saves the state and ends this tick, except in the text, network and scene
        // states.
        if (KeyCanvas.isFired(262144) != 0 && currentState != -1 && currentState != -8 && currentState != -9) {
            MainCanvas.saveState();
            return;
        }
        if (inputCooldown > 0) {
            inputCooldown--;
        }
        // The clock runs only in board states, after the level's first swap and while timerPaused
        // is off; once it goes below zero a life is lost through beginDrop(0).
        if (currentState >= 0 && !timerPaused && hasMoved) {
            timeLeft--;
        }
        if (currentState >= 0 && timeLeft < 0) {
            beginDrop(0);
        }
        updateParticles();
        // Marker frames advance until frame 3 and then stop; frame 0 is the idle frame.
        if (slideOffset != 0 && slideOffset != 3) {
            slideOffset++;
            needsRedraw = true;
            MainCanvas.needsRepaint = true;
        }
        // Bonus key in state 0: spends one bonus to remove the gem under the cursor, if the cell
        // is plain, the gem is unlocked and the cell is not marked yet. The cell is marked as by a
        // match and state 5 plays the clear.
        if (KeyCanvas.isFired(131072) != 0 && currentState == 0 && !dragging && bonusCount > 0
                && (cells[cursorX][cursorY] & 7) == 1 && (gems[cursorX][cursorY] & 0x40) == 0
                && (gems[cursorX][cursorY] & 0x80) == 0 && (cells[cursorX][cursorY] & 0x80) == 0) {
            needsRedraw = true;
            spawnParticles(cursorX * cellSize, cursorY * cellSize, 32);
            markCell(cursorX, cursorY);
            gems[cursorX][cursorY] = 0;
            dirtyCells[cursorX][cursorY] = true;
            bonusCount--;
            MainCanvas.soundPlayer.playOnce(7);
            MainCanvas.needsRepaint = true;
            setState(5);
            return;
        }
        // In state 2, or any board state while cascading, gems fall one cell per tick:
        // resolveMatches() runs on every tick, and once it reports no gap the board goes to state
        // 3 to look for new runs.
        if (currentState == 2 || currentState >= 0 && cascading) {
            if (!dragging) {
                moveCursor();
            }
            dropTicks++;
            if (dropTicks >= 1) {
                if (!resolveMatches()) {
                    cascading = false;
                    setState(3);
                }
                dropTicks = 0;
            }
        }
        // While dragging, a direction key tries a swap with that neighbour if it is on the board;
        // the select key cancels and runs a fall pass (state 2).
        if (currentState >= 0 && dragging) {
            if (KeyCanvas.isFired(1) != 0) {
                if (cursorY > 0) {
                    trySwap(cursorX, cursorY, cursorX, cursorY - 1);
                }
            } else if (KeyCanvas.isFired(2) != 0) {
                if (cursorY < boardHeight - 1) {
                    trySwap(cursorX, cursorY, cursorX, cursorY + 1);
                }
            } else if (KeyCanvas.isFired(4) != 0) {
                if (cursorX > 0) {
                    trySwap(cursorX, cursorY, cursorX - 1, cursorY);
                }
            } else if (KeyCanvas.isFired(8) != 0) {
                if (cursorX < boardWidth - 1) {
                    trySwap(cursorX, cursorY, cursorX + 1, cursorY);
                }
            } else if (KeyCanvas.isFired(16) != 0) {
                dragging = false;
                setState(2);
                dirtyCells[cursorX][cursorY] = true;
            }
        }
        // Per-state step, after the shared work above.
        switch (currentState) {
            case -9:
                if (MainCanvas.resumePending) {
                    MainCanvas.resumePending = false;
                }
                Constants.scene.update();
                break;
            // Waits for the network task. Once it is idle and no result has been shown, the
            // message box is shown again and promptDone is set. After that a confirm key either
            // starts task 19 and waits again, when the last task succeeded, or returns to
            // returnState.
            case -8:
                if (MainCanvas.resumePending) {
                    MainCanvas.resumePending = false;
                }
                if (!Constants.networkBusy && !promptDone) {
                    if (promptShown) {
                        promptShown = false;
                        MainCanvas.showText(10, 58, 152, 138, Constants.messageText, false, false, false);
                        promptDone = true;
                        return;
                    }
                    if (!NetworkTask.taskSucceeded) {
                        MainCanvas.showText(10, 58, 152, 138, Constants.messageText, false, false, false);
                        promptDone = true;
                        return;
                    }
                    if (KeyCanvas.getSoftKey(0) != 3) {
                        KeyCanvas.setSoftKey(3, 0);
                        MainCanvas.needsRepaint = true;
                    }
                    if (KeyCanvas.isFired(131088) != 0) {
                        setState(returnState);
                        return;
                    }
                    break;
                }
                if (!Constants.networkBusy) {
                    MainCanvas.handlePageInput(false, false);
                    if (KeyCanvas.getSoftKey(0) != 3) {
                        KeyCanvas.setSoftKey(3, 0);
                        MainCanvas.needsRepaint = true;
                    }
                } else if (KeyCanvas.getSoftKey(0) >= 0) {
                    KeyCanvas.setSoftKey(-1, 0);
                    MainCanvas.needsRepaint = true;
                }
                if (promptDone && KeyCanvas.isFired(131088) != 0) {
                    if (NetworkTask.taskSucceeded) {
                        new NetworkTask(19, null, null, 0).start();
                        Constants.messageText.setLength(0);
                        Constants.messageText.append(MainCanvas.mainFont.getString(75));
                        MainCanvas.showText(10, 58, 152, 138, Constants.messageText, false, false, false);
                        KeyCanvas.setSoftKey(-1, 0);
                        promptDone = false;
                        return;
                    }
                    setState(returnState);
                }
                return;
            // Title state: confirm opens the story text when the level has banner text, or loads
            // the level directly.
            case -5:
                // Example: with blinkRate 4 the title toggles every 4 frames for four toggles,
                // then every 3, and so on; after four toggles at rate 0 the rate becomes -1 and
                // the title stays on.
                if (blinkRate >= 0) {
                    blinkFrame++;
                    if (blinkFrame >= blinkRate) {
                        blinkFrame = 0;
                        blinkStep++;
                        if (blinkStep >= 4) {
                            blinkStep = 0;
                            blinkRate--;
                        }
                        blinkOn = !blinkOn;
                    }
                } else {
                    blinkOn = true;
                }
                if (KeyCanvas.isFired(131088) != 0) {
                    if (bannerTextId != -1) {
                        setState(-1);
                        return;
                    }
                    loadLevel(levelIndex);
                    return;
                }
                break;
            // Lost-life screen: once the cooldown is over, any key reloads the level, or ends the
            // run when no lives are left.
            case -4:
                if (KeyCanvas.isFired(-1) != 0 && inputCooldown == 0) {
                    if (inputLocked) {
                        return;
                    }
                    // With no lives left, a session that is not a new game goes to gameOver(); a
                    // new game shows text 125 through state -1, whose end handles the score.
                    if (lives <= 0) {
                        if (!newGame) {
                            if (!MainCanvas.spritesLoaded(Constants.nameBuffer)) {
                                MainCanvas.queueSprites(Constants.nameBuffer);
                                MainCanvas.loadingScreen = true;
                                Constants.nameEntered = true;
                            }
                            if (!MainCanvas.soundPlayer.playing) {
                                MainCanvas.soundPlayer.playLooped(0);
                            }
                            gameOver();
                            return;
                        }
                        bannerTextId = 125;
                        footerTextId = -1;
                        setState(-1);
                        return;
                    }
                    loadLevel(levelIndex);
                    return;
                }
                break;
            case -3:
                // count the remaining time down into the bonus
                if (bonusCounter + 4500000 / timeLimit < bonusTarget) {
                    if (timeLeft - 400 > 0) {
                        timeLeft -= 400;
                    } else {
                        timeLeft = 0;
                    }
                    bonusCounter += 4000000 / timeLimit;
                } else {
                    timeLeft = 0;
                    bonusCounter = bonusTarget;
                }
                if (KeyCanvas.isFired(-1) != 0 && inputCooldown == 0) {
                    if (inputLocked) {
                        return;
                    }
                    if (!newGame) {
                        if (!MainCanvas.spritesLoaded(Constants.nameBuffer)) {
                            MainCanvas.queueSprites(Constants.nameBuffer);
                            MainCanvas.loadingScreen = true;
                            Constants.nameEntered = true;
                        }
                        if (!MainCanvas.soundPlayer.playing) {
                            MainCanvas.soundPlayer.playLooped(0);
                        }
                        gameOver();
                        return;
                    }
                    // A press before the count finishes only completes it; the next press moves
                    // on.
                    if (bonusCounter >= bonusTarget) {
                        if (IxteTec2.demoMode && levelIndex >= 1) {
                            bannerTextId = 218;
                            footerTextId = -1;
                            setState(-1);
                            return;
                        }
                        // startNextLevel() has already advanced the level, so an index divisible
                        // by 5 (including 0 after a stage ends) offers score submission: network
                        // operator types 2 and 3 go through scene state -9, otherwise
                        // submitScore() decides whether the -8 screen is needed. Both return to
                        // the title -5.
                        if (levelIndex % 5 == 0) {
                            if (NetworkTask.operatorEnabled && !NetworkTask.guestMode
                                    && (NetworkTask.operatorType == 3 || NetworkTask.operatorType == 2)) {
                                returnState = -5;
                                setState(-9);
                                return;
                            }
                            if (submitScore(score)) {
                                returnState = -5;
                                setState(-8);
                                return;
                            }
                        }
                        setState(-5);
                        return;
                    }
                    bonusCounter = bonusTarget;
                    return;
                }
                break;
            // Story text: once every page is read, the run ends (no lives left), the next stage's
            // intro text follows, or the level loads.
            case -1:
                MainCanvas.updateText();
                if (MainCanvas.pageStatus == 2) {
                    // Out of lives in a new game: the same score path as every fifth level, but
                    // returning to -69, which resets and reopens the scene; demo mode goes
                    // straight to the scene.
                    if (lives <= 0) {
                        if (!newGame) {
                            if (!MainCanvas.spritesLoaded(Constants.nameBuffer)) {
                                MainCanvas.queueSprites(Constants.nameBuffer);
                                MainCanvas.loadingScreen = true;
                                Constants.nameEntered = true;
                            }
                            if (!MainCanvas.soundPlayer.playing) {
                                MainCanvas.soundPlayer.playLooped(0);
                            }
                            MainCanvas.leaveGame();
                            MainCanvas.setScene(Constants.scene, false);
                            Constants.menuFlag = false;
                            return;
                        }
                        if (!IxteTec2.demoMode && NetworkTask.operatorEnabled && !NetworkTask.guestMode
                                && (NetworkTask.operatorType == 3 || NetworkTask.operatorType == 2)) {
                            returnState = -69;
                            setState(-9);
                            return;
                        }
                        if (!IxteTec2.demoMode && submitScore(score)) {
                            returnState = -69;
                            setState(-8);
                            return;
                        }
                        Constants.scene.reset();
                        MainCanvas.setScene(Constants.scene, false);
                        return;
                    }
                    // Set by startNextLevel() when stage 0 ended; the new stage's first level text
                    // follows as a second set of pages.
                    if (showStageIntro) {
                        showStageIntro = false;
                        bannerTextId = levelTextIds[stageIndex * 25 + levelIndex];
                        footerTextId = levelHintIds[stageIndex * 25 + levelIndex];
                        setState(-1);
                        return;
                    }
                    inputLocked = false;
                    loadLevel(levelIndex);
                    specialCount = 0;
                    return;
                }
                break;
            // Waiting for input, with soft key 133 kept in slot 0. The MainCanvas cheat flags
            // force a board clear, toggle the clock, force a failed move check, end the time or
            // add a bonus; each flag is cleared when read.
            case 0:
                if (KeyCanvas.getSoftKey(0) != 133) {
                    KeyCanvas.setSoftKey(133, 0);
                    MainCanvas.needsRepaint = true;
                }
                if (timeLeft < 0) {
                    beginDrop(0);
                }
                if (!dragging) {
                    moveCursor();
                }
                if (MainCanvas.cheatClearBoard) {
                    MainCanvas.cheatClearBoard = false;
                    forceClear = true;
                    setState(3);
                    return;
                }
                if (MainCanvas.cheatToggleClock) {
                    MainCanvas.cheatToggleClock = false;
                    timerPaused = !timerPaused;
                }
                if (MainCanvas.cheatNoMoves) {
                    MainCanvas.cheatNoMoves = false;
                    forceNoMoves = true;
                    setState(3);
                }
                if (MainCanvas.cheatTimeUp) {
                    MainCanvas.cheatTimeUp = false;
                    timeLeft = -1;
                }
                if (MainCanvas.cheatBonus) {
                    showTip(0);
                    MainCanvas.cheatBonus = false;
                    bonusCount++;
                    MainCanvas.needsRepaint = true;
                    return;
                }
                break;
            // Check after a swap or fall: clear runs (state 5); else finish the level if every
            // cell is marked; else lose a life if no move is left; else wait for input.
            case 3:
                if (!dragging) {
                    moveCursor();
                }
                if (collapseColumns()) {
                    if (pendingClear) {
                        pendingClear = false;
                    }
                    setState(5);
                    return;
                }
                // A swap into an empty cell replays state 5 silently even when nothing cleared, so
                // the gap is filled by the fall that follows.
                if (pendingClear) {
                    skipSound = true;
                    pendingClear = false;
                    setState(5);
                    return;
                }
                if (isBoardClear()) {
                    startNextLevel();
                    return;
                }
                if (!hasMoves()) {
                    beginDrop(1);
                    return;
                }
                setState(0);
                return;
            // After three ticks the 0x40 and 0x10 animation bits come off every cell and gems fall
            // (state 2).
            case 5:
                if (!dragging) {
                    moveCursor();
                }
                animStep++;
                if (animStep >= 3) {
                    for (int row = 0; row < boardHeight; row++) {
                        for (int col = 0; col < boardWidth; col++) {
                            cells[col][row] = (byte) (cells[col][row] & ~0x50);
                        }
                    }
                    setState(2);
                    return;
                }
                break;
            // A swap that made a run: the cursor follows its gem, then runs are checked.
            case 6:
                animStep++;
                if (animStep >= 3) {
                    swapCells();
                    setState(3);
                    return;
                }
                break;
            // A swap that made no run: after the forward animation the two gem bytes trade places
            // so state 8 animates them back; trySwap() already restored the board itself.
            case 7:
                animStep++;
                if (animStep >= 3) {
                    swapCells();
                    int swapped = swapTypeSecond;
                    swapTypeSecond = swapTypeFirst;
                    swapTypeFirst = swapped;
                    setState(8);
                    return;
                }
                break;
            // Return leg done: the cursor moves back and a fall pass runs.
            case 8:
                animStep++;
                if (animStep >= 3) {
                    swapCells();
                    setState(2);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns to the shared scene and fills its menu values: the current level and stage, 1-based,
     * and the highest start level: bestLevel + 1 for the best stage, all 25 for an earlier stage,
     * otherwise bestLevel + 1.
     */
    private static void gameOver() {
        MainCanvas.setScene(Constants.scene, false);
        Constants.scene.resetSelection(4);
        Constants.scene.handleCommand(0, 9);
        Constants.menuValues[0] = levelIndex + 1;
        Constants.menuValues[3] = stageIndex + 1;
        if (Constants.menuValues[3] == bestStage + 1) {
            Constants.menuValues[2] = bestLevel + 1;
        } else if (Constants.menuValues[3] < bestStage + 1) {
            Constants.menuValues[2] = 25;
        } else {
            Constants.menuValues[2] = bestLevel + 1;
        }
        Constants.rankOffset = rankOffset;
        Constants.menuFlag = false;
        MainCanvas.leaveGame();
    }

    /**
     * Paints one frame. Text, title, network and scene states have their own paths, and while
     * suspended or paused the -1 and -5 states show the menu scene. Board states repaint dirty
     * columns and the timer, then overlays in drawing order: result panels, move hint, cursor
     * frame, particles, points, score, bonus count, bonus hint, marker and banner.
     */
    public final void render(ScaledGraphics scaledGraphics) {
        if (loading) {
            MainCanvas.drawLoading(scaledGraphics);
            return;
        }
        if (!MainCanvas.suspended && !paused) {
            // Story page: board image, sprite 19 under it, the text, then the footer label with a
            // colon one line above the text; the footer is skipped when MainCanvas.bonusUnlocked
            // is set.
            if (currentState == -1) {
                if (MainCanvas.needsRepaint) {
                    scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    scaledGraphics.drawBitmap(MainCanvas.sprites[boardImageId], 0, 0, 20);
                    scaledGraphics.drawBitmap(MainCanvas.sprites[19], 0, MainCanvas.sprites[boardImageId].halfHeight, 20);
                    MainCanvas.paintText(scaledGraphics);
                    if (footerTextId >= 0 && !MainCanvas.bonusUnlocked) {
                        StringBuffer buffer;
                        (buffer = new StringBuffer(MainCanvas.storyFont.getString(footerTextId))).append(":");
                        MainCanvas.storyFont.drawBufferAt(scaledGraphics, MainCanvas.textPosX,
                                MainCanvas.textPosY - MainCanvas.storyFont.lineHeight, buffer);
                    }
                }
                return;
            }
            if (currentState == -5) {
                paintTitle(scaledGraphics);
                return;
            }
            // Network screen: board and HUD are repainted only on a full repaint, then the panel
            // box, then the waiting text, the high-score list after success, the message, or the
            // menu.
            if (currentState == -8) {
                if (MainCanvas.needsRepaint) {
                    setClipBox(scaledGraphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    paintAllCells(scaledGraphics);
                    paintTimer(scaledGraphics);
                    paintScore(scaledGraphics);
                }
                paintPanel(scaledGraphics);
                if (!Constants.networkBusy && !promptDone) {
                    if (promptShown) {
                        MainCanvas.needsRepaint = true;
                        MainCanvas.paintText(scaledGraphics);
                        return;
                    }
                    if (NetworkTask.operatorEnabled && !NetworkTask.guestMode) {
                        if (NetworkTask.taskSucceeded) {
                            GameMenu.renderHighScores(scaledGraphics);
                            return;
                        }
                        if (!promptDone) {
                            promptDone = true;
                            MainCanvas.showText(10, 58, 152, 138, Constants.messageText, false, false, false);
                        }
                        MainCanvas.paintText(scaledGraphics);
                        return;
                    }
                    Constants.paintMenu(scaledGraphics);
                    return;
                }
                MainCanvas.paintText(scaledGraphics);
                return;
            }
            if (currentState == -9) {
                if (MainCanvas.needsRepaint) {
                    setClipBox(scaledGraphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    paintAllCells(scaledGraphics);
                    paintTimer(scaledGraphics);
                    paintScore(scaledGraphics);
                    paintBackground(scaledGraphics, 0, 0, MainCanvas.screenWidth, boardTop);
                }
                Constants.paintIntro(scaledGraphics);
                return;
            }
        } else if (currentState == -1 || currentState == -5) {
            if (MainCanvas.needsRepaint) {
                scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                scaledGraphics.setColor(0);
                scaledGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                Constants.menuDrawBg = false;
                Constants.paintScene(scaledGraphics);
                Constants.menuDrawBg = true;
                drawMenu(scaledGraphics);
            }
            return;
        }
        // messageTimer steps once per painted frame, not per tick.
        if (currentState >= 0 && !paused) {
            messageTimer--;
            if (messageTimer == 0 && currentState == 0 && !MainCanvas.suspended) {
                MainCanvas.soundPlayer.playOnce(3);
            }
        }
        // The cursor marker overlaps its right, lower and lower-right neighbours, so it must be
        // redrawn when any of them changed.
        boolean cursorActive = false;
        if (isCursorActive()) {
            cursorActive = true;
        }
        // Full repaint: background over the whole screen, the score cache reset so the score
        // redraws, and the soft keys.
        if (MainCanvas.needsRepaint) {
            scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            setClipBox(scaledGraphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            needsRedraw = true;
            lastScore = -1;
            if (currentState >= 0 && dragging) {
                cursorDirty = true;
            }
            KeyCanvas.drawSoftKeys(scaledGraphics);
        }
        // During swap animations only the two moving cells and the HUD are painted.
        if (!MainCanvas.suspended && !paused && (currentState == 6 || currentState == 7 || currentState == 8)) {
            if (MainCanvas.needsRepaint) {
                paintAllCells(scaledGraphics);
                MainCanvas.needsRepaint = false;
            }
            paintParticles(scaledGraphics);
            paintSwap(scaledGraphics);
            paintScore(scaledGraphics);
            paintHud(scaledGraphics);
            paintTimer(scaledGraphics);
            return;
        }
        paintAllCells(scaledGraphics);
        if (!MainCanvas.suspended && !paused) {
            paintTimer(scaledGraphics);
            // Level bonus panel: the board, the language image (or string 129) centred, a bar with
            // the counting bonus, and the blinking string 28.
            if (currentState == -3) {
                MainCanvas.needsRepaint = true;
                setClipBox(scaledGraphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                paintAllCells(scaledGraphics);
                paintTimer(scaledGraphics);
                scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                int textY;
                if (bgIds[modeIndex] < 79) {
                    int imageX = MainCanvas.screenWidth - MainCanvas.sprites[bgIds[modeIndex]].halfWidth >> 1;
                    int imageY = MainCanvas.screenHeight - MainCanvas.sprites[bgIds[modeIndex]].halfHeight >> 1;
                    scaledGraphics.drawBitmap(MainCanvas.sprites[bgIds[modeIndex]], imageX, imageY - 3, 20);
                    textY = imageY + MainCanvas.sprites[bgIds[modeIndex]].halfHeight;
                    drawRowBar(scaledGraphics, 0, textY, MainCanvas.screenWidth, MainCanvas.mainFont.lineHeight << 1);
                } else {
                    int centerX = MainCanvas.screenWidth >> 1;
                    int titleY = MainCanvas.screenHeight - MainCanvas.mainFont.lineHeight >> 1;
                    int titleWidth = MainCanvas.mainFont.getStringWidth(129);
                    MainCanvas.mainFont.drawAligned(scaledGraphics, centerX - (titleWidth >> 1), titleY, 129);
                    textY = titleY + MainCanvas.mainFont.lineHeight;
                }
                bonusText.setLength(0);
                bonusText.append(MainCanvas.mainFont.getString(121));
                bonusText.append('\u00a0');
                bonusText.append(bonusCounter);
                int bonusX = MainCanvas.screenWidth - MainCanvas.mainFont.getTextWidth(bonusText.toString()) >> 1;
                MainCanvas.mainFont.drawBufferAt(scaledGraphics, bonusX, textY, bonusText);
                if (blinkTimer > 10 && inputCooldown <= 0) {
                    MainCanvas.mainFont.drawAligned(scaledGraphics,
                            MainCanvas.screenWidth - MainCanvas.mainFont.getStringWidth(28) >> 1,
                            textY + MainCanvas.mainFont.lineHeight, 28);
                }
                blinkTimer++;
                blinkTimer %= 20;
                paintBanner(scaledGraphics);
            }
            // Lost-life panel: pauseImage and pauseString were chosen by beginDrop(); string 122
            // is hidden while input is locked.
            if (currentState == -4) {
                MainCanvas.needsRepaint = true;
                setClipBox(scaledGraphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                paintAllCells(scaledGraphics);
                paintTimer(scaledGraphics);
                scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                int textY = MainCanvas.screenHeight >> 1;
                if (pauseImage < 79) {
                    int imageX = MainCanvas.screenWidth - MainCanvas.sprites[pauseImage].halfWidth >> 1;
                    int imageY = MainCanvas.screenHeight - MainCanvas.sprites[pauseImage].halfHeight >> 1;
                    scaledGraphics.drawBitmap(MainCanvas.sprites[pauseImage], imageX, imageY - 3, 20);
                    textY = imageY + MainCanvas.sprites[pauseImage].halfHeight;
                    drawRowBar(scaledGraphics, 0, textY, MainCanvas.screenWidth, MainCanvas.mainFont.lineHeight << 1);
                } else {
                    MainCanvas.mainFont.drawAligned(scaledGraphics,
                            MainCanvas.screenWidth - MainCanvas.mainFont.getStringWidth(pauseString) >> 1,
                            textY - (MainCanvas.mainFont.lineHeight << 1), pauseString);
                }
                if (!inputLocked) {
                    int width = MainCanvas.mainFont.getStringWidth(122);
                    MainCanvas.mainFont.drawAligned(scaledGraphics, (MainCanvas.screenWidth >> 1) - (width >> 1), textY, 122);
                }
                if (blinkTimer > 10 && inputCooldown <= 0) {
                    MainCanvas.mainFont.drawAligned(scaledGraphics,
                            MainCanvas.screenWidth - MainCanvas.mainFont.getStringWidth(28) >> 1,
                            textY + MainCanvas.mainFont.lineHeight, 28);
                }
                blinkTimer++;
                blinkTimer %= 20;
                paintScore(scaledGraphics);
                paintHud(scaledGraphics);
            }
            // The move hint is drawn here, under the cursor and HUD; the bonus hint is drawn later
            // so it sits over the bonus count.
            if (!bonusPending && currentState == 0 && messageTimer <= 0) {
                paintSparkle(scaledGraphics);
            }
            if (currentState >= 0 && (needsRedraw || cursorActive)) {
                if (needsRedraw) {
                    needsRedraw = false;
                    paintPanelEdges(scaledGraphics);
                }
                if (dragging) {
                    cursorDirty = true;
                }
            }
            // The cursor frame is two nested rectangles, the inner one a pixel inside the outer.
            if (cursorDirty) {
                cursorDirty = false;
                scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                scaledGraphics.setColor(65280);
                scaledGraphics.drawFrame(cursorX * cellSize + boardOriginX, cursorY * cellSize + boardOriginY, cellSize - 1, cellSize - 1);
                scaledGraphics.drawFrame(cursorX * cellSize + 1 + boardOriginX, cursorY * cellSize + 1 + boardOriginY, cellSize - 3, cellSize - 3);
            }
            paintParticles(scaledGraphics);
            paintPoints(scaledGraphics);
            paintScore(scaledGraphics);
            paintHud(scaledGraphics);
            if (bonusPending && currentState == 0 && messageTimer <= 0) {
                paintSparkle(scaledGraphics);
            }
            // The marker sprite is drawn from the cell centre, clipped to one frame; slideOffset
            // picks the frame.
            if (currentState >= 0) {
                int markerX = cursorX * cellSize + boardOriginX + halfCell;
                int markerY = cursorY * cellSize + boardOriginY + halfCell;
                scaledGraphics.setClip(markerX, markerY, MainCanvas.sprites[4].halfWidth, MainCanvas.sprites[4].halfHeight);
                scaledGraphics.drawBitmap(MainCanvas.sprites[4], markerX - slideOffset * MainCanvas.sprites[4].halfWidth, markerY, 20);
            }
            paintBanner(scaledGraphics);
            return;
        }
        // Paused or suspended in a board state: only the top area, timer and score are repainted,
        // then the text page or the menu.
        if (MainCanvas.needsRepaint) {
            paintBackground(scaledGraphics, 0, 0, MainCanvas.screenWidth, boardTop);
            paintTimer(scaledGraphics);
            paintScore(scaledGraphics);
            if (paused) {
                MainCanvas.paintText(scaledGraphics);
                return;
            }
            if (MainCanvas.suspended) {
                drawMenu(scaledGraphics);
                Constants.menuDrawBg = false;
                Constants.paintScene(scaledGraphics);
                Constants.menuDrawBg = true;
            }
        }
    }

    /**
     * Draws the per-language label image and under it the lives line and a stage-level line;
     * nothing is drawn while the shared title is shown or animating.
     */
    private void drawMenu(ScaledGraphics scaledGraphics) {
        if (Constants.titleShown || Constants.titleAnimating) {
            return;
        }
        scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int textX = (MainCanvas.screenWidth - MainCanvas.sprites[labelIds[modeIndex]].halfWidth >> 1);
        scaledGraphics.drawBitmap(MainCanvas.sprites[labelIds[modeIndex]], textX, 18, 20);
        int textY = 18 + MainCanvas.sprites[labelIds[modeIndex]].halfHeight;
        labelText.setLength(0);
        labelText.append(MainCanvas.mainFont.getString(123));
        labelText.append('\u00a0');
        labelText.append(lives);
        textX = (MainCanvas.screenWidth - MainCanvas.mainFont.measureWidth(labelText) >> 1);
        MainCanvas.mainFont.drawBufferAt(scaledGraphics, textX, textY, labelText);
        textY += MainCanvas.mainFont.lineHeight;
        // stageDone is 1 once the level index has passed the stage's last level (25 levels, or 5
        // in expert mode). Example: stage 0 with levelIndex 25 reads 2-1; a finished stage 1 hides
        // the line.
        int stageDone = (!expertMode && levelIndex >= 25 || expertMode && levelIndex >= 5) ? 1 : 0;
        labelText.setLength(0);
        labelText.append(MainCanvas.mainFont.getString(124));
        labelText.append('\u00a0');
        if (stageDone != 0 && stageIndex < 1) {
            labelText.append(stageIndex + 2);
        } else {
            labelText.append(stageIndex + 1);
        }
        labelText.append('-');
        // On the bonus screen the level was already advanced, so levelIndex equals the finished
        // level's 1-based number; elsewhere it is shown plus one.
        int level = currentState == -3 ? levelIndex : levelIndex + 1;
        if (stageDone != 0 && stageIndex < 1) {
            level = 1;
        }
        labelText.append(level);
        textX = (MainCanvas.screenWidth - MainCanvas.mainFont.measureWidth(labelText) >> 1);
        if ((stageDone == 0 || stageIndex < 1) && !stageComplete) {
            MainCanvas.mainFont.drawBufferAt(scaledGraphics, textX, textY, labelText);
        }
    }

    /**
     * Fills a region with tiled sprite 78; when that sprite is absent it instead draws black
     * one-pixel lines on every second row across the full width, from the top of the screen to the
     * region's bottom.
     */
    private static void paintBackground(ScaledGraphics scaledGraphics, int x, int y, int width, int height) {
        scaledGraphics.setClip(x, y, width, height);
        scaledGraphics.setColor(0);
        final int right = x + width;
        final int bottom = y + height;
        if (MainCanvas.sprites[78] == null) {
            for (int lineY = 0; lineY < bottom; lineY += 2) {
                scaledGraphics.fillRect(0, lineY, MainCanvas.screenWidth, 1);
            }
            return;
        }
        int tileX = x;
        final int tileWidth = MainCanvas.sprites[78].halfWidth;
        final int tileHeight = MainCanvas.sprites[78].halfHeight;
        // Tiles start at the region's corner and may overrun its right and bottom edges; the clip
        // set above trims them.
        for (int tileY = y; tileY <= bottom; tileY += tileHeight) {
            for (; tileX <= right; tileX += tileWidth) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[78], tileX, tileY, 20);
            }
            tileX = x;
        }
    }

    /**
     * Black bar with a two-line border at top and bottom, the outer lines in one colour and the
     * inner lines in another.
     */
    private static void drawRowBar(ScaledGraphics scaledGraphics, int x, int y, int width, int height) {
        scaledGraphics.setColor(0);
        scaledGraphics.fillRect(x, y, width, height);
        scaledGraphics.setColor(245, 90, 0);
        scaledGraphics.drawThickLine(x, y, width, y);
        scaledGraphics.drawThickLine(x, y + height, width, y + height);
        scaledGraphics.setColor(250, 220, 120);
        scaledGraphics.drawThickLine(x, y + 1, width, y + 1);
        scaledGraphics.drawThickLine(x, y + height - 1, width, y + height - 1);
    }

    /**
     * Level title screen: black fill, the header image, the panel image revealed in quarters with
     * the newest quarter blinking, then lives and the stage-level line.
     */
    private void paintTitle(ScaledGraphics scaledGraphics) {
        scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        scaledGraphics.setColor(0);
        scaledGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int textY = MainCanvas.screenHeight >> 1;
        if (headerImageId < 79 && panelImageId < 79 && MainCanvas.sprites[headerImageId] != null) {
            int imageX = MainCanvas.screenWidth - MainCanvas.sprites[headerImageId].halfWidth >> 1;
            int imageY = (MainCanvas.screenHeight - MainCanvas.sprites[headerImageId].halfHeight >> 1) - MainCanvas.mainFont.lineHeight;
            scaledGraphics.drawBitmap(MainCanvas.sprites[headerImageId], imageX, imageY, 20);
            // the panel image is revealed in quarters, one per finished level of the stage
            int progress = (levelIndex - 1) % 5;
            if (stageComplete || showStageIntro) {
                progress = 4;
            }
            // Example: levelIndex 4 gives progress 3: two quarters are always drawn and the third
            // only while blinkOn; on stage end or before a stage intro three stay and the fourth
            // blinks.
            int previous = progress - 1;
            if (previous > 0) {
                int clipHeight = MainCanvas.sprites[panelImageId].halfHeight * previous / 4;
                scaledGraphics.setClip(0, imageY, MainCanvas.screenWidth, clipHeight);
                scaledGraphics.drawBitmap(MainCanvas.sprites[panelImageId], imageX, imageY, 20);
            }
            if (blinkOn) {
                int clipHeight = MainCanvas.sprites[panelImageId].halfHeight * progress / 4;
                scaledGraphics.setClip(0, imageY, MainCanvas.screenWidth, clipHeight);
                scaledGraphics.drawBitmap(MainCanvas.sprites[panelImageId], imageX, imageY, 20);
            }
            scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            textY = imageY + MainCanvas.sprites[headerImageId].halfHeight;
        }
        infoText.setLength(0);
        infoText.append(MainCanvas.mainFont.getString(123));
        infoText.append('\u00a0');
        infoText.append(lives);
        int textX = (MainCanvas.screenWidth >> 1) - (MainCanvas.mainFont.getTextWidth(infoText.toString()) >> 1);
        MainCanvas.mainFont.drawBufferAt(scaledGraphics, textX, textY, infoText);
        // Same stage-done rule as drawMenu(), but here the level is always shown as levelIndex +
        // 1.
        int stageDone = !expertMode && levelIndex >= 25 || expertMode && levelIndex >= 5 ? 1 : 0;
        int levelY = textY + MainCanvas.mainFont.lineHeight;
        labelText.setLength(0);
        labelText.append(MainCanvas.mainFont.getString(124));
        labelText.append('\u00a0');
        if (stageDone != 0 && stageIndex < 1) {
            labelText.append(stageIndex + 2);
        } else {
            labelText.append(stageIndex + 1);
        }
        labelText.append("-");
        if (stageDone != 0 && stageIndex < 1) {
            labelText.append(1);
        } else {
            labelText.append(levelIndex + 1);
        }
        int levelX = (MainCanvas.screenWidth >> 1) - (MainCanvas.mainFont.getTextWidth(labelText.toString()) >> 1);
        if ((stageDone == 0 || stageIndex < 1) && !stageComplete) {
            MainCanvas.mainFont.drawBufferAt(scaledGraphics, levelX, levelY, labelText);
        }
    }

    /**
     * Repaints the background inside a rectangle the caller has already clipped to: gradient
     * strips above boardTop when backgroundId is -1, background tiles on a 64-pixel grid above
     * boardTop, and sprite 57 at boardTop wherever a tile reaches it. Ids of 79 and up fill the
     * whole screen black instead.
     */
    private static void setClipBox(ScaledGraphics scaledGraphics, int x, int y, int width, int height) {
        if (backgroundId < 79) {
            // With -1 only the part of the rectangle above boardTop gets the gradient; the tile
            // loop below still runs and draws sprite 57.
            if (backgroundId == -1) {
                int gradientHeight = height;
                if (y < boardTop) {
                    if (y + height >= boardTop) {
                        gradientHeight = boardTop - y;
                    }
                    drawStars(scaledGraphics, x, y, width, gradientHeight);
                }
            }
            final int right = x + width;
            final int bottom = y + height;
            // background tiles are 64x64, aligned to the tile grid
            final int startX = x & ~0x3f;
            final int startY = y & ~0x3f;
            // Example: x 70 with width 30 covers tiles 64 up to 128, since 70 & ~63 = 64 and (100
            // + 63) & ~63 = 128.
            final int endX = right + 64 - 1 & ~0x3f;
            final int endY = bottom + 64 - 1 & ~0x3f;
            for (int tileX = startX; tileX < endX; tileX += 64) {
                for (int tileY = startY; tileY < endY; tileY += 64) {
                    // Sprite 57 is always drawn at boardTop, whatever the tile row, so the lower
                    // area lines up with the board's bottom.
                    if (tileY >= boardTop) {
                        scaledGraphics.drawBitmap(MainCanvas.sprites[57], tileX, boardTop, 20);
                    } else {
                        if (backgroundId >= 0) {
                            scaledGraphics.drawBitmap(MainCanvas.sprites[backgroundId], tileX, tileY, 20);
                        }
                        if (tileY + 64 >= boardTop) {
                            scaledGraphics.drawBitmap(MainCanvas.sprites[57], tileX, boardTop, 20);
                        }
                    }
                }
            }
            return;
        }
        scaledGraphics.setColor(0);
        scaledGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Draws the bonus count at the bottom left, or bottom right when soft keys are swapped, 30
     * pixels above the screen bottom but never above boardTop + 2.
     */
    private void paintHud(ScaledGraphics scaledGraphics) {
        if (!hudEnabled) {
            return;
        }
        bonusBuffer.setLength(0);
        bonusBuffer.append(bonusCount);
        final int width = MainCanvas.mainFont.measureWidth(bonusBuffer);
        int x = MainCanvas.screenWidth - 4 - width;
        if (!KeyCanvas.softKeysSwapped) {
            x = 4;
        }
        int y;
        if ((y = MainCanvas.screenHeight - 30) < boardTop + 2) {
            y = boardTop + 2;
        }
        scaledGraphics.setClip(x, y, width, MainCanvas.mainFont.lineHeight);
        MainCanvas.numberFont.drawBufferAt(scaledGraphics, x, y, bonusBuffer);
    }

    /**
     * Erases the previous score area with the background and draws the new score: in the wide
     * layout at the bottom right (left when soft keys are swapped), in the narrow layout centred
     * on the bottom line.
     */
    private void paintScore(ScaledGraphics scaledGraphics) {
        if (!hudEnabled) {
            return;
        }
        if (lastScore != score) {
            lastScore = score;
            scoreText.setLength(0);
            scoreText.append(score);
        }
        int oldX = 4;
        int newX = 4;
        final int width = MainCanvas.mainFont.measureWidth(scoreText);
        if (!KeyCanvas.softKeysSwapped) {
            oldX = MainCanvas.screenWidth - 4 - lastScoreWidth;
            newX = MainCanvas.screenWidth - 4 - width;
        }
        int y = MainCanvas.screenHeight - MainCanvas.numberFont.lineHeight;
        // Narrow layout: old and new rectangles share the new x, so the erase uses the new x with
        // the old width.
        if (!wideLayout) {
            newX = oldX = MainCanvas.screenWidth - width >> 1;
        } else if ((y = MainCanvas.screenHeight - 30) < boardTop + 2) {
            y = boardTop + 2;
        }
        final int lineHeight = MainCanvas.mainFont.lineHeight;
        // The erase uses last frame's width so a shorter score leaves no digits behind;
        // lastScoreWidth starts at -1, so the first erase is empty.
        scaledGraphics.setClip(oldX, y, lastScoreWidth, lineHeight);
        setClipBox(scaledGraphics, oldX, y, lastScoreWidth, lineHeight);
        scaledGraphics.setClip(newX, y, width, lineHeight);
        MainCanvas.numberFont.drawBufferAt(scaledGraphics, newX, y, scoreText);
        lastScoreWidth = width;
    }

    /**
     * Shows string 126 for 18 frames after addScore() grants a life, starting 17 pixels below
     * centre and rising one pixel per frame; board cells under its top and bottom edges are marked
     * dirty so the board repaints beneath it.
     */
    private static void paintBanner(ScaledGraphics scaledGraphics) {
        if (bannerFrames > 0) {
            --bannerFrames;
            final int x = MainCanvas.screenWidth - MainCanvas.mainFont.getStringWidth(126) >> 1;
            final int y = (MainCanvas.screenHeight - MainCanvas.mainFont.lineHeight >> 1) + bannerFrames;
            final int lineHeight = MainCanvas.mainFont.lineHeight;
            final int stringWidth = MainCanvas.mainFont.getStringWidth(126);
            scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            MainCanvas.mainFont.drawAligned(scaledGraphics, x, y, 126);
            // Columns and rows are derived from screen pixels relative to the board origin.
            final int firstCol = (x - boardOriginX) / cellSize;
            final int topRow = (y - boardOriginY) / cellSize;
            final int lastCol = firstCol + stringWidth / cellSize + 1;
            final int bottomRow = topRow + lineHeight / cellSize + 1;
            for (int col = firstCol; col <= lastCol; ++col) {
                dirtyCells[col][topRow] = true;
                dirtyCells[col][bottomRow] = true;
            }
        }
    }

    /**
     * For five frames after a clear, draws each cell's points centred on the cell, rising one
     * pixel per frame, and marks the cell dirty.
     */
    private void paintPoints(ScaledGraphics scaledGraphics) {
        if (!hudEnabled) {
            return;
        }
        if (popFrames > 0) {
            --popFrames;
            scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            for (int col = 0; col < boardWidth; ++col) {
                final int centerX = boardOriginX + col * cellSize + (cellSize >> 1);
                int cellY = boardOriginY;
                for (int row = 0; row < boardHeight; ++row) {
                    final byte points;
                    if ((points = cellPoints[col][row]) != -1) {
                        // Neighbouring cells usually show the same value, so the text and width
                        // are rebuilt only when it changes.
                        if (points != lastPoints) {
                            lastPoints = points;
                            popText.setLength(0);
                            popText.append(points);
                            lastPopHalfWidth = MainCanvas.mainFont.measureWidth(popText) >> 1;
                        }
                        MainCanvas.mainFont.drawBufferAt(scaledGraphics, centerX - lastPopHalfWidth, cellY + popFrames, popText);
                        dirtyCells[col][row] = true;
                    }
                    cellY += cellSize;
                    // Entries are reset to -1 on the last frame, after being drawn one final time.
                    if (popFrames == 0) {
                        cellPoints[col][row] = -1;
                    }
                }
            }
        }
    }

    /**
     * Repaints one cell's board backdrop: the 2x2-cell tile is drawn from the even-aligned corner
     * and clipped to the single cell.
     */
    private void paintCell(ScaledGraphics scaledGraphics, final int col, final int row) {
        scaledGraphics.setClip(boardOriginX + col * cellSize, boardOriginY + row * cellSize, cellSize, cellSize);
        final int tileX = boardOriginX + evenFloor(col) * cellSize;
        final int tileY = boardOriginY + evenFloor(row) * cellSize;
        scaledGraphics.drawBitmap(MainCanvas.sprites[32], tileX, tileY, 20);
    }

    /**
     * Draws one swap animation frame: backdrops and marks of both cells, both gems at positions
     * interpolated by animStep, then the cursor marker on the gem that started under the cursor.
     */
    private void paintSwap(ScaledGraphics scaledGraphics) {
        paintPanelEdges(scaledGraphics);
        // Setting the previous spot to the cursor makes the next paintPanelEdges() repaint around
        // where it is now.
        prevCursorX = cursorX;
        prevCursorY = cursorY;
        int x = swapX * cellSize + boardOriginX;
        int y = swapY * cellSize + boardOriginY;
        paintCell(scaledGraphics, swapX, swapY);
        if ((cells[swapX][swapY] & 0x80) != 0) {
            scaledGraphics.drawBitmap(MainCanvas.sprites[6], x, y, 20);
        } else if ((cells[swapX][swapY] & 0x20) != 0) {
            scaledGraphics.drawBitmap(MainCanvas.sprites[31], x, y, 20);
        }
        if (horizontalSwap) {
            paintCell(scaledGraphics, swapX + 1, swapY);
            if ((cells[swapX + 1][swapY] & 0x80) != 0) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[6], x + cellSize, y, 20);
            } else if ((cells[swapX + 1][swapY] & 0x20) != 0) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[31], x + cellSize, y, 20);
            }
        } else {
            paintCell(scaledGraphics, swapX, swapY + 1);
            if ((cells[swapX][swapY + 1] & 0x80) != 0) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[6], x, y + cellSize, 20);
            } else if ((cells[swapX][swapY + 1] & 0x20) != 0) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[31], x, y + cellSize, 20);
            }
        }
        // Example: with cellSize 24, steps 0, 1 and 2 offset the gems by 0, 8 and 16 pixels; the
        // state moves on at step 3 before a full cell is reached.
        final int offset = cellSize * animStep / 3;
        int secondX;
        int firstX;
        int firstY;
        int secondY;
        if (horizontalSwap) {
            secondX = x + offset;
            firstX = x + cellSize - offset;
            firstY = y;
            secondY = y;
            dirtyCells[swapX + 1][swapY] = true;
        } else {
            firstX = x;
            secondX = x;
            secondY = y + offset;
            firstY = y + cellSize - offset;
            dirtyCells[swapX][swapY + 1] = true;
        }
        dirtyCells[swapX][swapY] = true;
        if (swapTypeFirst != 0) {
            scaledGraphics.setClip(firstX, firstY, cellSize, cellSize);
            scaledGraphics.drawBitmap(MainCanvas.sprites[tileImageIds[swapTypeFirst & 0x1F]], firstX, firstY, 20);
            if ((swapTypeFirst & 0x40) != 0) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[54], firstX, firstY, 20);
            } else if ((swapTypeFirst & 0x80) != 0) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[53], firstX, firstY, 20);
            }
        }
        if (swapTypeSecond != 0) {
            scaledGraphics.setClip(secondX, secondY, cellSize, cellSize);
            scaledGraphics.drawBitmap(MainCanvas.sprites[tileImageIds[swapTypeSecond & 0x1F]], secondX, secondY, 20);
            if ((swapTypeSecond & 0x40) != 0) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[54], secondX, secondY, 20);
            } else if ((swapTypeSecond & 0x80) != 0) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[53], secondX, secondY, 20);
            }
        }
        int markerX;
        int markerY;
        if (cursorX == swapX && cursorY == swapY) {
            markerX = secondX + halfCell;
            markerY = secondY + halfCell;
        } else {
            markerX = firstX + halfCell;
            markerY = firstY + halfCell;
        }
        scaledGraphics.setClip(markerX, markerY, MainCanvas.sprites[4].halfWidth, MainCanvas.sprites[4].halfHeight);
        scaledGraphics.drawBitmap(MainCanvas.sprites[4], markerX - slideOffset * MainCanvas.sprites[4].halfWidth, markerY, 20);
    }

    /**
     * Draws the time bar scaled to timeLeft / timeLimit: in the wide layout five segment sprites
     * and a cap slid left by the empty length under a clip, with an icon at the left end;
     * otherwise a vertical bar along the right edge, filled from the bottom.
     */
    private void paintTimer(ScaledGraphics scaledGraphics) {
        boolean flash = false;
        // Under 120 ticks in board states the bar toggles on bit 1 of timeLeft, every 2 ticks;
        // under 360 on bit 3, every 8 ticks. Example: timeLeft 102 gives 51, odd, so it flashes;
        // 100 gives 50 and does not.
        if (timeLeft < 120 && currentState >= 0) {
            if ((timeLeft >> 1 & 0x1) != 0) {
                flash = true;
            }
        } else if (timeLeft < 360 && (timeLeft >> 3 & 0x1) != 0) {
            flash = true;
        }
        if (wideLayout) {
            final int barY = boardTop + 6;
            final int barWidth = MainCanvas.sprites[55].halfWidth * 4 + MainCanvas.sprites[35].halfWidth;
            // Example: a 100-pixel bar with 900 of 3600 ticks left has 25 pixels filled and 75
            // empty.
            final int filled = barWidth * timeLeft / timeLimit;
            final int empty = barWidth - filled;
            int iconX;
            if ((iconX = (MainCanvas.screenWidth - (barWidth + MainCanvas.sprites[36].halfHeight) >> 1)) < 0) {
                iconX = 0;
            }
            int segment = 55;
            int cap = 35;
            int icon = 36;
            if (flash && currentState != -3) {
                segment = 59;
                cap = 60;
                icon = 77;
            }
            // The bar starts where the icon's width ends, less one segment width.
            final int barX = iconX + MainCanvas.sprites[icon].halfWidth - MainCanvas.sprites[segment].halfWidth;
            scaledGraphics.setClip(barX, barY + 11, MainCanvas.sprites[55].halfWidth * 5 + MainCanvas.sprites[35].halfWidth, MainCanvas.sprites[icon].halfHeight);
            setClipBox(scaledGraphics, iconX + MainCanvas.sprites[icon].halfWidth, barY + 11, barWidth, MainCanvas.sprites[icon].halfHeight);
            for (int i = 0; i < 5; ++i) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[segment], barX + i * MainCanvas.sprites[segment].halfWidth - empty, barY + 11, 20);
            }
            scaledGraphics.drawBitmap(MainCanvas.sprites[cap], barX + 5 * MainCanvas.sprites[segment].halfWidth - empty, barY + 11, 20);
            scaledGraphics.setClip(iconX, barY, MainCanvas.sprites[icon].halfWidth, MainCanvas.sprites[icon].halfHeight);
            scaledGraphics.drawBitmap(MainCanvas.sprites[icon], iconX, barY, 20);
            // While the bonus counts, sparks burst at the moving end of the bar.
            if (currentState == -3 && bonusCounter < bonusTarget) {
                spawnParticles(iconX + (MainCanvas.sprites[icon].halfWidth >> 1) + filled, barY + 11 - 2, 32);
            }
            paintParticles(scaledGraphics);
            return;
        }
        // Narrow layout: the bar is drawn as coloured one-pixel columns; sprite 35 marks the fill
        // level and sprite 36 sits at the bottom.
        final int barX = MainCanvas.screenWidth - 2 - (MainCanvas.sprites[36].halfWidth >> 1);
        final int barHeight = MainCanvas.screenHeight - 15 - MainCanvas.sprites[36].halfHeight;
        final int filled = barHeight * timeLeft / timeLimit;
        final int empty = barHeight - filled;
        scaledGraphics.setClip(MainCanvas.screenWidth - MainCanvas.sprites[36].halfWidth, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        setClipBox(scaledGraphics, MainCanvas.screenWidth - MainCanvas.sprites[36].halfWidth, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (flash) {
            scaledGraphics.setColor(16711680);
        } else {
            scaledGraphics.setColor(7433324);
        }
        scaledGraphics.fillRect(barX + 1, MainCanvas.sprites[35].halfHeight, 2, barHeight);
        if (flash) {
            scaledGraphics.setColor(16711680);
        } else {
            scaledGraphics.setColor(8420476);
        }
        scaledGraphics.fillRect(barX + 1, MainCanvas.sprites[35].halfHeight + 2, 1, barHeight);
        scaledGraphics.setColor(15845187);
        scaledGraphics.fillRect(barX + 1, MainCanvas.sprites[35].halfHeight + empty, 1, filled);
        scaledGraphics.setColor(11556879);
        scaledGraphics.fillRect(barX + 1 + 1, MainCanvas.sprites[35].halfHeight + empty, 1, filled);
        scaledGraphics.setColor(0);
        scaledGraphics.fillRect(barX + 1 + 2, MainCanvas.sprites[35].halfHeight + empty, 1, filled);
        scaledGraphics.drawBitmap(MainCanvas.sprites[35], MainCanvas.screenWidth - (MainCanvas.sprites[35].halfWidth >> 1), MainCanvas.sprites[35].halfHeight + empty, 3);
        scaledGraphics.drawBitmap(MainCanvas.sprites[36], MainCanvas.screenWidth - (MainCanvas.sprites[35].halfWidth >> 1), MainCanvas.screenHeight - 15 + 2, 33);
    }

    /**
     * Hint animation driven by messageTimer once it is at or below 0: each frame shifts sprite 7
     * one more cell width left under a one-cell clip, stepping through its frames, and the second
     * cell lags three frames. With bonusPending it plays over the bonus count instead.
     */
    private void paintSparkle(ScaledGraphics scaledGraphics) {
        // At -10 the cycle restarts with a 120-frame wait and a full repaint that removes the last
        // frame.
        if (messageTimer <= -10) {
            messageTimer = 120;
            MainCanvas.needsRepaint = true;
            return;
        }
        // Example: messageTimer -2 shows frame 2 on the first cell, while the second cell's sprite
        // is still one cell to the right, outside its clip.
        final int firstOffset = -messageTimer * cellSize;
        final int secondOffset = (-messageTimer - 3) * cellSize;
        if (bonusPending) {
            final int width = MainCanvas.mainFont.measureWidth(bonusBuffer);
            int x = MainCanvas.screenWidth - 4 - width;
            if (!KeyCanvas.softKeysSwapped) {
                x = 4;
            }
            int y;
            if ((y = MainCanvas.screenHeight - 30) < boardTop + 2) {
                y = boardTop + 2;
            }
            scaledGraphics.setClip(x, y, cellSize, cellSize);
            setClipBox(scaledGraphics, x, y, cellSize, cellSize);
            paintHud(scaledGraphics);
            scaledGraphics.setClip(x, y, cellSize, cellSize);
            scaledGraphics.drawBitmap(MainCanvas.sprites[7], x - firstOffset, y, 20);
            return;
        }
        final int firstX = boardOriginX + hintX1 * cellSize;
        final int firstY = boardOriginY + hintY1 * cellSize;
        scaledGraphics.setClip(firstX, firstY, cellSize, cellSize);
        scaledGraphics.drawBitmap(MainCanvas.sprites[7], firstX - firstOffset, firstY, 20);
        dirtyCells[hintX1][hintY1] = true;
        final int secondX = boardOriginX + hintX2 * cellSize;
        final int secondY = boardOriginY + hintY2 * cellSize;
        scaledGraphics.setClip(secondX, secondY, cellSize, cellSize);
        scaledGraphics.drawBitmap(MainCanvas.sprites[7], secondX - secondOffset, secondY, 20);
        dirtyCells[hintX2][hintY2] = true;
    }

    /**
     * Repaints around the previous cursor spot that the marker overlapped: that column and the
     * next for rows prevCursorY and below, or the background past the board's right or bottom
     * edge.
     */
    private void paintPanelEdges(ScaledGraphics scaledGraphics) {
        if (prevCursorY == boardHeight - 1) {
            final int x = boardOriginX + prevCursorX * cellSize;
            final int y = boardOriginY + (prevCursorY + 1) * cellSize;
            scaledGraphics.setClip(x, y, cellSize * 2, halfCell);
            setClipBox(scaledGraphics, x, y, cellSize * 2, halfCell);
        }
        if (prevCursorX == boardWidth - 1) {
            final int x = boardOriginX + (prevCursorX + 1) * cellSize;
            final int y = boardOriginY + prevCursorY * cellSize;
            scaledGraphics.setClip(x, y, cellSize, cellSize * 2);
            setClipBox(scaledGraphics, x, y, cellSize, cellSize * 2);
        } else {
            paintColumn(scaledGraphics, prevCursorX + 1, prevCursorY, nextIndex(prevCursorY, boardHeight));
        }
        paintColumn(scaledGraphics, prevCursorX, prevCursorY, nextIndex(prevCursorY, boardHeight));
        // In the narrow layout the time bar sits at the right edge, so repainting past the last
        // column redraws it.
        if (!wideLayout && prevCursorX == boardWidth - 1) {
            paintTimer(scaledGraphics);
        }
    }

    /**
     * On a full repaint draws every column; otherwise each column is repainted from its first to
     * its last dirty row, clean rows between included. Example: dirty rows 2 and 5 repaint rows 2
     * to 5.
     */
    private void paintAllCells(ScaledGraphics scaledGraphics) {
        if (MainCanvas.needsRepaint) {
            for (int col = 0; col < boardWidth; ++col) {
                paintColumn(scaledGraphics, col, 0, boardHeight - 1);
            }
            return;
        }
        for (int col = 0; col < boardWidth; ++col) {
            boolean found = false;
            int first = 0;
            for (int row = 0; row < boardHeight; ++row) {
                if (dirtyCells[col][row]) {
                    found = true;
                    first = row;
                    break;
                }
            }
            if (found) {
                int last = first;
                for (int row = first + 1; row < boardHeight; ++row) {
                    if (dirtyCells[col][row]) {
                        last = row;
                    }
                }
                paintColumn(scaledGraphics, col, first, last);
            }
        }
    }

    /**
     * Paints rows first..last of one column: board tiles, cell marks, the gem or the background of
     * a hole, clear animation frames and layer overlays.
     */
    private void paintColumn(ScaledGraphics scaledGraphics, final int col, final int first, final int last) {
        final int x = boardOriginX + col * cellSize;
        final int top = boardOriginY + first * cellSize;
        final int dropOffset = cellSize * dropTicks;
        final int clipX = x;
        final int clipY = top;
        final int clipWidth = cellSize;
        final int clipHeight = (last - first + 1) * cellSize;
        // Everything below stays clipped to this column's rows first..last.
        scaledGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // the board tile covers 2x2 cells
        int tileX = x;
        // Odd columns are the right half of a 2x2 tile, so the tile starts one cell to the left;
        // tiles start on the even row at or above first.
        if ((col & 1) != 0) {
            tileX -= cellSize;
        }
        final int tileRow = evenFloor(first);
        int tileY = boardOriginY + tileRow * cellSize;
        for (int row = tileRow; row <= last; row += 2) {
            scaledGraphics.drawBitmap(MainCanvas.sprites[32], tileX, tileY, 20);
            tileY += cellSize << 1;
        }
        // Drawing a sprite (animStep + 1) cells to the left under a one-cell clip shows the frame
        // at index animStep + 1 of a horizontal strip.
        final int slideX = x - (animStep + 1) * cellSize;
        int cellY = top;
        for (int row = first; row <= last; row++) {
            // Flags are cleared before drawing; the animated branches below set them again so the
            // cell repaints next frame.
            dirtyCells[col][row] = false;
            if ((cells[col][row] & 0x80) != 0) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[6], x, cellY, 20);
            } else if ((cells[col][row] & 0x20) != 0) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[31], x, cellY, 20);
            }
            // Holes show the background: the clip narrows to the cell for setClipBox() and then
            // returns to the column strip.
            if (cells[col][row] == 0) {
                scaledGraphics.setClip(x, cellY, cellSize, cellSize);
                setClipBox(scaledGraphics, x, cellY, cellSize, cellSize);
                scaledGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            } else if (gems[col][row] == 0 && !MainCanvas.suspended && !paused) {
                // In state 5 an emptied cell shows, as animation frames, the gem it held before
                // the clear, read from gemsBuffer; cells with 0x10 show sprite 3 frames instead.
                if (currentState == 5 && gemsBuffer[col][row] != 0) {
                    if ((cells[col][row] & 0x10) != 0) {
                        scaledGraphics.drawBitmap(MainCanvas.sprites[3], slideX + cellSize, cellY, 20);
                        dirtyCells[col][row] = true;
                    } else {
                        scaledGraphics.drawBitmap(MainCanvas.sprites[tileImageIds[gemsBuffer[col][row] & 0x1F]], slideX, cellY + dropOffset, 20);
                        dirtyCells[col][row] = true;
                        if ((gemsBuffer[col][row] & 0x40) != 0) {
                            scaledGraphics.drawBitmap(MainCanvas.sprites[54], slideX, cellY + dropOffset, 20);
                        } else if ((gemsBuffer[col][row] & 0x80) != 0) {
                            scaledGraphics.drawBitmap(MainCanvas.sprites[53], slideX, cellY + dropOffset, 20);
                        }
                    }
                }
            } else if (!MainCanvas.suspended && !paused) {
                scaledGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                scaledGraphics.drawBitmap(MainCanvas.sprites[tileImageIds[gems[col][row] & 0x1F]], x, cellY, 20);
                if ((gems[col][row] & 0x40) != 0) {
                    scaledGraphics.drawBitmap(MainCanvas.sprites[54], x, cellY, 20);
                } else if ((gems[col][row] & 0x80) != 0) {
                    scaledGraphics.drawBitmap(MainCanvas.sprites[53], x, cellY, 20);
                }
                scaledGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // Layered cells draw their overlay, sprite 42 when 0x8 is set and sprite 5 otherwise.
            // While a layer is removed (0x40) the overlay animates: steps 0 and 1 use slideX, step
            // 2 the frame one cell left, step 3 the first frame.
            if ((cells[col][row] & 0x40) != 0 && (cells[col][row] & 0x7) > 1) {
                int overlayX;
                if (animStep == 2) {
                    overlayX = x - cellSize;
                } else if (animStep == 3) {
                    overlayX = x;
                } else {
                    overlayX = slideX;
                }
                scaledGraphics.drawBitmap(MainCanvas.sprites[(cells[col][row] & 0x8) != 0 ? 42 : 5], overlayX, cellY, 20);
                dirtyCells[col][row] = true;
            } else if ((cells[col][row] & 0x40) != 0) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[(cells[col][row] & 0x8) != 0 ? 42 : 5], slideX, cellY, 20);
                dirtyCells[col][row] = true;
            } else if ((cells[col][row] & 0x7) > 1) {
                scaledGraphics.drawBitmap(MainCanvas.sprites[(cells[col][row] & 0x8) != 0 ? 42 : 5], x, cellY, 20);
            }
            cellY += cellSize;
        }
    }

    /**
     * Sets up one level: chooses background, header and panel sprites, reads the level bytes,
     * places the cursor, fills gems until a move exists, then enters state 0 with a full clock and
     * saves. In demo mode past the first level, or once stageComplete is set, it returns to the
     * scene instead.
     */
    private static void loadLevel(int level) {
        slideOffset = 0;
        if (level >= 1 && IxteTec2.demoMode) {
            MainCanvas.leaveGame();
            Constants.scene.reset();
            MainCanvas.setScene(Constants.scene, false);
            return;
        }
        if (stageComplete) {
            Constants.scene.reset();
            MainCanvas.setScene(Constants.scene, false);
            return;
        }
        MainCanvas.needsRepaint = true;
        // Only the current block's sprites stay loaded; the others are released.
        backgroundId = backgroundIds[stageIndex * 5 + levelIndex / 5];
        for (int i = 0; i < backgroundIds.length; ++i) {
            if (backgroundIds[i] != backgroundId && backgroundIds[i] >= 0) {
                MainCanvas.sprites[backgroundIds[i]] = null;
            }
        }
        if (backgroundId >= 0) {
            MainCanvas.loadSprite(backgroundId);
        }
        headerImageId = headerIds[levelIndex / 5];
        for (int i = 0; i < headerIds.length; ++i) {
            if (headerIds[i] != headerImageId) {
                MainCanvas.sprites[headerIds[i]] = null;
            }
        }
        MainCanvas.loadSprite(headerImageId);
        panelImageId = panelIds[levelIndex / 5];
        for (int i = 0; i < panelIds.length; ++i) {
            if (panelIds[i] != panelImageId) {
                MainCanvas.sprites[panelIds[i]] = null;
            }
        }
        MainCanvas.loadSprite(panelImageId);
        filledCount = 0;
        // Expert levels follow the 25 normal ones. Example: level 3 reads /L4.dat, or /L29.dat in
        // expert mode.
        final int fileIndex = level + (expertMode ? 25 : 0);
        String name = new StringBuffer().append("/L").append(fileIndex + 1).append(".dat").toString();
        InputStream resourceAsStream;
        // without a separate level file, the level is read from the packed /levels.bin
        if ((resourceAsStream = MainCanvas.midlet.getClass().getResourceAsStream(name)) == null) {
            try {
                byte[] skipBuffer = new byte[1024];
                resourceAsStream = MainCanvas.midlet.getClass().getResourceAsStream("/levels.bin");
                // Packed layout as read here: a 4-byte header, then a 4-byte offset per level.
                // After reading entry fileIndex, the stream skips that offset, counted from just
                // after the entry, and 4 more bytes. Example: fileIndex 3 skips 16 bytes and reads
                // the offset from bytes 16 to 19.
                for (int remaining = 4 + (fileIndex << 2); remaining > 0;
                        remaining -= resourceAsStream.read(skipBuffer, 0, remaining < skipBuffer.length ? remaining : skipBuffer.length)) {
                }
                // Big-endian 32-bit value assembled from four bytes.
                final int offset = (resourceAsStream.read() & 0xff) << 24 | (resourceAsStream.read() & 0xff) << 16
                        | (resourceAsStream.read() & 0xff) << 8 | resourceAsStream.read() & 0xff;
                for (int remaining = offset; remaining > 0;
                        remaining -= resourceAsStream.read(skipBuffer, 0, remaining < skipBuffer.length ? remaining : skipBuffer.length)) {
                }
                // Four more bytes are skipped before the level header.
                resourceAsStream.read();
                resourceAsStream.read();
                resourceAsStream.read();
                resourceAsStream.read();
            } catch (IOException ex) {
            }
        }
        try {
            boardWidth = 8;
            boardHeight = 8;
            // Example: cellSize 24 gives 192; on a 320-pixel screen with a 100-pixel-high sprite
            // 57 it is pushed down to 220.
            boardTop = boardHeight * cellSize;
            if (boardTop < MainCanvas.screenHeight - MainCanvas.sprites[57].halfHeight) {
                boardTop = MainCanvas.screenHeight - MainCanvas.sprites[57].halfHeight;
            }
            // The gradient spans from the top of the screen to boardTop.
            initScale(0, boardTop);
            // Level header: gem kind count, time units and special chance, one byte each, followed
            // by 64 cell bytes row by row.
            gemKinds = resourceAsStream.read();
            // Example: a time byte of 5 gives 3600 ticks, or 5040 from stage 1 on.
            timeLimit = resourceAsStream.read() * 720;
            if (stageIndex > 0) {
                timeLimit += 1440;
            }
            specialChance = resourceAsStream.read();
            // Example: wide layout, 240-pixel screen, cellSize 24: halfBoard 96 and origin x 24.
            // The narrow layout centres in the screen width less 8 pixels.
            final int halfBoard = boardWidth * cellSize >> 1;
            if (wideLayout) {
                boardOriginX = (MainCanvas.screenWidth >> 1) - halfBoard;
                boardOriginY = 0;
                if (boardOriginX < 0) {
                    boardOriginX = 0;
                }
                if (boardOriginY < 0) {
                    boardOriginY = 0;
                }
            } else {
                boardOriginX = (MainCanvas.screenWidth - 8 >> 1) - halfBoard;
                boardOriginY = 0;
            }
            for (int row = 0; row < boardHeight; ++row) {
                for (int col = 0; col < boardWidth; ++col) {
                    final byte value;
                    // Each cell byte's low nibble goes to cells and its high nibble to gems;
                    // layered cells and preset gem bits trigger tips 3, 4 or 5 the first time.
                    if (((value = (byte) resourceAsStream.read()) & 0x7) > 1) {
                        if ((value & 0x8) != 0) {
                            showTip(5);
                        } else {
                            showTip(3);
                        }
                    }
                    if ((value & 0xF0) > 0) {
                        if ((value & 0x80) != 0) {
                            showTip(5);
                        } else {
                            showTip(4);
                        }
                    }
                    // Only the high nibble stays in gems, so level data can preset 0x40 and 0x80,
                    // which fillBoard() keeps.
                    gems[col][row] = (byte) (value & 0xF0);
                    cells[col][row] = (byte) (value & ~0xF0);
                    if (value != 0) {
                        ++filledCount;
                    }
                }
            }
            // levelIndex changes only when reading ends without an IOException.
            levelIndex = level;
        } catch (IOException ex) {
        } finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            } catch (Exception ex) {
            }
        }
        // The cursor starts at the centre and steps right to the first non-hole cell; calling
        // setCursor() twice makes the previous spot equal the current one.
        final int startY = boardHeight / 2;
        int startX = boardWidth / 2;
        while (cells[startX][startY] == 0) {
            ++startX;
        }
        setCursor(startX, startY);
        setCursor(startX, startY);
        int retries = 0;
        specialCount = 0;
        computeColumnBounds();
        fillBoard();
        boolean playable;
        // Up to three refills when the first fill has no move; hasMoves() also records the hint
        // cells.
        for (playable = hasMoves(); !playable && retries < 3; playable = hasMoves()) {
            ++retries;
            fillBoard();
        }
        // After four fills without a move, loading fails with a RuntimeException.
        if (!playable) {
            throw new RuntimeException("Couldn't generate a non-losing level.");
        }
        if (levelIndex == 0 && stageIndex >= 1) {
            showTip(7);
        }
        setState(0);
        clearCellPoints();
        popFrames = 0;
        bannerFrames = 0;
        hasMoved = false;
        MainCanvas.needsRepaint = true;
        // The clock starts full and, with hasMoved false, does not run until the first swap.
        timeLeft = timeLimit;
        MainCanvas.saveGame();
    }

    /**
     * Recomputed from cells on each level load; an all-hole column keeps -1 for both bounds.
     */
    private static void computeColumnBounds() {
        int i = 0;
        while (i < boardWidth) {
            firstFilled[i] = -1;
            lastFilled[i] = -1;
            for (int j = 0; j < boardHeight; ++j) {
                if (cells[i][j] != 0) {
                    firstFilled[i] = j;
                    break;
                }
            }
            for (int k = boardHeight - 1; k >= 0; --k) {
                if (cells[i][k] != 0) {
                    lastFilled[i] = k;
                    break;
                }
            }
            ++i;
        }
    }

    /**
     * Moves the logical cursor and keeps the old spot for paintPanelEdges(); painting happens
     * later.
     */
    private static void setCursor(final int x, final int y) {
        needsRedraw = true;
        prevCursorY = cursorY;
        prevCursorX = cursorX;
        cursorY = y;
        cursorX = x;
    }

    /**
     * Gem writes during play go through here so the cell repaints.
     */
    private static void setCell(final int x, final int y, final int gem) {
        dirtyCells[x][y] = true;
        gems[x][y] = (byte)gem;
    }

    /**
     * The level is done when every non-hole cell carries 0x80, which markCell() sets; forceClear
     * skips the check once.
     */
    private static boolean isBoardClear() {
        if (forceClear) {
            forceClear = false;
            return true;
        }
        for (int i = 0; i < boardHeight; ++i) {
            for (int j = 0; j < boardWidth; ++j) {
                if ((cells[j][i] & 0x80) == 0x0 && cells[j][i] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One fall step. Scanning rows from the bottom up and columns right to left, each empty plain
     * cell takes what is one row above when that cell is plain, so each gem drops at most one row
     * per call; then each column's empty plain top cell gets a new gem. Returns true only when an
     * empty cell above an empty one was seen and something moved.
     */
    private boolean resolveMatches() {
        boolean gapFound = false;
        boolean moved = false;
        for (int row = boardHeight - 1; row >= 1; --row) {
            for (int col = boardWidth - 1; col >= 0; --col) {
                // Only plain cells (one layer) take part; layered cells and holes stop the fall
                // above them.
                if (gems[col][row] == 0 && (cells[col][row] & 0x7) == 0x1) {
                    if ((cells[col][row - 1] & 0x7) == 0x1) {
                        byte gem;
                        if ((gem = gems[col][row - 1]) == 0) {
                            gapFound = true;
                        }
                        else {
                            moved = true;
                            // The falling gem keeps 0x20 while the cell below is still empty or
                            // falling, and loses it once it has landed.
                            if (row != boardHeight - 1 && cells[col][row + 1] != 0 && (gems[col][row + 1] == 0 || (gems[col][row + 1] & 0x20) != 0x0)) {
                                gem |= 32;
                            }
                            else {
                                gem &= -33;
                            }
                        }
                        // A gem falling into the cursor's cell cancels dragging.
                        if (col == cursorX && row == cursorY && dragging) {
                            dragging = false;
                        }
                        setCell(col, row, gem);
                        setCell(col, row - 1, 0);
                    }
                }
                else if ((cells[col][row] & 0x7) != 0x0) {
                    // Every other non-hole cell drops the 0x20 flag from its gem.
                    gems[col][row] &= ~0x20;
                }
            }
        }
        // Refill: a column whose top cell is plain and empty gets one new gem per step.
        for (int col = boardWidth - 1; col >= 0; --col) {
            if (firstFilled[col] != -1 && (cells[col][firstFilled[col]] & 0x7) == 0x1 && gems[col][firstFilled[col]] == 0) {
                setCell(col, firstFilled[col], randomGem());
                moved = true;
            }
        }
        // Without a gap the fall is over, and update() moves on to state 3.
        if (gapFound && moved) {
            return true;
        }
        return false;
    }

    /**
     * Returns a gem type: type 10 with chance (specialChance & 15) in 128 once specialCount passes
     * 25, else type 12 with chance 6 in 128 from the second level or stage on, else a plain type.
     * The first time each special appears its tip shows.
     */
    private static byte randomGem() {
        if ((specialChance & 0xF) != 0x0 && specialCount > 25 && MainCanvas.random.nextInt() >>> 25 < (specialChance & 0xF)) {
            showTip(6);
            return 10;
        }
        int roll;
        // Each check uses its own roll, whose top 7 bits give a value from 0 to 127.
        if ((roll = MainCanvas.random.nextInt()) >>> 25 < 6 && (levelIndex >= 1 || stageIndex > 0)) {
            showTip(1);
            return 12;
        }
        // Example: gemKinds 5 yields types 1 to 5 from the upper bits of the same roll.
        return (byte) ((roll >>> 16) % gemKinds + 1);
    }

    /**
     * Handles a drag: if both cells are plain and neither gem is locked, the gems are exchanged. A
     * resulting run, or a move into an empty cell, keeps the swap (state 6); otherwise it is
     * undone at once and states 7 and 8 animate there and back. An invalid pair only runs a fall
     * pass. Every attempt starts the level clock.
     */
    private void trySwap(final int x1, final int y1, final int x2, final int y2) {
        boolean intoGap = false;
        hasMoved = true;
        // A swap into an empty non-hole cell counts even without a run; pendingClear makes state 3
        // run a clear pass.
        if (gems[x2][y2] == 0 && cells[x2][y2] != 0) {
            intoGap = true;
            pendingClear = true;
        }
        // Both cells must be plain and neither gem may carry 0x40 or 0x80.
        if ((cells[x1][y1] & 0x7) == 0x1 && (gems[x1][y1] & 0x40) == 0x0 && (gems[x1][y1] & 0x80) == 0x0 && (cells[x2][y2] & 0x7) == 0x1 && (gems[x2][y2] & 0x40) == 0x0 && (gems[x2][y2] & 0x80) == 0x0) {
            final byte first = gems[x1][y1];
            setCell(x1, y1, gems[x2][y2]);
            setCell(x2, y2, first);
            // swapX, swapY is the pair's top-left cell, so paintSwap() always draws towards +x or
            // +y.
            swapX = ((x1 < x2) ? x1 : x2);
            swapY = ((y1 < y2) ? y1 : y2);
            // Captured after the exchange, so these are the gems as they end up.
            swapTypeFirst = gems[swapX][swapY];
            if (y1 == y2) {
                swapTypeSecond = gems[swapX + 1][swapY];
                horizontalSwap = true;
            }
            else {
                swapTypeSecond = gems[swapX][swapY + 1];
                horizontalSwap = false;
            }
            dragging = false;
            // isPartOfRun() also flags run members with 0x20 as a side effect.
            if (isPartOfRun(x1, y1) || isPartOfRun(x2, y2) || intoGap) {
                setState(6);
            }
            else {
                // no match: swap back and play the return animation
                final byte restored = gems[x1][y1];
                setCell(x1, y1, gems[x2][y2]);
                setCell(x2, y2, restored);
                setState(7);
            }
        }
        else {
            dirtyCells[x1][y1] = true;
            setState(2);
        }
    }

    /**
     * Moves the cursor to the other cell of the swapped pair, so it follows the gem it was on.
     */
    private static void swapCells() {
        if (horizontalSwap) {
            if (cursorX == swapX) {
                setCursor(cursorX + 1, cursorY);
            }
            else {
                setCursor(cursorX - 1, cursorY);
            }
        }
        else if (cursorY == swapY) {
            setCursor(cursorX, cursorY + 1);
        }
        else {
            setCursor(cursorX, cursorY - 1);
        }
    }

    /**
     * Marks a cell as done (0x80 with 0x20) only the first time, counting it in specialCount;
     * particles burst either way.
     */
    private void markCell(final int x, final int y) {
        if ((cells[x][y] & 0x80) == 0x0) {
            ++specialCount;
            cells[x][y] |= 0xa0;
        }
        spawnParticles(x * cellSize, y * cellSize, 32);
    }

    /**
     * Clears one round of runs. Runs are found on the unchanged gems grid, so crossing runs all
     * count; the next board is written to gemsBuffer and the two grids are then exchanged. Along
     * the way it marks cells, sets per-cell points and adds the round's score. Returns false when
     * nothing cleared.
     */
    private boolean collapseColumns() {
        boolean emptyLeft = false;
        int cleared = 0;
        int scoringGems = 0;
        int points = 0;
        for (int row = 0; row < boardHeight; ++row) {
            for (int col = 0; col < boardWidth; ++col) {
                boolean penalty = false;
                final int type = gems[col][row] & 31;
                // A type-10 or type-12 gem resting on its column's bottom cell is removed without
                // points.
                if (row == lastFilled[col] && (type == 10 || type == 12)) {
                    gemsBuffer[col][row] = 0;
                    dirtyCells[col][row] = true;
                    ++cleared;
                }
                else if (type != 0 && isPartOfRun(col, row)) {
                    // Plain cell in a run: a gem with 0x40 loses it and stays, a gem with 0x80
                    // drops to 0x40 and stays; any other gem is removed.
                    if ((cells[col][row] & 0x7) == 0x1) {
                        boolean unlocked = false;
                        if ((gems[col][row] & 0x40) != 0x0) {
                            gemsBuffer[col][row] = (byte) (gems[col][row] & ~0x40);
                            unlocked = true;
                        }
                        else if ((gems[col][row] & 0x80) != 0x0) {
                            gemsBuffer[col][row] = (byte) (gems[col][row] & ~0x80);
                            gemsBuffer[col][row] = (byte) (gemsBuffer[col][row] | 0x40);
                            unlocked = true;
                        }
                        else {
                            gemsBuffer[col][row] = 0;
                        }
                        cellPoints[col][row] = 0;
                        if (unlocked) {
                            spawnParticles(col * cellSize, row * cellSize, 32);
                            dirtyCells[col][row] = true;
                            ++cleared;
                        }
                        else if (type == 12) {
                            specialDropped = true;
                            markCell(col, row);
                        }
                        else if (type == 10 && comboCount == 0) {
                            cellPoints[col][row] = -75;
                            points -= 75;
                            penalty = true;
                            spawnParticles(col * cellSize, row * cellSize, 32);
                            if ((cells[col][row] & 0x80) != 0x0 && stageIndex >= 1) {
                                --specialCount;
                            }
                            else {
                                cells[col][row] &= ~0x20;
                            }
                            cells[col][row] &= ~0x80;
                            cells[col][row] |= 0x10;
                        }
                        else if ((cells[col][row] & 0x80) == 0x0) {
                            if (stageIndex >= 1 && (cells[col][row] & 0x20) == 0x0) {
                                spawnParticles(col * cellSize, row * cellSize, 32);
                                cells[col][row] |= 0x20;
                                points += 25;
                                cellPoints[col][row] += 25;
                            }
                            else {
                                markCell(col, row);
                                points += 50;
                                cellPoints[col][row] += 50;
                            }
                        }
                        else {
                            spawnParticles(col * cellSize, row * cellSize, 32);
                        }
                        ++cleared;
                        if (!penalty) {
                            ++scoringGems;
                        }
                        dirtyCells[col][row] = true;
                    }
                    else {
                        gemsBuffer[col][row] = gems[col][row];
                        --cells[col][row];
                        cells[col][row] |= 0x40;
                        cells[col][row] &= ~0x8;
                        dirtyCells[col][row] = true;
                        ++cleared;
                    }
                }
                else {
                    // Cells outside runs carry their gem over unchanged.
                    gemsBuffer[col][row] = gems[col][row];
                    if (type == 0 && cells[col][row] != 0 && !pendingClear) {
                        emptyLeft = true;
                    }
                }
            }
        }
        // After the exchange gems holds the board after the clear and gemsBuffer the board before
        // it, for the state-5 animation.
        final byte[][] previous = gemsBuffer;
        gemsBuffer = gems;
        gems = previous;
        // Nothing cleared: the combo resets, and tip 2 shows when some non-hole cell is empty.
        if (cleared == 0) {
            comboCount = 0;
            if (emptyLeft) {
                showTip(2);
            }
            return false;
        }
        // Example: a first clear of 3 gems makes the combo 1; clearing 5 gems next makes it 1 + 3
        // = 4; the cap is 10.
        comboCount += cleared - 3 + 1;
        if (comboCount > 10) {
            comboCount = 10;
        }
        // popFrames 5 starts the rising points; only non-negative entries get the combo added, so
        // penalty cells keep -75.
        popFrames = 5;
        for (int col = 0; col < boardWidth; ++col) {
            for (int row = 0; row < boardHeight; ++row) {
                if (cellPoints[col][row] >= 0) {
                    cellPoints[col][row] += comboCount;
                }
            }
        }
        // Example: three ordinary gems on unmarked stage-0 cells with combo 1 give 150 + 3 * 1 =
        // 153 points, each showing 51.
        addScore(points + scoringGems * comboCount);
        return true;
    }

    /**
     * Adds points (negative for penalties), grants one life and starts the banner when the score
     * reaches nextRankScore, and clamps the score at 0. One call grants at most one life. Example:
     * with nextRankScore 50000, reaching 50120 gives a life and moves the threshold to 100000.
     */
    public static void addScore(final int points) {
        score += points;
        if (score >= nextRankScore) {
            ++lives;
            bannerFrames = 18;
            MainCanvas.needsRepaint = true;
            nextRankScore += 50000;
        }
        if (score < 0) {
            score = 0;
        }
    }

    /**
     * Resets every pop-up entry to -1, meaning none.
     */
    private static void clearCellPoints() {
        for (int i = 0; i < boardHeight; ++i) {
            for (int j = 0; j < boardWidth; ++j) {
                cellPoints[j][i] = -1;
            }
        }
    }

    /**
     * True when the gem is in a straight line of three or more of its type, counted both ways
     * along its row and then its column; such a gem gets 0x20. Only the low five bits compare, so
     * lock bits do not matter. Example: type 2 at columns 3 to 5 gives any of them a row count of
     * 3.
     */
    private static boolean isPartOfRun(final int col, final int row) {
        final int type;
        if ((type = (gems[col][row] & 0x1F)) == 0) {
            return false;
        }
        int horizontal = 0;
        // Counts leftward including the cell itself, then rightward from the next cell.
        for (int i = col; i >= 0 && (gems[i][row] & 0x1F) == type; --i) {
            ++horizontal;
        }
        for (int i = col + 1; i < boardWidth && (gems[i][row] & 0x1F) == type; ++i) {
            ++horizontal;
        }
        // The row is checked first; the column is scanned only if the row falls short.
        if (horizontal >= 3) {
            gems[col][row] |= 0x20;
            return true;
        }
        int vertical = 0;
        for (int j = row; j >= 0 && (gems[col][j] & 0x1F) == type; --j) {
            ++vertical;
        }
        for (int j = row + 1; j < boardHeight && (gems[col][j] & 0x1F) == type; ++j) {
            ++vertical;
        }
        if (vertical >= 3) {
            gems[col][row] |= 0x20;
            return true;
        }
        return false;
    }

    /**
     * Next index, held at the last one: (3, 8) gives 4 and (7, 8) gives 7.
     */
    private static final int nextIndex(final int index, final int count) {
        if (index >= count - 1) {
            return count - 1;
        }
        return index + 1;
    }

    /**
     * The text box is the board's pixel size capped at the screen, centred horizontally at the
     * top; setting paused hands update() to the text pager until the pages are done.
     */
    private static void showTip(final int tip) {
        // each tip is shown only once
        final int bit = 1 << tip;
        if ((tipMask & bit) == 0x0) {
            return;
        }
        tipMask &= ~bit;
        Constants.messageText.setLength(0);
        Constants.messageText.append(MainCanvas.mainFont.getString(tipTextIds[tip]));
        final int boardPixelWidth = boardWidth * cellSize;
        final int boardPixelHeight = boardHeight * cellSize;
        final int width = boardPixelWidth > MainCanvas.screenWidth ? MainCanvas.screenWidth : boardPixelWidth;
        final int height = boardPixelHeight > MainCanvas.screenHeight ? MainCanvas.screenHeight : boardPixelHeight;
        MainCanvas.showText(MainCanvas.screenWidth - width >> 1, 0, width, height, Constants.messageText, false, false, true);
        paused = true;
        MainCanvas.needsRepaint = true;
        MainCanvas.resumePending = false;
    }

    /**
     * Gives every non-hole cell a random gem, row by row from the top, rolling again whenever the
     * gem would make three in a row with the two cells to its left or the two above; holes get 0.
     */
    private static void fillBoard() {
        for (int i = 0; i < boardHeight; ++i) {
            for (int j = 0; j < boardWidth; ++j) {
                dirtyCells[j][i] = true;
                if (cells[j][i] != 0) {
                    while (true) {
                        byte gem;
                        byte type;
                        // specials never start on a column's bottom cell
                        for (gem = randomGem(), type = (byte)(gem & 0x1F); i == lastFilled[j] && (type == 12 || type == 10); type = (byte)(gem & 0x1F)) {
                            gem = randomGem();
                        }
                        if (j >= 2) {
                            int run = 0;
                            for (int k = j - 1; k >= 0 && (gems[k][i] & 0x1F) == type; --k) {
                                ++run;
                            }
                            // Exactly two matching neighbours means this gem would complete three,
                            // so the loop rolls again.
                            if (run == 2) {
                                continue;
                            }
                        }
                        if (i >= 2) {
                            int run = 0;
                            for (int l = i - 1; l >= 0 && (gems[j][l] & 0x1F) == type; --l) {
                                ++run;
                            }
                            if (run == 2) {
                                continue;
                            }
                        }
                        gems[j][i] = (byte) (gems[j][i] & 0xC0 | gem); // a refill keeps only the lock flags
                        break;
                    }
                }
                else {
                    gems[j][i] = 0;
                }
            }
        }
    }

    /**
     * Searches for a swap that makes a run, from the bottom row up and left to right, using each
     * moveTable record in both orientations; the first hit stores its two cells as the hint and
     * returns true. Failing that, a same-row pair of plain unlocked cells with one gem also
     * counts, the last one found becoming the hint, and then any remaining bonus counts and sets
     * bonusPending. forceNoMoves makes one call return false.
     */
    private static boolean hasMoves() {
        boolean fallback = false;
        bonusPending = false;
        if (forceNoMoves) {
            forceNoMoves = false;
            return false;
        }
        // each moveTable entry is 10 bytes: pattern size, then the two cells to swap and the two cells to match
        for (int row = boardHeight - 1; row >= 0; --row) {
            for (int col = 0; col < boardWidth; ++col) {
                for (int k = 0; k < 8; ++k) {
                    final int base = k * 10;
                    // The record's first two bytes bound the pattern, which must fit inside the
                    // board from (col, row).
                    if (col + moveTable[base] < boardWidth && row + moveTable[base + 1] < boardHeight) {
                        final int ax = col + moveTable[base + 2];
                        final int ay = row + moveTable[base + 3];
                        final int bx = col + moveTable[base + 4];
                        final int by = row + moveTable[base + 5];
                        final int cx = col + moveTable[base + 6];
                        final int cy = row + moveTable[base + 7];
                        final int dx = col + moveTable[base + 8];
                        final int dy = row + moveTable[base + 9];
                        final int type = gems[ax][ay] & 0x1F;
                        // a and b are the cells to swap: both plain and unlocked and not both
                        // empty; the gem at a must share its type with c and d.
                        if ((cells[ax][ay] & 0x7) == 0x1 && (gems[ax][ay] != 0 || gems[bx][by] != 0) && (cells[bx][by] & 0x7) == 0x1 && (gems[ax][ay] & 0x40) == 0x0 && (gems[ax][ay] & 0x80) == 0x0 && (gems[bx][by] & 0x40) == 0x0 && (gems[bx][by] & 0x80) == 0x0 && type == (gems[cx][cy] & 0x1F) && type == (gems[dx][dy] & 0x1F) && type != 0) {
                            hintX1 = ax;
                            hintY1 = ay;
                            hintX2 = bx;
                            hintY2 = by;
                            return true;
                        }
                        // Fallback: exactly one of a and b holds a gem and both lie in one row;
                        // trySwap() keeps a swap into an empty cell.
                        if ((gems[ax][ay] != 0) ^ (gems[bx][by] != 0) && (cells[ax][ay] & 0x7) == 0x1 && (gems[ax][ay] & 0x40) == 0x0 && (gems[ax][ay] & 0x80) == 0x0 && (cells[bx][by] & 0x7) == 0x1 && (gems[bx][by] & 0x40) == 0x0 && (gems[bx][by] & 0x80) == 0x0 && ay == by) {
                            fallback = true;
                            hintX1 = ax;
                            hintY1 = ay;
                            hintX2 = bx;
                            hintY2 = by;
                        }
                    }
                    // The same record with every x and y offset exchanged, for the other
                    // orientation.
                    if (col + moveTable[base + 1] < boardWidth && row + moveTable[base] < boardHeight) {
                        final int ax = col + moveTable[base + 3];
                        final int ay = row + moveTable[base + 2];
                        final int bx = col + moveTable[base + 5];
                        final int by = row + moveTable[base + 4];
                        final int cx = col + moveTable[base + 7];
                        final int cy = row + moveTable[base + 6];
                        final int dx = col + moveTable[base + 9];
                        final int dy = row + moveTable[base + 8];
                        final int type = gems[ax][ay] & 0x1F;
                        if ((cells[ax][ay] & 0x7) == 0x1 && (cells[bx][by] & 0x7) == 0x1 && (gems[ax][ay] & 0x40) == 0x0 && (gems[ax][ay] & 0x80) == 0x0 && (gems[bx][by] & 0x40) == 0x0 && (gems[bx][by] & 0x80) == 0x0 && (gems[ax][ay] != 0 || gems[bx][by] != 0) && type == (gems[cx][cy] & 0x1F) && type == (gems[dx][dy] & 0x1F) && type != 0) {
                            hintX1 = ax;
                            hintY1 = ay;
                            hintX2 = bx;
                            hintY2 = by;
                            return true;
                        }
                        if ((gems[ax][ay] != 0) ^ (gems[bx][by] != 0) && (cells[ax][ay] & 0x7) == 0x1 && (gems[ax][ay] & 0x40) == 0x0 && (gems[ax][ay] & 0x80) == 0x0 && (cells[bx][by] & 0x7) == 0x1 && (gems[bx][by] & 0x40) == 0x0 && (gems[bx][by] & 0x80) == 0x0 && ay == by) {
                            fallback = true;
                            hintX1 = ax;
                            hintY1 = ay;
                            hintX2 = bx;
                            hintY2 = by;
                        }
                    }
                }
            }
        }
        if (fallback) {
            return true;
        }
        // With no move on the board but a bonus left, play continues, since the bonus can remove a
        // gem.
        if (bonusCount > 0) {
            bonusPending = true;
            return true;
        }
        return false;
    }

    /**
     * True when the cursor cell or its right, lower or lower-right neighbour is dirty; neighbour
     * checks stop at the last column and row.
     */
    private static boolean isCursorActive() {
        if (dirtyCells[cursorX][cursorY]) {
            return true;
        }
        if (cursorX < boardWidth - 1 && dirtyCells[cursorX + 1][cursorY]) {
            return true;
        }
        if (cursorY < boardHeight - 1 && dirtyCells[cursorX][cursorY + 1]) {
            return true;
        }
        if (cursorX < boardWidth - 1 && cursorY < boardHeight - 1 && dirtyCells[cursorX + 1][cursorY + 1]) {
            return true;
        }
        return false;
    }

    /**
     * Costs one life, saves, and opens the lost-life screen; reason 0 (time out, with a sound) and
     * reason 1 (no moves) pick different image and string.
     */
    private static void beginDrop(int reason) {
        --lives;
        MainCanvas.saveGame();
        switch (reason) {
            case 0:
                pauseImage = iconIds[modeIndex];
                pauseString = 127;
                MainCanvas.soundPlayer.playOnce(6);
                break;
            case 1:
                pauseImage = altIconIds[modeIndex];
                pauseString = 128;
                break;
            default:
                break;
        }
        setState(-4);
    }

    /**
     * Tracks best progress for new games in stages 0 and 1: a later stage replaces bestLevel with
     * its level, the same stage keeps the higher level.
     */
    private static void recordLevel(int stage, int level) {
        if (!newGame) {
            return;
        }
        if (stage >= 2) {
            return;
        }
        if (stage > bestStage) {
            bestStage = stage;
            bestLevel = level;
        } else if (stage == bestStage && level > bestLevel) {
            bestLevel = level;
        }
    }

    /**
     * Level finished: records progress, advances the level for new games, adds the time bonus,
     * moves to the next stage after its last level, then saves and opens the bonus screen.
     */
    private void startNextLevel() {
        recordLevel(stageIndex, levelIndex);
        // In a session that is not a new game the level stays, and the bonus screen ends in
        // gameOver().
        if (newGame) {
            ++levelIndex;
        }
        // Example: 1800 of 3600 ticks left gives a bonus of 5000.
        bonusTarget = 10000 * timeLeft / timeLimit;
        if (bonusTarget < 0) {
            bonusTarget = 0;
        }
        bonusCounter = 0;
        addScore(bonusTarget);
        // Past the stage's last level its stage text shows; finishing stage 0 queues the next
        // stage's intro, finishing stage 1 sets stageComplete so the next loadLevel() returns to
        // the scene.
        if (expertMode && levelIndex >= 5 || !expertMode && levelIndex >= 25) {
            bannerTextId = stageTextIds[stageIndex];
            footerTextId = -1;
            if (stageIndex < 1) {
                showStageIntro = true;
                stageComplete = false;
            } else {
                stageComplete = true;
            }
            levelIndex = 0;
            ++stageIndex;
            // Reaching stage 2 wraps the index to 0 and sets expertMode from whether it was
            // exactly 2.
            if (stageIndex >= 2) {
                expertMode = stageIndex == 2;
                stageIndex = 0;
            }
        } else {
            bannerTextId = levelTextIds[stageIndex * 25 + levelIndex];
            footerTextId = levelHintIds[stageIndex * 25 + levelIndex];
        }
        MainCanvas.saveGame();
        setState(-3);
    }

    /**
     * Clears bit 0: 5 gives 4 and 4 stays 4.
     */
    private static int evenFloor(final int n) {
        return n & ~1;
    }

    /**
     * Claims a free burst slot and lays count particles out in rows of 8 from (x, y), each with
     * random velocities from -4 to 4; with all 16 slots busy the burst is dropped.
     */
    private void spawnParticles(final int x, final int y, final int count) {
        int slot = -1;
        // The loop keeps the last free index, so the highest free slot is used.
        for (int i = 0; i < 16; ++i) {
            if (!particleActive[i]) {
                slot = i;
            }
        }
        if (slot < 0) {
            return;
        }
        particleActive[slot] = true;
        final int base = slot * 32;
        for (int j = 0; j < count; ++j) {
            final int index = base + j;
            // Example: particle 11 starts at (x + 3, y + 1).
            particleX[index] = x + (j & 0x7);
            particleY[index] = y + (j >> 3);
            particleVx[index] = MainCanvas.random.nextInt() % 5;
            particleVy[index] = MainCanvas.random.nextInt() % 5;
            // Age starts at 0 to 4, so some particles show fewer frames before dying at 5.
            particleLife[index] = Math.abs(MainCanvas.random.nextInt() % 5);
        }
    }

    /**
     * Moves every particle of each active burst by its velocity and ages it every third tick. A
     * burst stays active while any particle is younger than 5, and keeps the screen repainting
     * meanwhile.
     */
    private void updateParticles() {
        if (++frameStep >= 3) {
            frameStep = 0;
        }
        for (int i = 0; i < 16; ++i) {
            if (particleActive[i]) {
                final int base = i * 32;
                particleActive[i] = false;
                for (int j = 0; j < 32; ++j) {
                    final int index = base + j;
                    particleX[index] += particleVx[index];
                    particleY[index] += particleVy[index];
                    // Gravity: the downward speed grows by one each tick.
                    particleVy[index]++;
                    if (frameStep == 0) {
                        particleLife[index]++;
                    }
                    if (particleLife[index] < 5) {
                        particleActive[i] = true;
                        MainCanvas.needsRepaint = true;
                    }
                }
            }
        }
    }

    /**
     * Draws each live on-screen particle as one frame of sprite 43: the sprite is shifted up by
     * age times the frame size under a one-frame clip, so older particles show lower frames of a
     * vertical strip.
     */
    private void paintParticles(final ScaledGraphics scaledGraphics) {
        if (MainCanvas.suspended || paused) {
            return;
        }
        final int size = MainCanvas.sprites[43].halfWidth;
        for (int i = 0; i < 16; ++i) {
            if (particleActive[i]) {
                final int base = i * 32;
                for (int j = 0; j < 32; ++j) {
                    final int index = base + j;
                    final int x = particleX[index];
                    final int y = particleY[index];
                    final int life;
                    // Particles off screen or aged 5 or more are skipped.
                    if ((life = particleLife[index]) < 5 && particleX[index] + size > 0 && particleX[index] < MainCanvas.screenWidth && particleY[index] + size > 0 && particleY[index] < MainCanvas.screenHeight) {
                        scaledGraphics.setClip(x, y, size, size);
                        scaledGraphics.drawBitmap(MainCanvas.sprites[43], x, y - life * size, 20);
                    }
                }
            }
        }
    }

    /**
     * Stores a name for the score: with the network service on and not in guest mode it sends the
     * score (task 18) and uses the player name, otherwise the profile text or string 144. When
     * findSlot() returns a local table slot the name goes there and the game saves. Returns true
     * when a slot was taken or a send started; demo mode never submits.
     */
    public static boolean submitScore(final int points) {
        if (IxteTec2.demoMode) {
            return false;
        }
        boolean submitted = false;
        String name;
        if (NetworkTask.operatorEnabled && !NetworkTask.guestMode) {
            name = NetworkTask.playerName.toString().trim();
            new NetworkTask(18, null, null, points).start();
            submitted = true;
        }
        else if (MainCanvas.profileText.length() > 0) {
            name = MainCanvas.profileText.toString();
        }
        else {
            name = MainCanvas.mainFont.getString(144);
        }
        // A result of -1 means the score earns no local slot.
        Constants.slotIndex = Constants.findSlot(points);
        if (Constants.slotIndex != -1) {
            MainCanvas.slotNames[Constants.slotIndex].setLength(0);
            MainCanvas.slotNames[Constants.slotIndex].append(name);
            MainCanvas.saveGame();
            return true;
        }
        return submitted;
    }

    /**
     * Frames the fixed 152 x 138 box at (10, 58) that showText() uses for network messages.
     */
    private static void paintPanel(ScaledGraphics scaledGraphics) {
        scaledGraphics.setClip(10, 58, 152, 138);
        scaledGraphics.setColor(0);
        scaledGraphics.fillRect(10, 58, 152, 138);
        scaledGraphics.setColor(10066329);
        scaledGraphics.drawFrame(10, 58, 151, 137);
    }

    /**
     * Splits the gradient into 25 strips (1638400 is 25 in 16.16): each colour step is (end -
     * start) / 25 in 16.16, and stripHeight is the span over 25 in whole pixels. Example: red runs
     * 178 to 251, so each strip adds 2.92; a 250-pixel span gives 10-pixel strips.
     */
    private static void initScale(final int top, final int bottom) {
        stepR = fixedDiv(endColor[0] - startColor[0] << 16, 1638400);
        stepG = fixedDiv(endColor[1] - startColor[1] << 16, 1638400);
        stepB = fixedDiv(endColor[2] - startColor[2] << 16, 1638400);
        stripHeight = fixedDiv(bottom - top << 16, 1638400);
        stripHeight >>= 16;
    }

    /**
     * Paints the gradient strips crossing the region, stepping the colour once per strip; the
     * caller's clip limits what shows.
     */
    private static void drawStars(final ScaledGraphics scaledGraphics, final int x, final int y, final int width, final int height) {
        final int red = startColor[0] << 16;
        final int green = startColor[1] << 16;
        final int blue = startColor[2] << 16;
        // Starting at the strip that contains y, with its colour computed directly, lets painting
        // begin mid-gradient. Example: y 35 with 10-pixel strips starts at strip 3, at y 30.
        final int firstStrip = y / stripHeight;
        int stripRed = red + fixedMul(stepR, firstStrip << 16);
        int stripGreen = green + fixedMul(stepG, firstStrip << 16);
        int stripBlue = blue + fixedMul(stepB, firstStrip << 16);
        for (int stripY = firstStrip * stripHeight; stripY <= y + height; stripY += stripHeight) {
            scaledGraphics.setColor(stripRed >> 16, stripGreen >> 16, stripBlue >> 16);
            stripRed += stepR;
            stripGreen += stepG;
            stripBlue += stepB;
            scaledGraphics.fillRect(x, stripY, x + width, stripHeight);
        }
    }

    // 16.16 fixed-point multiply
    private static int fixedMul(int a, int b) {
        // Example: 2.0 * 1.5 is 131072 * 98304 >> 16 = 196608, which is 3.0; the long product
        // keeps the intermediate from overflowing.
        return (int) ((long) a * b >> 16);
    }

    // 16.16 fixed-point divide
    private static int fixedDiv(final int a, final int b) {
        // The numerator is shifted up 32 bits and the quotient back 16, leaving 16 fraction bits.
        // Example: 3.0 / 2.0 gives 98304, which is 1.5.
        return (int) (((long) a << 32) / b >> 16);
    }
}

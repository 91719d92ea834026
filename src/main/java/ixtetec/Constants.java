/*
 * Runs the menu scenes stored in /seq.bin. startScene loads one scene's record into levelData and
 * rewinds its paging. The first update after a switch calls initPage to prepare the scene. update
 * then reads keys and sends item commands to handleCommand, and render draws a list, paged text,
 * the local high-score table or the title. Command 0 pushes the current scene id onto history, and
 * back pops it or, in a pause-menu scene, resumes the game. All state is static and shared with
 * MainCanvas, LevelGame and KeyCanvas, and the constructor stores the instance in scene for the
 * static helpers.
 */
package ixtetec;

/**
 * The menu: each scene is entry n (0-30) of /seq.bin, a short[] of
 * [0] scene id, [1] title string (-1 none), [2] kind (0 list, 1 paged text,
 * 2 local high scores, 3 title), [3] text string (-1 none), [4] flags
 * (1 network results return here, 2 in-game online menu, 4 pause menu,
 * 8 level select),
 * [5] top of the items (0 = default; paged text: history entries dropped
 * besides the one popped on closing), [6] item count, then per item
 * [label string, command, parameter, condition].
 */
public class Constants implements PlaybackCallback {

    /**
     * The one live instance, set by the constructor; back, advance, paintScene and paintIntro all
     * call through it, so a Constants must be constructed before any of them runs.
     */
    public static Constants scene;
    public static StringBuffer messageText = new StringBuffer();
    /**
     * Set by startScene to the id of the last scene whose flags include 1 or 2.
     */
    public static int returnScene = 0;
    /**
     * Label string of the list item activated last, stored by update just before that item's
     * command runs.
     */
    public static int successMessage;
    public static int resultScene = -1;
    public static boolean networkBusy;
    public static boolean soundOff;
    public static boolean menuFlag;
    public static boolean menuDrawBg = true;
    public static boolean titleShown;
    public static boolean titleAnimating;
    public static short[] nameBuffer;
    public static boolean nameEntered;
    /**
     * Slot 0 is the chosen level (1-based), slot 2 the highest level selectable for the chosen
     * stage, and slot 3 the chosen stage (1-based); set by startScene and stepValue, read by the
     * practice command 5.
     */
    public static int[] menuValues = new int[4];
    public static int rankOffset;
    public static int slotIndex = -1;
    public static short[] spriteSeqA;
    public static short[] spriteSeqB;
    public static final String noUrl = null;
    /**
     * 4 means the menu takes input. 1 makes update open the online menu, -1 makes it leave the
     * menu, and any other value only waits for the soft key that returns to 4.
     */
    public static int screenState = 4;
    /**
     * Stack of scene ids for back, with historyTop as the index of its top entry and -1 meaning
     * empty; command 0 pushes and back pops.
     */
    public static int[] history = new int[16];
    public static int historyTop = -1;
    /**
     * Record of the current scene in the layout described above the class; items start at index 7,
     * four shorts each.
     */
    public static short[] levelData;
    public static int levelId;
    public static int pageIndex;
    public static boolean pageStatus;
    public static StringBuffer nickname = new StringBuffer();
    public static StringBuffer password = new StringBuffer();
    public static int tapTicks = -1;
    public static int lastKey = -1;
    public static int maxLength;
    public static int noSpaces;
    public static boolean hideHud;

    // scene ids the code itself opens
    static final int MAIN_MENU = 0, TITLE = 1, PAUSE_MENU = 10, ONLINE_MENU = 21;
    /**
     * Indexed by language number; entries 0 and 1 both load the English strings.
     */
    private static final String[] languageFiles = { "/jq/en.dat", "/jq/en.dat", "/jq/fr.dat", "/jq/it.dat", "/jq/de.dat", "/jq/es.dat" };
    /**
     * Multi-tap cycles for keys 0-9, indexed by digit; the first character of each is what a fresh
     * press inserts, and repeated presses walk through the rest.
     */
    private static final String[] keyLetters = { " 0", ".-_1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
    /**
     * Row, counted among visible items only, that paintItems draws at the top; it moves only as
     * far as needed to keep the selection on screen.
     */
    private static int firstRow;
    /**
     * Counts update calls; drawTitle blinks its prompt on it, six ticks shown and six hidden.
     */
    private static int ticks;
    /**
     * Reused by paintItems for each row's label and value, to avoid a new buffer per row.
     */
    private static StringBuffer rowText = new StringBuffer();

    /**
     * Registers this instance as scene and opens the title scene, which the first update then
     * initialises.
     */
    public Constants() {
        scene = this;
        startScene(TITLE);
    }

    // switches to scene n without touching the history
    public static void startScene(int n) {
        // The previous scene stays on the history; only command 0 pushes it.
        levelData = MainCanvas.loadShortResource("/seq.bin", n);
        // Command 8 and closing paged text subtract drop counts from historyTop, which can push it
        // below -1; this puts it back to empty.
        if (historyTop < -1) historyTop = -1;
        // Flags 1 and 2 both mark a scene to return to, so its id is kept in returnScene.
        if ((levelData[4] & 3) != 0) returnScene = n;
        // In the in-game online menu the running game's score is copied into
        // MainCanvas.pendingScore.
        if ((levelData[4] & 2) != 0) MainCanvas.pendingScore = LevelGame.score;
        // Level select presets the choice to the furthest stage and level reached, with levels
        // capped at 25; e.g. bestStage 0 and bestLevel 30 give stage 1, limit min(25, 31) = 25 and
        // level 25.
        if ((levelData[4] & 8) != 0) {
            menuValues[3] = LevelGame.bestStage + 1;
            menuValues[2] = Math.min(25, LevelGame.bestLevel + 1);
            menuValues[0] = menuValues[2];
        }
        // Clearing pageStatus makes the next update run initPage for the new scene before it
        // handles any key.
        pageIndex = 0;
        firstRow = 0;
        pageStatus = false;
        MainCanvas.fullRedraw = true;
        MainCanvas.needsRepaint = true;
    }

    /**
     * Pops the previous scene. With an empty history, only a pause-menu scene (flag 4) reacts,
     * resuming the game through command 9 with param 0; other scenes do nothing.
     */
    private static void back() {
        if (historyTop >= 0) {
            startScene(history[historyTop--]);
        } else if ((levelData[4] & 4) != 0) {
            scene.handleCommand(9, 0);
        }
    }

    /**
     * Rebuilds the main menu from scratch: empty history, input state 4, music track 0 looped. If
     * the sprites named by nameBuffer are not loaded yet, they are queued behind the loading
     * screen, and nameEntered makes update force a full redraw once the loading ends.
     */
    public void reset() {
        historyTop = -1;
        resetSelection(4);
        menuFlag = false;
        startScene(MAIN_MENU);
        if (nameBuffer != null && !MainCanvas.spritesLoaded(nameBuffer)) {
            MainCanvas.queueSprites(nameBuffer);
            MainCanvas.loadingScreen = true;
            nameEntered = true;
        }
        MainCanvas.soundPlayer.playLooped(0);
    }

    /**
     * Sets screenState to n and puts the selection and the scroll back on the first row.
     */
    public void resetSelection(int n) {
        screenState = n;
        MainCanvas.resumePending = false; // the game is left: hiding the menu must not suspend the next game
        pageIndex = 0;
        firstRow = 0;
        MainCanvas.needsRepaint = true;
    }

    /**
     * Runs once per scene switch from update. The title applies the sound level without starting
     * music and then loops track 8. Paged text puts the version into font string 4, then lays the
     * scene text out in the panel that render draws. Lists show soft key 0 only when back can act,
     * and move the selection off hidden items.
     */
    public void initPage() {
        if (nameBuffer == null) nameBuffer = spriteSeqB;
        KeyCanvas.resetSoftKeys();
        int kind = levelData[2];
        if (kind == 3) {
            applySound(false);
            MainCanvas.soundPlayer.playLooped(8);
        } else if (kind == 1) {
            BitmapFont f = MainCanvas.mainFont;
            f.setString(4, MainCanvas.version);
            messageText.setLength(0);
            messageText.append(f.getString(levelData[3]));
            MainCanvas.showText(8, 26, MainCanvas.screenWidth - 16, MainCanvas.screenHeight - 34 - f.lineHeight, messageText, false, true, true);
        } else {
            // Back acts only when the history holds an entry or the scene is a pause menu, so soft
            // key 0 is labelled only then.
            if (historyTop >= 0 || (levelData[4] & 4) != 0) KeyCanvas.setSoftKey(0, 0);
            while (pageIndex < itemCount() - 1 && !visible(pageIndex)) pageIndex++;
        }
        MainCanvas.needsRepaint = true;
    }

    /**
     * One menu tick. initPage runs first on a fresh scene, then a step of sprite loading; while
     * the loading screen is up, every key is ignored.
     */
    public void update() {
        if (!pageStatus) {
            initPage();
            pageStatus = true;
        }
        ticks++;
        // Sprites load one step per tick rather than all at once.
        if (MainCanvas.spritesLoading) MainCanvas.loadSpritesStep();
        if (nameEntered && !MainCanvas.loadingScreen) {
            nameEntered = false;
            MainCanvas.fullRedraw = true;
        }
        if (MainCanvas.loadingScreen) return;
        if (screenState == 1) {
            // login or registration done: on to the online menu
            resetSelection(4);
            startScene(ONLINE_MENU);
            return;
        }
        // -1 leaves the menu: closes the in-game online menu when a LevelGame is the current
        // scene, otherwise returns to the main menu.
        if (screenState == -1) {
            if (MainCanvas.currentScene instanceof LevelGame) handleCommand(9, 2);
            else reset();
            return;
        }
        // In any other state, mask 262144 returns to 4 when soft key 1 has label 0, and the scene
        // is prepared again.
        if (screenState != 4) {
            if (KeyCanvas.isFired(262144) != 0 && KeyCanvas.getSoftKey(1) == 0) {
                resetSelection(4);
                pageStatus = false;
                MainCanvas.fullRedraw = true;
            }
            return;
        }
        int kind = levelData[2];
        // Any key (mask -1) leaves the title for the main menu and restarts track 0.
        if (kind == 3) {
            if (KeyCanvas.isFired(-1) != 0) {
                startScene(MAIN_MENU);
                MainCanvas.soundPlayer.playLooped(0);
            }
            return;
        }
        // Paged text closes when the pager reports status 2 or mask 262144 fires. levelData[5]
        // history entries are dropped before back, e.g. history [0, 5] with [5] = 1: historyTop
        // goes from 1 to 0 and back opens scene 0.
        if (kind == 1) {
            MainCanvas.handlePageInput(true, true);
            if (MainCanvas.pageStatus == 2 || KeyCanvas.isFired(262144) != 0) {
                historyTop -= levelData[5];
                back();
            }
            return;
        }
        // Soft key 0 goes back from any scene, but in a GameMenu only when the history is empty.
        if (KeyCanvas.isFired(131072) != 0 && KeyCanvas.getSoftKey(0) == 0 && (historyTop < 0 || !(this instanceof GameMenu))) {
            back();
            return;
        }
        // Only list scenes that hold items take selection keys; the high-score scene (kind 2)
        // stops here.
        if (kind != 0 || itemCount() == 0) return;
        if (KeyCanvas.isFired(1) != 0) moveSelection(-1);
        if (KeyCanvas.isFired(2) != 0) moveSelection(1);
        // Item i occupies levelData[7+4i] to [10+4i]: label, command, parameter, condition.
        int cmd = levelData[7 + 4 * pageIndex + 1];
        int param = levelData[7 + 4 * pageIndex + 2];
        // On a value item (command 3), mask 12 steps the value down when mask 4 is among the fired
        // keys and up otherwise; mask 16 activates any item.
        if (cmd == 3 && KeyCanvas.isFired(12) != 0) {
            stepValue(param, KeyCanvas.isFired(4) != 0 ? -1 : 1);
        } else if (KeyCanvas.isFired(16) != 0) {
            successMessage = levelData[7 + 4 * pageIndex];
            handleCommand(cmd, param);
        }
    }

    /**
     * Steps by d with wrap-around and skips hidden items, stopping back at the start when no other
     * item is visible; e.g. n = 5, pageIndex 0, d = -1 gives (0 - 1 + 5) % 5 = 4.
     */
    private static void moveSelection(int d) {
        int n = itemCount();
        int i = pageIndex;
        do {
            i = (i + d + n) % n;
        } while (!visible(i) && i != pageIndex);
        pageIndex = i;
        MainCanvas.needsRepaint = true;
    }

    /**
     * The declared count is capped by what the record holds; e.g. length 23 gives (23 - 7) / 4 = 4
     * items even if [6] says 5.
     */
    private static int itemCount() {
        return Math.min(levelData[6], (levelData.length - 7) / 4);
    }

    /**
     * Condition 1 needs lives left, 2 a catalog URL and 3 a GameMenu scene; 0 and any other value
     * always show the item.
     */
    private static boolean visible(int i) {
        switch (levelData[7 + 4 * i + 3]) {
            case 1:
                return LevelGame.lives > 0;
            case 2:
                return MainCanvas.catalogUrl != null;
            case 3:
                return scene instanceof GameMenu;
        }
        return true;
    }

    /**
     * Value shown after a command-3 label: parameter 0 is the sound level, 1 the level choice,
     * anything else the stage choice.
     */
    private static int value(int p) {
        return p == 0 ? MainCanvas.soundLevel : p == 1 ? menuValues[0] : menuValues[3];
    }

    /**
     * Sound wraps over 0-5, so 5 up gives 0. The level wraps over 1 to menuValues[2]; with a limit
     * of 25, level 25 up gives (24 + 1 + 25) % 25 + 1 = 1. The stage wraps over 1 to min(2,
     * bestStage + 1). A stage below the furthest reached allows 25 levels, the furthest only those
     * reached, and the level is clamped to the new limit.
     */
    private static void stepValue(int p, int d) {
        if (p == 0) {
            MainCanvas.soundLevel = (MainCanvas.soundLevel + d + 6) % 6;
            // Music is restarted only outside the pause menu.
            applySound((levelData[4] & 4) == 0);
            MainCanvas.saveGame();
        } else if (p == 1) {
            menuValues[0] = (menuValues[0] - 1 + d + menuValues[2]) % menuValues[2] + 1;
        } else {
            int stages = Math.min(2, LevelGame.bestStage + 1);
            menuValues[3] = (menuValues[3] - 1 + d + stages) % stages + 1;
            menuValues[2] = menuValues[3] < LevelGame.bestStage + 1 ? 25 : Math.min(25, LevelGame.bestLevel + 1);
            menuValues[0] = Math.min(menuValues[0], menuValues[2]);
        }
        MainCanvas.needsRepaint = true;
    }

    /**
     * Sends the sound level to the player, where level 0 disables it; track 0 starts only when
     * music is asked for and nothing is playing.
     */
    private static void applySound(boolean music) {
        SoundPlayer s = MainCanvas.soundPlayer;
        s.setVolume(MainCanvas.soundLevel);
        s.setEnabled(MainCanvas.soundLevel > 0);
        if (MainCanvas.soundLevel > 0 && !s.playing && music) s.playLooped(0);
    }

    private static void startGame(LevelGame game) {
        // History and menu are rewound before the hand-over, so a later return finds a fresh main
        // menu.
        historyTop = -1;
        startScene(MAIN_MENU);
        MainCanvas.setScene(game, false);
    }

    public void handleCommand(int command, int param) {
        switch (command) {
            case 0:
                // open scene param
                history[++historyTop] = levelData[0];
                // The current scene is pushed before the switch, so back can return to it.
                startScene(param);
                break;
            case 1:
                // new game
                LevelGame.levelIndex = 0;
                LevelGame.stageIndex = 0;
                LevelGame.expertMode = false;
                LevelGame.score = 0;
                LevelGame.nextRankScore = 50000;
                LevelGame.bonusCount = 0;
                // Starting lives come from LevelGame.moves when it is positive, else 3.
                LevelGame.lives = LevelGame.moves > 0 ? LevelGame.moves : 3;
                LevelGame.continueGame = false;
                startGame(new LevelGame());
                break;
            case 2:
                // continue the saved game
                LevelGame.continueGame = true;
                startGame(new LevelGame());
                break;
            case 3:
                stepValue(param, 1);
                break;
            case 4:
                // language
                MainCanvas.language = param;
                // Reloads every string for the chosen language, then refreshes the number and
                // story fonts from it through copyStringsAt at 114 and 113, and saves the choice.
                MainCanvas.mainFont.loadStrings(languageFiles[param]);
                MainCanvas.numberFont.copyStringsAt(MainCanvas.mainFont, 114);
                MainCanvas.storyFont.copyStringsAt(MainCanvas.mainFont, 113);
                MainCanvas.saveGame();
                back();
                break;
            case 5:
                // practice game at the chosen level
                LevelGame.levelIndex = menuValues[0] - 1;
                LevelGame.stageIndex = menuValues[3] - 1;
                LevelGame.expertMode = false;
                LevelGame.score = 0;
                LevelGame.lives = 3;
                LevelGame.continueGame = false;
                // newGame is cleared only after construction; command 9 with param 1 then calls
                // leaveGame instead of saveGame for this practice game.
                LevelGame game = new LevelGame();
                LevelGame.newGame = false;
                menuFlag = true;
                startGame(game);
                break;
            case 6:
                // Opens the catalog URL and exits the game when openUrl returns 2.
                if (KeyCanvas.openUrl(MainCanvas.catalogUrl) == 2) MainCanvas.exitGame();
                break;
            case 7:
                MainCanvas.exitGame();
                break;
            case 8:
                // param >= 0: go to scene param; < 0: drop -param-1 entries and go back
                if (param >= 0) {
                    startScene(param);
                } else {
                    // e.g. param -1 drops nothing and goes back one scene; param -3 drops two
                    // entries first, so back lands two scenes further up.
                    historyTop += param + 1;
                    back();
                }
                break;
            case 9:
                // in game: 0 resume, 1 quit to the menu, 2 close the in-game online menu
                historyTop = -1;
                // Every in-game close empties the history and leaves the menu on the main scene.
                // Param 2 returns the game to LevelGame.returnState without restoreState. Param 0
                // only restores. Param 1 also saves or leaves the game and makes the menu the
                // current scene.
                startScene(MAIN_MENU);
                if (param == 2) {
                    LevelGame.setState(LevelGame.returnState);
                    break;
                }
                MainCanvas.restoreState();
                if (param == 1) {
                    if (LevelGame.newGame) MainCanvas.saveGame();
                    else MainCanvas.leaveGame();
                    reset();
                    MainCanvas.setScene(this, false);
                }
                break;
        }
    }

    // tick of the pause menu while the game is suspended
    public static void advance() {
        // On the first tick after a pause request, the pause menu opens with an empty history and
        // input enabled.
        if (MainCanvas.restorePending) {
            MainCanvas.restorePending = false;
            historyTop = -1;
            screenState = 4;
            startScene(PAUSE_MENU);
        }
        scene.update();
    }

    public static void paintScene(ScaledGraphics g) {
        scene.render(g);
    }

    /**
     * Draws the current scene without its backdrop by clearing menuDrawBg for the one call;
     * paintItems then draws its own panel behind the rows.
     */
    public static void paintIntro(ScaledGraphics g) {
        menuDrawBg = false;
        scene.render(g);
        menuDrawBg = true;
    }

    /**
     * The loading screen replaces everything while it is up; the title draws its own full screen.
     */
    public void render(ScaledGraphics g) {
        if (MainCanvas.loadingScreen) {
            MainCanvas.drawLoading(g);
            return;
        }
        BitmapFont f = MainCanvas.mainFont;
        int w = MainCanvas.screenWidth;
        g.setClip(0, 0, w, MainCanvas.screenHeight);
        f.maxWidth = w;
        int kind = levelData[2];
        if (kind == 3) {
            drawTitle(g);
            return;
        }
        drawBackdrop(g);
        // Message states and scenes not yet prepared show only the backdrop.
        if (screenState != 4 || !pageStatus) return;
        if (levelData[1] >= 0) f.drawAligned(g, w - f.getStringWidth(levelData[1]) >> 1, 8, levelData[1]);
        if (kind == 1) {
            drawPanel(g, 8, 26, w - 16, MainCanvas.screenHeight - 34 - f.lineHeight);
            MainCanvas.paintText(g);
        } else if (kind == 2) {
            drawPanel(g, 10, 58, 152, 138);
            paintMenu(g);
        } else {
            paintItems(g);
        }
    }

    /**
     * Lays out visible items only: shown maps row k to item index, and sel is the selected row.
     */
    private static void paintItems(ScaledGraphics g) {
        BitmapFont f = MainCanvas.mainFont;
        int w = MainCanvas.screenWidth;
        int rowH = f.lineHeight + 4;
        int top = levelData[5] > 0 ? levelData[5] : 40;
        // e.g. screen height 208, lineHeight 12, top 40: (208 - 12 - 6 - 40) / 16 = 9 rows, never
        // fewer than 1.
        int rows = Math.max(1, (MainCanvas.screenHeight - f.lineHeight - 6 - top) / rowH);
        int n = itemCount();
        int[] shown = new int[n];
        int count = 0, sel = 0;
        for (int i = 0; i < n; i++) {
            if (!visible(i)) continue;
            if (i == pageIndex) sel = count;
            shown[count++] = i;
        }
        // Scrolls only as far as needed to keep sel visible; e.g. 9 rows, sel 10 and firstRow 0
        // give firstRow 2.
        if (sel < firstRow) firstRow = sel;
        if (sel >= firstRow + rows) firstRow = sel - rows + 1;
        int last = Math.min(count, firstRow + rows);
        if (!menuDrawBg) drawPanel(g, 10, top - 6, w - 20, (last - firstRow) * rowH + 10);
        for (int k = firstRow; k < last; k++) {
            int i = shown[k];
            int y = top + (k - firstRow) * rowH;
            int cmd = levelData[7 + 4 * i + 1];
            int param = levelData[7 + 4 * i + 2];
            if (i == pageIndex) {
                g.setColor(0x8A0000);
                g.fillRect(14, y - 2, w - 28, rowH);
            }
            // The frame marks the selected row and the item of the current language; && binds
            // first, and language 0 is framed as 1, since both load English.
            if (cmd == 4 && param == Math.max(1, MainCanvas.language) || i == pageIndex) {
                g.setColor(0xCC9966);
                g.drawFrame(14, y - 2, w - 29, rowH - 1);
            }
            rowText.setLength(0);
            rowText.append(f.getString(levelData[7 + 4 * i]));
            if (cmd == 3) {
                // A no-break space joins the label and its value.
                rowText.append('\u00a0');
                rowText.append(value(param));
            }
            f.drawBufferAt(g, w - f.measureWidth(rowText) >> 1, y, rowText);
        }
        // Sprites 41 and 40 are drawn at the top and bottom right when rows are hidden above or
        // below.
        if (firstRow > 0 && MainCanvas.sprites[41] != null) g.drawBitmap(MainCanvas.sprites[41], w - 14 - MainCanvas.sprites[41].halfWidth, top - 4 - MainCanvas.sprites[41].halfHeight, 20);
        if (last < count && MainCanvas.sprites[40] != null) g.drawBitmap(MainCanvas.sprites[40], w - 14 - MainCanvas.sprites[40].halfWidth, top + rows * rowH, 20);
    }

    private static void drawPanel(ScaledGraphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0x999999);
        g.drawFrame(x, y, w - 1, h - 1);
    }

    /**
     * Black screen, sprite 2 centred, sprite 8 centred at a third of the height, and string 28
     * near the bottom blinking on ticks.
     */
    public static void drawTitle(ScaledGraphics g) {
        int w = MainCanvas.screenWidth, h = MainCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        PngImage back = MainCanvas.sprites[2], logo = MainCanvas.sprites[8];
        if (back != null) g.drawBitmap(back, w - back.halfWidth >> 1, h - back.halfHeight >> 1, 20);
        if (logo != null) g.drawBitmap(logo, w - logo.halfWidth >> 1, h / 3 - (logo.halfHeight >> 1), 20);
        if ((ticks / 6 & 1) == 0) MainCanvas.mainFont.drawAligned(g, w - MainCanvas.mainFont.getStringWidth(28) >> 1, h - 40, 28);
    }

    public static void drawBackdrop(ScaledGraphics g) {
        if (!menuDrawBg) return;
        int w = MainCanvas.screenWidth, h = MainCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x2A1500);
        g.fillRect(0, 0, w, h);
        PngImage back = MainCanvas.sprites[2];
        if (back != null) g.drawBitmap(back, w - back.halfWidth >> 1, h - back.halfHeight >> 1, 20);
    }

    /**
     * Draws sprite 58 at (13, 51), or a plain panel in the same spot when it is not loaded.
     */
    public static void drawOverlay(ScaledGraphics g) {
        PngImage panel = MainCanvas.sprites[58];
        if (panel != null) g.drawBitmap(panel, 13, 51, 20);
        else drawPanel(g, 13, 51, 150, 130);
    }

    // the five local high scores, into the panel at (10, 58, 152, 138)
    public static void paintMenu(ScaledGraphics g) {
        BitmapFont f = MainCanvas.mainFont;
        f.maxWidth = MainCanvas.screenWidth;
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        f.drawAligned(g, MainCanvas.screenWidth - f.getStringWidth(9) >> 1, 62, 9);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            // Rows are 22 pixels apart below the heading; slotIndex highlights one row, and -1
            // highlights none.
            int y = 62 + (i + 1) * 22;
            if (i == slotIndex) {
                g.setColor(0x5E3602);
                g.fillRect(12, y - 2, 148, f.lineHeight + 4);
            }
            s.setLength(0);
            s.append(i + 1);
            f.drawBufferAt(g, 16, y, s);
            s.setLength(0);
            s.append(MainCanvas.slotScores[i]);
            // Scores are right-aligned to x 156, and each name is cut to the gap from x 32 to 4
            // pixels before its score.
            int scoreX = 156 - f.measureWidth(s);
            f.drawBufferAt(g, scoreX, y, s);
            s.setLength(0);
            s.append(MainCanvas.slotNames[i].toString());
            f.drawBufferAt(g, 32, y, truncateText(s, scoreX - 36, "..."));
        }
    }

    // places score in the local table (descending), shifting lower entries down
    public static int findSlot(int score) {
        // Returns the index taken, or -1 when the score beats no entry; a tie goes below the equal
        // score. The last name's buffer is cleared and reused for the new entry; e.g. scores
        // [9,7,5,3,1] and 6 give index 2 and [9,7,6,5,3].
        int[] scores = MainCanvas.slotScores;
        StringBuffer[] names = MainCanvas.slotNames;
        for (int i = 0; i < scores.length; i++) {
            if (score > scores[i]) {
                StringBuffer freed = names[scores.length - 1];
                for (int j = scores.length - 1; j > i; j--) {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }
                freed.setLength(0);
                names[i] = freed;
                scores[i] = score;
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns s itself when it fits. Otherwise it returns a copy cut one character at a time until
     * text plus ellipsis fit, or until only the ellipsis remains.
     */
    public static StringBuffer truncateText(StringBuffer s, int maxWidth, String ellipsis) {
        BitmapFont f = MainCanvas.mainFont;
        if (f.measureWidth(s) <= maxWidth) return s;
        StringBuffer t = new StringBuffer(s.toString());
        do {
            t.setLength(t.length() - 1);
        } while (t.length() > 0 && f.measureWidth(new StringBuffer(t.toString()).append(ellipsis)) > maxWidth);
        return t.append(ellipsis);
    }

    // multi-tap editing of buffer: up to maxLength characters, digits cycle letters
    public void editText(StringBuffer buffer) {
        // d is -1 unless one of the digit keys in mask 130880 fired.
        int d = KeyCanvas.isFired(130880) != 0 ? KeyCanvas.getDigitPressed() : -1;
        if (d >= 0) {
            // With noSpaces set, key 0 gives only '0'.
            String keys = d == 0 && noSpaces != 0 ? "0" : keyLetters[d];
            int n = buffer.length();
            // The same key again while tapTicks is not negative replaces the last character with
            // the next one in its cycle; e.g. 'a' on key 2 becomes 'b'. A character outside the
            // cycle gives indexOf -1 and so the cycle's first letter.
            if (d == lastKey && tapTicks >= 0 && n > 0) {
                buffer.setCharAt(n - 1, keys.charAt((keys.indexOf(buffer.charAt(n - 1)) + 1) % keys.length()));
            } else if (n < maxLength) {
                buffer.append(keys.charAt(0));
            }
            lastKey = d;
            tapTicks = 12;
            MainCanvas.needsRepaint = true;
        } else if (KeyCanvas.isFired(262144) != 0 && KeyCanvas.getSoftKey(1) == 219 && buffer.length() > 0) {
            buffer.setLength(buffer.length() - 1);
            lastKey = -1;
            MainCanvas.needsRepaint = true;
        }
        // Soft key 1 carries label 219 only while there is text to delete, else 0; it is set only
        // on a change, to avoid needless repaints.
        int label = buffer.length() > 0 ? 219 : 0;
        if (KeyCanvas.getSoftKey(1) != label) {
            KeyCanvas.setSoftKey(label, 1);
            MainCanvas.needsRepaint = true;
        }
    }
}

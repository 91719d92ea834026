/*
 * Runs the game's front-end menus as a state machine keyed by the static state number. Once per
 * frame, update() reads key masks and either edits fields or calls setState. paint() draws
 * whatever that state needs; the list states redraw only while needsRedraw is set. setState
 * installs the item table for the new state, where each row pairs a font text id with the state
 * entered when that row is confirmed, then sets title and scroll fields and resets the selection.
 * The constructor must run first because it loads images and reads stored options, and resetIntro
 * or start then picks the first state.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
    private ResourceLoader owner;
    /**
     * Row index into items. moveSelection wraps it, and the end of every setState call resets it
     * to 0.
     */
    private int selection;
    /**
     * Forces paint to redraw the background image before the list. paint clears it after one such
     * redraw, but update sets it again on every key press in state 8.
     */
    public boolean fullRedraw;
    /**
     * Static and public. The list-style paint branches draw highlight and rows only while this is
     * set, and clear it afterwards; update sets it on most key presses.
     */
    public static boolean needsRedraw;
    /**
     * Line offset into the first text block of state 7. It is passed negated as the start of a
     * seven-line window, so adding 7 moves the window back seven lines and subtracting 7 moves it
     * forward.
     */
    private int leftScroll;
    /**
     * Same as leftScroll, but for the second text block that state 7 shows when leftPanelActive is
     * false.
     */
    private int rightScroll;
    private int scrollY;
    private boolean scrollAtEnd;
    /**
     * Set by drawScroll and drawAbout when drawRange returns 0, which they treat as no more text
     * below. The down-key code then switches panels instead of scrolling.
     */
    private boolean animating;
    /**
     * Chooses which of the two text blocks state 7 shows. The down key switches to the second
     * block once the first is fully shown, and the up key at the top switches back.
     */
    private boolean leftPanelActive;
    /**
     * Footer baseline, computed once from the screen height and the fontNumbers glyph height.
     */
    private int bottomY;
    /**
     * Current item table, with one row per visible line. Column 0 is the text id drawn for the row
     * and column 1 is the state passed to setState when it is confirmed.
     */
    private int[][] items;
    private int titleId;
    /**
     * When true, the title text is drawn and every row is pushed 25 pixels lower (drawMenu and
     * drawSelection use 173 instead of 148, or 138 instead of 113).
     */
    private boolean titleVisible;
    /**
     * Cap of 10 characters. handleTextInput and cycleLetter compare the buffer by reference to
     * pick which cap applies.
     */
    private static StringBuffer nameBuffer = new StringBuffer(10);
    /**
     * Initials buffer with a cap of 3 characters. State 10 replaces it with a new empty buffer
     * each time a slot is chosen for a new game.
     */
    private static StringBuffer initialsBuffer = new StringBuffer(3);
    /**
     * Toggled by update in state 12 every fifth frame (blinkTimer counts 4 down to -1), so
     * drawPinEntry shows the underline cursor in alternate five-frame spans.
     */
    private boolean cursorBlink = false;
    private int blinkTimer = 0;
    /**
     * Position within the current key's letter table. -1 means no letter is in progress, so the
     * next press starts at index 0.
     */
    private static int lastKeyIndex = -1;
    /**
     * Mask of the last key handled by handleTextInput. Pressing a different letter key ends the
     * current multi-tap cycle.
     */
    private static int lastKeyCode = -1;
    /**
     * Frames left before the current letter is committed. cycleLetter sets it to 10, and update in
     * state 12 counts it down while the text field row is selected.
     */
    private static int charTimeout = -1;
    /**
     * When true, the next letter press appends a new character instead of replacing the last one.
     */
    private static boolean startNewChar = true;
    /**
     * Three saved name records from RecordStorage. A slot counts as empty when its first byte is
     * 0.
     */
    private byte[][] savedNames;
    /**
     * Set when a new game is started, either from item 0 of the main menu or item 53 in state 11.
     * In state 10 it makes a chosen slot lead to states 11 or 12 instead of opening the saved
     * game.
     */
    private boolean entryPending;
    /**
     * Row index captured when a language state is entered. setState stores it before it resets
     * selection, so it still holds the confirmed row; states 24 and 27 then apply it as the
     * language index.
     */
    private int returnSelection;
    /**
     * Frames left for the current intro image. start sets 30, so each of the two images stays for
     * 31 updates.
     */
    private int introTimer;
    private int introCount;
    /**
     * Level chosen in state 30, kept between 1 and maxAmount by the left and right keys. Values
     * above 30 select the mirrored variant.
     */
    private int amount = 0;
    /**
     * Three-byte glyph buffer that writeNumber fills with amount for drawing.
     */
    private byte[] amountText;
    /**
     * Upper bound for amount, derived in setState(30) from the saved level and two stored flags.
     */
    private int maxAmount = 0;
    /**
     * Slot chosen in state 10 whose saved game states 29 and 30 load.
     */
    private int pendingSlot = 0;
    public static HighScoreTable highScores;
    /**
     * First high-score row shown in state 25. update moves it by one within 0 to count-1, and
     * paint clamps it again to count minus the visible row count.
     */
    public int listOffset = 0;
    private int screenHeight;
    /**
     * Makes the first entry into the main menu switch sound on from option 1 and play sound 6
     * once.
     */
    public boolean firstVisit = true;
    /**
     * Multi-tap tables: each ends with the key's digit, so repeated presses cycle through the
     * letters, then the digit, then wrap to the first letter. The pqrs and wxyz tables have five
     * entries.
     */
    private static final char[] abcKeys = new char[] { 'A', 'B', 'C', '2' };
    private static final char[] defKeys = new char[] { 'D', 'E', 'F', '3' };
    private static final char[] ghiKeys = new char[] { 'G', 'H', 'I', '4' };
    private static final char[] jklKeys = new char[] { 'J', 'K', 'L', '5' };
    private static final char[] mnoKeys = new char[] { 'M', 'N', 'O', '6' };
    private static final char[] pqrsKeys = new char[] { 'P', 'Q', 'R', 'S', '7' };
    private static final char[] tuvKeys = new char[] { 'T', 'U', 'V', '8' };
    private static final char[] wxyzKeys = new char[] { 'W', 'X', 'Y', 'Z', '9' };
    /**
     * Starts in state 26, the language list; resetIntro then either stays there or moves to the
     * intro.
     */
    public static int state = 26;
    /**
     * Main menu with an extra first row leading to state 10. setState(2) uses it only when
     * RecordStorage reports saved names.
     */
    private int[][] mainMenuItems = new int[][]{{54, 10}, {0, 10}, {2, 3}, {49, 25}, {4, 7}, {6, 8}, {7, 6}};
    private int[][] mainMenuNoContinueItems = new int[][]{{0, 10}, {2, 3}, {49, 25}, {4, 7}, {6, 8}, {7, 6}};
    /**
     * Two toggle rows and a back row. Constructor and update rewrite column 0 of rows 0 and 1 to
     * show the on or off text for each stored option.
     */
    private int[][] optionItems = new int[][]{{44, 4}, {46, 4}, {19, 2}};
    /**
     * Option list with an added row that opens the language list (state 23). The constructor uses
     * it instead of optionItems when GameCanvas.useEnglish is set.
     */
    private int[][] optionItemsWithLanguage = new int[][]{{44, 4}, {46, 4}, {92, 23}, {19, 2}};
    private int[][] confirmItems = new int[][]{{53, 2}, {52, 5}};
    private int[][] singleOkItems = new int[][]{{19, 2}};
    private int[][] okItems = new int[][]{{19, 2}};
    /**
     * Four rows for state 10: three save slots and a back row. drawSavedSlots draws them itself,
     * so only the row count and the highlight width of column 0 matter.
     */
    private int[][] inputItems = new int[][]{{58, 12}, {58, 12}, {58, 12}, {19, 2}};
    private int[][] saveItems = new int[][]{{53, 10}, {52, 12}};
    /**
     * Five language rows that all lead to state 24, where the chosen row is applied, and a back
     * row to the options state.
     */
    private int[][] languageItems = new int[][]{{94, 24}, {95, 24}, {96, 24}, {97, 24}, {98, 24}, {19, 4}};
    /**
     * First-run language list: every row leads to state 27, which applies the language and starts
     * the intro, and there is no back row.
     */
    private int[][] firstRunLanguageItems = new int[][]{{94, 27}, {95, 27}, {96, 27}, {97, 27}, {98, 27}};
    private int[][] aboutItems = new int[][]{{54, 29}, {55, 30}, {19, 2}};
    /**
     * Set by state 9, which every path that starts a level goes through.
     */
    public boolean startedFromMenu = false;
    /**
     * When set, confirming in any list state returns to the running game through
     * GameCanvas.enterStage instead of following the item's target state.
     */
    public static boolean returnToGame = false;
    
    public MenuScreen(final ResourceLoader owner) {
        this.selection = 0;
        this.owner = owner;
        // Images are loaded before any state is entered, because paint for states 0 and 1 and
        // every background draw depend on them.
        this.owner.loadIntroImages();
        this.owner.loadTitleImage();
        this.owner.loadMenuImages();
        this.entryPending = false;
        this.fullRedraw = true;
        MenuScreen.needsRedraw = true;
        this.titleVisible = false;
        this.leftScroll = 0;
        this.rightScroll = 0;
        this.leftPanelActive = true;
        this.scrollY = 0;
        this.returnSelection = 0;
        // The table is shared by reference, so the option-label writes below and in update change
        // the table that states 3 and 4 actually show.
        if (GameCanvas.useEnglish) {
            this.optionItems = this.optionItemsWithLanguage;
        }
        this.savedNames = RecordStorage.getNameSlots();
        // Option 0 is shown with text 44 when stored as 1 and 45 otherwise. Option 1 uses 46 and
        // 47 the same way.
        if (RecordStorage.getOption(0) == 1) {
            this.optionItems[0][0] = 44;
        }
        else {
            this.optionItems[0][0] = 45;
        }
        if (RecordStorage.getOption(1) == 1) {
            this.optionItems[1][0] = 46;
        }
        else {
            this.optionItems[1][0] = 47;
        }
        MenuScreen.needsRedraw = true;
        this.animating = false;
        this.scrollAtEnd = true;
        // The table is only created here; setState(25) loads the stored scores each time the score
        // list opens.
        MenuScreen.highScores = new HighScoreTable();
        this.amountText = new byte[3];
        // Places footer text one pixel lower than a full glyph height above the bottom edge.
        this.bottomY = GameCanvas.screenHeight - GameCanvas.fontNumbers.glyphHeight + 1;
    }
    
    public final void resetIntro() {
        // items must be set before setState(26), because that case keeps firstRunLanguageItems and
        // would otherwise switch to the normal language list.
        if (GameCanvas.firstRun && GameCanvas.useEnglish) {
            this.items = this.firstRunLanguageItems;
            this.setState(26);
        }
        else {
            this.start();
        }
    }
    
    public final void start() {
        // State 0 shows intro image 60 + introCount, and update moves on after two images.
        this.setState(0);
        this.introCount = 0;
        this.introTimer = 30;
    }
    
    public final void setState(final int state) {
        // The static state is written first, so the nested setState calls in cases 9 and 29
        // overwrite it, and each outer call still runs the selection reset at the end.
        switch (MenuScreen.state = state) {
            case 2:
                // Sound is enabled from stored option 1 and the menu sound played only on the
                // first visit, and not while a pause is requested.
                if (this.firstVisit && !GameCanvas.pauseRequested) {
                    GameCanvas.soundPlayer.setEnabled(RecordStorage.getOption(1) == 1);
                    GameCanvas.soundPlayer.playOnce(6);
                    this.firstVisit = false;
                }
                // The extra first row is offered only when saved names exist.
                if (RecordStorage.hasSavedNames()) {
                    this.items = this.mainMenuItems;
                }
                else {
                    this.items = this.mainMenuNoContinueItems;
                }
                this.titleVisible = false;
                break;
            case 4:
            case 3:
                this.items = this.optionItems;
                this.titleId = 2;
                this.titleVisible = true;
                break;
            case 5:
                // Exit is requested right away; the state stays 5 and no item table is changed.
                GameCanvas.requestExit();
                this.titleVisible = false;
                break;
            case 6:
                this.items = this.confirmItems;
                this.titleId = 51;
                this.titleVisible = true;
                break;
            case 7:
                this.items = this.okItems;
                this.titleId = 4;
                this.titleVisible = true;
                // Opening the two-panel text resets leftScroll only; rightScroll and
                // leftPanelActive are reset when the state is left by confirming.
                this.scrollAtEnd = true;
                this.leftScroll = 0;
                break;
            case 8:
                this.items = this.singleOkItems;
                this.titleId = 6;
                this.titleVisible = false;
                this.scrollAtEnd = true;
                // scrollY 0 together with scrollAtEnd true makes drawAbout show the
                // application-properties page first.
                this.scrollY = 0;
                break;
            case 9:
                // Marks that the game was started from the menus and asks the game screen to
                // redraw. The state then ends at 2, the main menu.
                this.startedFromMenu = true;
                GameScreen.live.redrawFrame = true;
                this.setState(2);
                break;
            case 10:
                this.items = this.inputItems;
                this.titleId = 56;
                this.titleVisible = false;
                break;
            case 11:
                this.items = this.saveItems;
                this.titleId = 57;
                this.titleVisible = true;
                break;
            case 12:
                this.items = this.inputItems;
                this.titleId = 30;
                this.titleVisible = true;
                break;
            case 27:
            case 23:
            case 24:
                // Case 27 keeps the current table, which is the first-run list, while 23 and 24
                // install the normal language list.
                if (state != 27) {
                    this.titleId = 92;
                    this.items = this.languageItems;
                    this.titleVisible = true;
                }
                // selection still holds the row confirmed in the previous state here. Confirming
                // row 2 of languageItems calls setState(24), which stores 2 for update to apply.
                this.returnSelection = this.selection;
                break;
            case 25:
                this.items = this.singleOkItems;
                this.screenHeight = GameCanvas.screenHeight;
                MenuScreen.highScores.loadScores();
                break;
            case 26:
                this.titleId = 93;
                // Keeps the first-run list that resetIntro installed. On any other entry the
                // normal language list is used.
                if (this.items != this.firstRunLanguageItems) {
                    this.items = this.languageItems;
                }
                this.titleVisible = true;
                this.returnSelection = this.selection;
                break;
            case 28:
                this.items = this.aboutItems;
                this.titleVisible = false;
                break;
            case 29:
                // Restores the saved game from pendingSlot and restarts the stage with the stored
                // score. setState(9) then leaves the menus at state 2 with the game screen flagged
                // for redraw.
                RecordStorage.selectGame(this.pendingSlot);
                RecordStorage.restoreGame();
                GameScreen.setScore(Board.pendingScore);
                GameCanvas.stage.setState(2);
                GameScreen.live.resetSelection();
                GameCanvas.stage.pendingTransition = false;
                GameScreen.live.checkLevelEnd();
                this.setState(9);
                break;
            case 30:
                this.amount = 1;
                this.items = this.saveItems;
                this.titleVisible = false;
                // Practice setup: the slot is restored to read its saved level, and lives and
                // total score are reset before any level starts.
                RecordStorage.selectGame(this.pendingSlot);
                RecordStorage.restoreGame();
                GameScreen.live.resetSelection();
                Board.lives = 5;
                Board.totalScore = 0;
                // Bound for the level picker. A saved level of 12 gives 12, option one raises it
                // to 42, and option two overrides both with 60.
                this.maxAmount = RecordStorage.getSavedLevel();
                if (RecordStorage.isOptionOne()) {
                    this.maxAmount += 30;
                }
                if (RecordStorage.isOptionTwo()) {
                    this.maxAmount = 60;
                    break;
                }
                break;
        }
        // Done on every call, after the switch, so each new state starts on its first row.
        this.selection = 0;
        MenuScreen.needsRedraw = true;
    }
    
    public final void update() {
        switch (MenuScreen.state) {
            case 1:
                // Title screen: waits for key mask 16, then opens the main menu.
                if (KeyHandler.getKeyState(16) != 0) {
                    this.setState(2);
                    return;
                }
                break;
            case 0:
                // Intro countdown: introCount 0 and 1 each get 31 updates before the images are
                // released and the title state 1 begins.
                --this.introTimer;
                if (this.introTimer < 0) {
                    ++this.introCount;
                    if (this.introCount < 2) {
                        this.introTimer = 30;
                        return;
                    }
                    this.owner.releaseIntroImages();
                    GameCanvas.refreshScene();
                    this.setState(1);
                    if (GameCanvas.soundPlayer.enabled) {
                        return;
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 23:
            case 25:
            case 26:
            case 28:
                // Key mask 1 moves the selection back one row (direction 1) in every list state,
                // and is also reused to scroll up in states 7, 8 and 25.
                if (KeyHandler.getKeyState(1) != 0) {
                    this.moveSelection(1);
                    MenuScreen.needsRedraw = true;
                    if (MenuScreen.state == 7) {
                        if (!this.scrollAtEnd) {
                            if (this.leftPanelActive) {
                                this.leftScroll += 7;
                            }
                            else {
                                this.rightScroll += 7;
                            }
                        }
                        else if (!this.leftPanelActive) {
                            this.leftPanelActive = true;
                            this.scrollAtEnd = false;
                        }
                        this.animating = false;
                    }
                    else if (MenuScreen.state == 8) {
                        this.fullRedraw = true;
                        // If the text is at scrollY 0, this press returns to the properties page;
                        // otherwise it scrolls back seven lines.
                        if (!this.scrollAtEnd) {
                            if (this.scrollY == 0) {
                                this.scrollAtEnd = true;
                            }
                            else {
                                this.scrollY += 7;
                            }
                        }
                        this.animating = false;
                    }
                    if (MenuScreen.state == 25) {
                        // Moves the score list up one row without going below 0.
                        this.listOffset = ((this.listOffset - 1 < 0) ? this.listOffset : (this.listOffset - 1));
                        System.out.println(new StringBuffer().append("-->HighScrolly ").append(this.listOffset).toString());
                    }
                }
                // Key mask 2 moves the selection forward one row and scrolls down in states 7, 8
                // and 25.
                if (KeyHandler.getKeyState(2) != 0) {
                    this.moveSelection(2);
                    MenuScreen.needsRedraw = true;
                    if (MenuScreen.state == 7) {
                        // While drawScroll still reports more text, advance seven lines. Once the
                        // last page of the first block is shown, switch to the second block.
                        if (!this.animating) {
                            if (this.leftPanelActive) {
                                this.leftScroll -= 7;
                            }
                            else {
                                this.rightScroll -= 7;
                            }
                        }
                        else if (this.leftPanelActive) {
                            this.leftPanelActive = false;
                            this.animating = false;
                        }
                        this.scrollAtEnd = false;
                    }
                    if (MenuScreen.state == 8) {
                        this.fullRedraw = true;
                        if (!this.animating && !this.scrollAtEnd) {
                            this.scrollY -= 7;
                        }
                        this.scrollAtEnd = false;
                    }
                    if (MenuScreen.state == 25) {
                        // Moves down one row, stopping at count-1; paint narrows this further so
                        // the last page stays full.
                        this.listOffset = ((this.listOffset + 1 >= MenuScreen.highScores.count) ? this.listOffset : (this.listOffset + 1));
                    }
                }
                // Key mask 131088 confirms the selected row in every list state.
                if (KeyHandler.getKeyState(131088) != 0) {
                    if (MenuScreen.state == 3 || MenuScreen.state == 4) {
                        if (this.selection == 0) {
                            // Row 0 toggles option 0. Switching it on reloads the sound set,
                            // enables it and plays sound 7 as feedback.
                            if (RecordStorage.getOption(0) == 1) {
                                this.optionItems[0][0] = 45;
                                RecordStorage.setOption(0, 0);
                            }
                            else {
                                this.optionItems[0][0] = 44;
                                GameCanvas.soundPlayer.releaseAll();
                                GameCanvas.soundPlayer = ResourceLoader.loadSounds();
                                GameCanvas.soundPlayer.setEnabled(true);
                                GameCanvas.soundPlayer.playOnce(7);
                                RecordStorage.setOption(0, 1);
                            }
                        }
                        else if (this.selection == 1) {
                            // Row 1 toggles option 1. Switching it off stops and disables sound,
                            // and switching it on reloads the sounds and plays sound 6.
                            if (RecordStorage.getOption(1) == 1) {
                                this.optionItems[1][0] = 47;
                                RecordStorage.setOption(1, 0);
                                GameCanvas.soundPlayer.stopAll();
                                GameCanvas.soundPlayer.setEnabled(false);
                            }
                            else {
                                this.optionItems[1][0] = 46;
                                RecordStorage.setOption(1, 1);
                                GameCanvas.soundPlayer.releaseAll();
                                GameCanvas.soundPlayer = ResourceLoader.loadSounds();
                                GameCanvas.soundPlayer.setEnabled(true);
                                GameCanvas.soundPlayer.playOnce(6);
                            }
                        }
                    }
                    // Confirming item 53 in state 11 or item 0 in the main menu starts the
                    // new-game flow that state 10 checks.
                    if (MenuScreen.state == 11 && this.items[this.selection][0] == 53) {
                        this.entryPending = true;
                    }
                    if (MenuScreen.state == 2 && this.items[this.selection][0] == 0) {
                        this.entryPending = true;
                    }
                    // Leaving the scrolling states resets their offsets, so the next visit starts
                    // at the top.
                    if (MenuScreen.state == 7) {
                        this.leftScroll = 0;
                        this.rightScroll = 0;
                        this.leftPanelActive = true;
                    }
                    else if (MenuScreen.state == 8) {
                        this.scrollY = 0;
                        this.scrollAtEnd = true;
                    }
                    if (MenuScreen.state == 25) {
                        this.listOffset = 0;
                    }
                    // A toggle row keeps the options state open, and only its labels are refreshed
                    // from the stored options.
                    if ((MenuScreen.state == 3 || MenuScreen.state == 4) && this.selection <= 1) {
                        MenuScreen.needsRedraw = true;
                        if (RecordStorage.getOption(0) == 1) {
                            this.optionItems[0][0] = 44;
                        }
                        else {
                            this.optionItems[0][0] = 45;
                        }
                        if (RecordStorage.getOption(1) == 1) {
                            this.optionItems[1][0] = 46;
                            return;
                        }
                        this.optionItems[1][0] = 47;
                        return;
                    }
                    else {
                        // Back to the running game: the menu state is set first so it is ready for
                        // the next visit, then the stage is entered and the game screen's parts
                        // are flagged for redraw.
                        if (MenuScreen.returnToGame) {
                            this.setState(2);
                            GameCanvas.enterStage();
                            GameScreen.live.redrawBackground = true;
                            GameScreen.bottomDirty = true;
                            GameScreen.topDirty = true;
                            MenuScreen.returnToGame = false;
                            MenuScreen.needsRedraw = false;
                        }
                        else {
                            // Normal path: column 1 of the confirmed row is the next state.
                            this.setState(this.items[this.selection][1]);
                        }
                        MenuScreen.needsRedraw = true;
                        // Labels are refreshed on every confirm so the options table matches the
                        // stored values whichever state was entered.
                        if (RecordStorage.getOption(0) == 1) {
                            this.optionItems[0][0] = 44;
                        }
                        else {
                            this.optionItems[0][0] = 45;
                        }
                        if (RecordStorage.getOption(1) == 1) {
                            this.optionItems[1][0] = 46;
                            return;
                        }
                        this.optionItems[1][0] = 47;
                        return;
                    }
                }
                else {
                    return;
                }
            
            // Save-slot list: rows 0 to 2 are slots and row 3 returns to the main menu.
            case 10:
                if (KeyHandler.getKeyState(1) != 0) {
                    this.moveSelection(1);
                }
                else if (KeyHandler.getKeyState(2) != 0) {
                    this.moveSelection(2);
                }
                else if (KeyHandler.getKeyState(131088) != 0) {
                    if (this.selection < 3) {
                        // In the new-game flow a slot is selected for recording. An occupied slot
                        // goes to state 11 and an empty one to name entry (state 12); lives,
                        // scores and the transition flag are set up for a new game either way.
                        if (this.entryPending) {
                            GameCanvas.stage.pendingLevelIntro = true;
                            RecordStorage.selectGame(this.selection);
                            if (this.savedNames[this.selection][0] != 0) {
                                MenuScreen.initialsBuffer = new StringBuffer(3);
                                this.setState(11);
                                Board.lives = 5;
                                Board.totalScore = Board.pendingScore = 0;
                                GameCanvas.stage.pendingTransition = true;
                            }
                            else {
                                MenuScreen.initialsBuffer = new StringBuffer(3);
                                this.setState(12);
                                Board.lives = 5;
                                Board.totalScore = Board.pendingScore = 0;
                                GameCanvas.stage.pendingTransition = true;
                            }
                        }
                        else if (this.savedNames[this.selection][0] != 0) {
                            this.pendingSlot = this.selection;
                            this.setState(28);
                        }
                        this.entryPending = false;
                    }
                    else {
                        this.setState(2);
                        this.entryPending = false;
                    }
                }
                MenuScreen.needsRedraw = true;
                return;
            case 12:
                // Name entry has three rows: 0 is the text field, 1 confirms and 2 goes back.
                // Masks 2097152 and 1048576 move between them.
                if (KeyHandler.getKeyState(2097152) != 0) {
                    this.moveSelection(2);
                }
                else if (KeyHandler.getKeyState(1048576) != 0) {
                    this.moveSelection(1);
                }
                else if (this.selection == 0) {
                    // Counts down the multi-tap timeout. When it runs out, the next letter press
                    // starts a new character from the first letter of its key.
                    if (MenuScreen.charTimeout >= 0) {
                        --MenuScreen.charTimeout;
                        if (MenuScreen.charTimeout < 0) {
                            MenuScreen.startNewChar = true;
                            MenuScreen.lastKeyIndex = -1;
                        }
                    }
                    this.handleTextInput(MenuScreen.initialsBuffer);
                }
                else if (this.selection == 1) {
                    if (KeyHandler.getKeyState(131088) != 0) {
                        // Confirming with at least one character stores the encoded initials and
                        // starts level 1 through state 9. With an empty buffer the selection jumps
                        // back to the text field.
                        if (!MenuScreen.initialsBuffer.toString().equals("")) {
                            RecordStorage.saveNames(GameCanvas.fontSmall.encodeString(MenuScreen.initialsBuffer.toString()));
                            Board.difficulty = 1;
                            GameScreen.live.startLevel();
                            GameCanvas.stage.pendingTransition = true;
                            this.setState(9);
                        }
                        else {
                            this.selection = 0;
                        }
                    }
                }
                else if (this.selection == 2 && KeyHandler.getKeyState(131088) != 0) {
                    // Back to slot choice with entryPending set again, so picking a slot still
                    // starts a new game.
                    this.setState(10);
                    this.entryPending = true;
                }
                // Runs every frame in this state, so the cursor blinks whichever row is selected,
                // though only row 0 draws it.
                --this.blinkTimer;
                if (this.blinkTimer < 0) {
                    this.blinkTimer = 4;
                    this.cursorBlink = !this.cursorBlink;
                }
                MenuScreen.needsRedraw = true;
                return;
            case 24: {
                // Runs once: applies the language of the row confirmed in state 24, stores the
                // index as a one-byte record under "firstTime", and reopens the language list.
                GameCanvas.setLanguage(this.returnSelection);
                final byte[] record = new byte[1];
                record[0] = (byte)this.returnSelection;
                RecordStorage.writeRecord("firstTime", record, record.length);
                this.setState(23);
                return;
            }
            case 27: {
                // Same as state 24, but afterwards it starts the intro.
                GameCanvas.setLanguage(this.returnSelection);
                final byte[] record = new byte[1];
                record[0] = (byte)this.returnSelection;
                RecordStorage.writeRecord("firstTime", record, record.length);
                this.start();
                break;
            }
            case 30:
                if (KeyHandler.getKeyState(1) != 0) {
                    this.moveSelection(1);
                }
                else if (KeyHandler.getKeyState(2) != 0) {
                    this.moveSelection(2);
                }
                else if (KeyHandler.getKeyState(4) != 0 && this.selection == 0) {
                    --this.amount;
                    if (this.amount <= 0) {
                        this.amount = 1;
                        return;
                    }
                }
                else if (KeyHandler.getKeyState(8) != 0 && this.selection == 0) {
                    ++this.amount;
                    if (this.amount > this.maxAmount) {
                        this.amount = this.maxAmount;
                        return;
                    }
                }
                else if (KeyHandler.getKeyState(131088) != 0) {
                    if (this.selection == 1) {
                        this.setState(10);
                        return;
                    }
                    // Levels above 30 select the mirrored board. Amount 35 gives difficulty 5
                    // mirrored, and amount 12 gives difficulty 12 unmirrored.
                    if (this.amount > 30) {
                        Board.difficulty = this.amount - 30;
                        GameCanvas.setMirrored(true);
                    }
                    else {
                        Board.difficulty = this.amount;
                        GameCanvas.setMirrored(false);
                    }
                    Board.practice = true;
                    GameScreen.live.startLevel();
                    this.setState(9);
                    // Cleared after setState(9), so the practice level starts without the pending
                    // transition.
                    GameCanvas.stage.pendingTransition = false;
                    return;
                }
                return;
        }
    }
    
    private void drawBackground(final Graphics graphics) {
        // Full-screen background image 78 drawn at the origin; every menu state except 0, 1 and 26
        // draws it first.
        this.owner.images.drawImage(graphics, 78, 0, 0);
    }
    
    private void handleTextInput(final StringBuffer sb) {
        // Handles at most one key per frame, checked in this order. Key mask 4456448 deletes the
        // last character and ends any letter in progress.
        if (KeyHandler.getKeyState(4456448) != 0) {
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
                MenuScreen.startNewChar = true;
            }
            return;
        }
        if (KeyHandler.getKeyState(64) != 0) {
            // Keys 64 and 256 append the digits 0 and 1 directly, within the buffer's cap, and end
            // the multi-tap cycle.
            if ((sb == MenuScreen.nameBuffer && sb.length() < 10) || (sb == MenuScreen.initialsBuffer && sb.length() < 3)) {
                sb.append('0');
            }
            MenuScreen.lastKeyCode = 64;
            MenuScreen.startNewChar = true;
            return;
        }
        if (KeyHandler.getKeyState(256) != 0) {
            if ((sb == MenuScreen.nameBuffer && sb.length() < 10) || (sb == MenuScreen.initialsBuffer && sb.length() < 3)) {
                sb.append('1');
            }
            MenuScreen.lastKeyCode = 256;
            MenuScreen.startNewChar = true;
            return;
        }
        if (KeyHandler.getKeyState(512) != 0) {
            // Pressing a different letter key while a letter is still cycling commits it, so this
            // key starts a new character.
            if (MenuScreen.lastKeyIndex != -1 && MenuScreen.lastKeyCode != 512) {
                MenuScreen.startNewChar = true;
                MenuScreen.lastKeyIndex = -1;
            }
            cycleLetter(abcKeys, sb);
            MenuScreen.lastKeyCode = 512;
            return;
        }
        if (KeyHandler.getKeyState(1024) != 0) {
            if (MenuScreen.lastKeyIndex != -1 && MenuScreen.lastKeyCode != 1024) {
                MenuScreen.startNewChar = true;
                MenuScreen.lastKeyIndex = -1;
            }
            cycleLetter(defKeys, sb);
            MenuScreen.lastKeyCode = 1024;
            return;
        }
        if (KeyHandler.getKeyState(2048) != 0) {
            if (MenuScreen.lastKeyIndex != -1 && MenuScreen.lastKeyCode != 2048) {
                MenuScreen.startNewChar = true;
                MenuScreen.lastKeyIndex = -1;
            }
            cycleLetter(ghiKeys, sb);
            MenuScreen.lastKeyCode = 2048;
            return;
        }
        if (KeyHandler.getKeyState(4096) != 0) {
            if (MenuScreen.lastKeyIndex != -1 && MenuScreen.lastKeyCode != 4096) {
                MenuScreen.startNewChar = true;
                MenuScreen.lastKeyIndex = -1;
            }
            cycleLetter(jklKeys, sb);
            MenuScreen.lastKeyCode = 4096;
            return;
        }
        if (KeyHandler.getKeyState(8192) != 0) {
            if (MenuScreen.lastKeyIndex != -1 && MenuScreen.lastKeyCode != 8192) {
                MenuScreen.startNewChar = true;
                MenuScreen.lastKeyIndex = -1;
            }
            cycleLetter(mnoKeys, sb);
            MenuScreen.lastKeyCode = 8192;
            return;
        }
        if (KeyHandler.getKeyState(16384) != 0) {
            if (MenuScreen.lastKeyIndex != -1 && MenuScreen.lastKeyCode != 16384) {
                MenuScreen.startNewChar = true;
                MenuScreen.lastKeyIndex = -1;
            }
            cycleLetter(pqrsKeys, sb);
            MenuScreen.lastKeyCode = 16384;
            return;
        }
        if (KeyHandler.getKeyState(32768) != 0) {
            if (MenuScreen.lastKeyIndex != -1 && MenuScreen.lastKeyCode != 32768) {
                MenuScreen.startNewChar = true;
                MenuScreen.lastKeyIndex = -1;
            }
            cycleLetter(tuvKeys, sb);
            MenuScreen.lastKeyCode = 32768;
            return;
        }
        if (KeyHandler.getKeyState(65536) != 0) {
            if (MenuScreen.lastKeyIndex != -1 && MenuScreen.lastKeyCode != 65536) {
                MenuScreen.startNewChar = true;
                MenuScreen.lastKeyIndex = -1;
            }
            cycleLetter(wxyzKeys, sb);
            MenuScreen.lastKeyCode = 65536;
            return;
        }
    }
    
    // Multi-tap entry: repeated presses of one key replace the last letter until the timeout runs out.
    private static void cycleLetter(final char[] letters, final StringBuffer sb) {
        // Wraps through the table. With pqrsKeys, index 4 gives '7' and the next press gives 'P'
        // again.
        ++MenuScreen.lastKeyIndex;
        if (MenuScreen.lastKeyIndex >= letters.length) {
            MenuScreen.lastKeyIndex = 0;
        }
        // For the 10-character buffer, each press appends the key's digit (the last table entry)
        // and the cycle resets.
        if (sb == MenuScreen.nameBuffer) {
            if (MenuScreen.nameBuffer.length() < 10) {
                MenuScreen.nameBuffer.append(letters[letters.length - 1]);
            }
            MenuScreen.lastKeyIndex = -1;
            return;
        }
        // Initials: the first press of a cycle appends, within 3 characters. Later presses of the
        // same key before the timeout replace the last character, so pressing 512 twice gives 'B'.
        if (MenuScreen.startNewChar || MenuScreen.initialsBuffer.length() == 0) {
            if (sb.length() < 3) {
                sb.append(letters[MenuScreen.lastKeyIndex]);
            }
        }
        else {
            sb.setCharAt(MenuScreen.initialsBuffer.length() - 1, letters[MenuScreen.lastKeyIndex]);
        }
        // Ten frames of update in state 12 before the character is committed.
        MenuScreen.charTimeout = 10;
        MenuScreen.startNewChar = false;
    }
    
    private static void drawHighlight(final Graphics graphics, final int width, final int y) {
        graphics.setColor(16742144);
        // Bar centred on the screen, 10 pixels wider than the text on each side and one glyph
        // tall, drawn under the text.
        graphics.fillRect((GameCanvas.screenWidth - width >> 1) - 10, y, width + 20, GameCanvas.fontSmall.glyphHeight);
    }
    
    private void drawTitleScreen(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Clears the screen and centres the current intro image, 60 for the first and 61 for the
        // second.
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1);
        final int x = GameCanvas.screenWidth - this.owner.images.getImageWidth(60 + this.introCount) >> 1;
        final int y = GameCanvas.screenHeight - this.owner.images.getImageHeight(60 + this.introCount) >> 1;
        this.owner.images.drawImage(graphics, 60 + this.introCount, x, y);
    }
    
    private void drawSplash(final Graphics graphics) {
        graphics.setColor(16742144);
        // Fills the screen, draws image 64 at the origin, and draws a text range centred two glyph
        // heights above the bottom edge.
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.owner.images.drawImage(graphics, 64, 0, 0);
        GameCanvas.fontSmall.drawRange(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 2 * GameCanvas.fontSmall.glyphHeight, 2, 14, 0, true, GameCanvas.fontSmall.glyphHeight);
    }
    
    private void drawMenu(final Graphics graphics) {
        // Two layouts: the first-run list starts at y 113 and the others at 148, with 25 more
        // pixels when a title is shown. Row i sits at base + (i+1)·glyphHeight + 10, so with glyph
        // height 20 and no title, row 0 is at 148+20+10 = 178.
        if (this.items == this.firstRunLanguageItems) {
            if (this.titleVisible) {
                GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 113 + GameCanvas.fontSmall.glyphHeight, this.titleId);
            }
            for (int i = 0; i < this.items.length; ++i) {
                if (this.titleVisible) {
                    GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 138 + (i + 1) * GameCanvas.fontSmall.glyphHeight + 10, this.items[i][0]);
                }
                else {
                    GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 113 + (i + 1) * GameCanvas.fontSmall.glyphHeight + 10, this.items[i][0]);
                }
            }
        }
        else {
            if (this.titleVisible) {
                GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 148 + GameCanvas.fontSmall.glyphHeight, this.titleId);
            }
            for (int j = 0; j < this.items.length; ++j) {
                if (this.titleVisible) {
                    GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 173 + (j + 1) * GameCanvas.fontSmall.glyphHeight + 10, this.items[j][0]);
                }
                else {
                    GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 148 + (j + 1) * GameCanvas.fontSmall.glyphHeight + 10, this.items[j][0]);
                }
            }
        }
        // Left footer label 89 and no right label.
        this.drawFooter(graphics, 89, -1);
    }
    
    /**
     * Must be drawn before drawMenu so the text lands on top of the bar. It uses the same row y
     * formula as drawMenu and the width of the selected item's text.
     */
    private void drawSelection(final Graphics graphics) {
        graphics.setColor(16742144);
        final int itemWidth = GameCanvas.fontSmall.measureStringAt(this.items[this.selection][0]);
        if (this.items == this.firstRunLanguageItems) {
            if (this.titleVisible) {
                graphics.fillRect((GameCanvas.screenWidth >> 1) - (itemWidth >> 1), 138 + (this.selection + 1) * GameCanvas.fontSmall.glyphHeight + 10, itemWidth, GameCanvas.fontSmall.glyphHeight);
            }
            else {
                graphics.fillRect((GameCanvas.screenWidth >> 1) - (itemWidth >> 1), 113 + (this.selection + 1) * GameCanvas.fontSmall.glyphHeight + 10, itemWidth, GameCanvas.fontSmall.glyphHeight);
            }
        }
        else if (this.titleVisible) {
            graphics.fillRect((GameCanvas.screenWidth >> 1) - (itemWidth >> 1), 173 + (this.selection + 1) * GameCanvas.fontSmall.glyphHeight + 10, itemWidth, GameCanvas.fontSmall.glyphHeight);
        }
        else {
            graphics.fillRect((GameCanvas.screenWidth >> 1) - (itemWidth >> 1), 148 + (this.selection + 1) * GameCanvas.fontSmall.glyphHeight + 10, itemWidth, GameCanvas.fontSmall.glyphHeight);
        }
    }
    
    private void moveSelection(final int direction) {
        if (direction == 1) {
            --this.selection;
        }
        else if (direction == 2) {
            ++this.selection;
        }
        // States 10 and 12 wrap on fixed row counts (4 and 3) because their rows are drawn
        // directly. State 12 shares inputItems, which has four rows, so items.length would allow
        // one row too many.
        if (MenuScreen.state == 10 || MenuScreen.state == 12) {
            if (MenuScreen.state == 10) {
                if (this.selection >= 4) {
                    this.selection = 0;
                }
                else if (this.selection < 0) {
                    this.selection = 3;
                }
            }
            else if (this.selection > 2) {
                this.selection = 0;
            }
            else if (this.selection < 0) {
                this.selection = 2;
            }
        }
        else if (this.selection >= this.items.length) {
            this.selection = 0;
        }
        else if (this.selection < 0) {
            this.selection = this.items.length - 1;
        }
    }
    
    private void drawScroll(final Graphics graphics) {
        int moreText = 0;
        if (this.leftPanelActive) {
            // Draws a seven-line window of text range 15, or 16 for the second block, just below
            // where up-arrow image 73 sits. A nonzero result is treated as more text left below.
            moreText = GameCanvas.fontSmall.drawRange(graphics, 4, 147 + this.owner.images.getImageHeight(73) + 1, 0 - this.leftScroll, 7 - this.leftScroll, 15, 0, false, GameCanvas.fontSmall.glyphHeight);
        }
        else {
            moreText = GameCanvas.fontSmall.drawRange(graphics, 4, 147 + this.owner.images.getImageHeight(73) + 1, 0 - this.rightScroll, 7 - this.rightScroll, 16, 0, false, GameCanvas.fontSmall.glyphHeight);
        }
        this.drawFooter(graphics, 20, -1);
        final int imageWidth = this.owner.images.getImageWidth(74);
        // Down-arrow image 74 is shown while text remains, and always in the first block because
        // the second block still follows.
        if (moreText != 0 || this.leftPanelActive) {
            this.owner.images.drawImage(graphics, 74, GameCanvas.screenWidth - imageWidth >> 1, GameCanvas.screenHeight - this.owner.images.getImageHeight(74));
        }
        // Up-arrow image 73 appears once the first block is scrolled or the second block is shown.
        if (this.leftScroll != 0 || !this.leftPanelActive) {
            this.owner.images.drawImage(graphics, 73, GameCanvas.screenWidth - imageWidth >> 1, 147);
        }
        // No more text: update switches blocks or stops scrolling on the next down key.
        if (moreText == 0) {
            this.animating = true;
            return;
        }
        if ((this.leftPanelActive && 0 - this.leftScroll == 0) || (!this.leftPanelActive && 0 - this.rightScroll == 0)) {
            this.scrollAtEnd = true;
            this.animating = false;
        }
    }
    
    private void drawSavedSlots(final Graphics graphics) {
        graphics.setColor(16742144);
        for (int i = 0; i < 3; ++i) {
            // Occupied slots show their stored name bytes and empty ones show text 58, with a back
            // row (text 19) below.
            if (this.savedNames[i][0] != 0) {
                GameCanvas.fontSmall.drawText(graphics, GameCanvas.screenWidth >> 1, 148 + (i + 1) * GameCanvas.fontSmall.glyphHeight + 9, this.savedNames[i]);
            }
            else {
                GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 148 + (i + 1) * GameCanvas.fontSmall.glyphHeight + 9, 58);
            }
        }
        GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 148 + 4 * GameCanvas.fontSmall.glyphHeight + 9, 19);
        // The footer label appears only when confirming the row would do something: the back row,
        // an occupied slot, or any slot during the new-game flow.
        if (this.selection >= 3 || this.savedNames[this.selection][0] != 0 || this.entryPending) {
            this.drawFooter(graphics, 89, -1);
        }
    }
    
    private void drawPinEntry(final Graphics graphics) {
        this.drawBackground(graphics);
        // Rows at 148 + n·glyphHeight: n=0 prompt, 1 initials, 2 confirm (text 54), 3 back (text
        // 19). The bar for the selected row is drawn before its text.
        GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 148 + 0 * GameCanvas.fontSmall.glyphHeight, 30);
        final int textWidth = GameCanvas.fontSmall.measureBuffer(MenuScreen.initialsBuffer);
        if (0 == this.selection) {
            drawHighlight(graphics, textWidth, 148 + 1 * GameCanvas.fontSmall.glyphHeight);
        }
        if (1 == this.selection) {
            drawHighlight(graphics, GameCanvas.fontSmall.measureAt(54, 0), 148 + 2 * GameCanvas.fontSmall.glyphHeight);
        }
        if (2 == this.selection) {
            drawHighlight(graphics, GameCanvas.fontSmall.measureAt(19, 0), 148 + 3 * GameCanvas.fontSmall.glyphHeight);
        }
        GameCanvas.fontSmall.drawCentered(graphics, GameCanvas.screenWidth >> 1, 148 + 1 * GameCanvas.fontSmall.glyphHeight, MenuScreen.initialsBuffer);
        GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 148 + 2 * GameCanvas.fontSmall.glyphHeight, 54);
        GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 148 + 3 * GameCanvas.fontSmall.glyphHeight, 19);
        // Left label 89 only when the selected row acts: back, or confirm with at least one
        // character. Right label 21 only while the field row has text to edit.
        if (2 == this.selection || (MenuScreen.initialsBuffer.length() > 0 && 1 == this.selection)) {
            this.drawFooter(graphics, 89, -1);
        }
        if (0 == this.selection && MenuScreen.initialsBuffer.length() > 0) {
            this.drawFooter(graphics, -1, 21);
        }
        // Blinking cursor under the last entered letter
        if (this.cursorBlink && this.selection == 0) {
            final StringBuffer lastChar = new StringBuffer();
            lastChar.append(MenuScreen.initialsBuffer.toString());
            int cursorOffset = 0;
            // The cursor is as wide as the last character and sits under it. Centred text ends at
            // center + textWidth/2, so subtracting cursorWidth puts the cursor under that final
            // glyph.
            if (lastChar.length() > 0) {
                lastChar.delete(0, lastChar.length() - 1);
            }
            else {
                // For an empty field, the width of a space is used and shifted right by half the
                // space advance plus 5 pixels.
                lastChar.append(" ");
                cursorOffset += GameCanvas.fontSmall.spaceAdvance >> 1;
                cursorOffset += 5;
            }
            final int cursorWidth = GameCanvas.fontSmall.measureBuffer(lastChar);
            graphics.setColor(16777215);
            graphics.fillRect((GameCanvas.screenWidth >> 1) + (textWidth >> 1) + cursorOffset - cursorWidth, 148 + 1 * GameCanvas.fontSmall.glyphHeight + GameCanvas.fontSmall.glyphHeight, cursorWidth, 2);
        }
    }
    
    private void drawAbout(final Graphics graphics) {
        boolean hasMore = true;
        // The first page shows the JAD properties MIDlet-Name, MIDlet-Version (prefixed "v") and
        // MIDlet-Vendor on rows 0, 3 and 5 below the arrow area.
        if (this.scrollY == 0 && this.scrollAtEnd) {
            GameCanvas.fontSmall.drawCentered(graphics, GameCanvas.screenWidth >> 1, 147 + this.owner.images.getImageHeight(73) + 1, GameCanvas.midlet.getAppProperty("MIDlet-Name"));
            GameCanvas.fontSmall.drawCentered(graphics, GameCanvas.screenWidth >> 1, 147 + GameCanvas.fontSmall.glyphHeight * 3 + this.owner.images.getImageHeight(73) + 1, new StringBuffer().append("v").append(GameCanvas.midlet.getAppProperty("MIDlet-Version")).toString());
            GameCanvas.fontSmall.drawCentered(graphics, GameCanvas.screenWidth >> 1, 147 + GameCanvas.fontSmall.glyphHeight * 5 + this.owner.images.getImageHeight(73) + 1, GameCanvas.midlet.getAppProperty("MIDlet-Vendor"));
        }
        else {
            this.owner.images.drawImage(graphics, 73, GameCanvas.screenWidth - this.owner.images.getImageWidth(73) >> 1, 147);
            // Otherwise it draws the up arrow and a seven-line window of text range 13 from line
            // -scrollY, and keeps drawRange's result to decide on the down arrow.
            hasMore = (GameCanvas.fontSmall.drawRange(graphics, 4, 147 + this.owner.images.getImageHeight(73) + 1, 0 - this.scrollY, 7 - this.scrollY, 13, 0, false, GameCanvas.fontSmall.glyphHeight) != 0);
        }
        this.drawFooter(graphics, 20, -1);
        if (hasMore) {
            this.owner.images.drawImage(graphics, 74, GameCanvas.screenWidth - this.owner.images.getImageWidth(74) >> 1, GameCanvas.screenHeight - this.owner.images.getImageHeight(74));
        }
        // update reads this: true stops further scrolling down.
        this.animating = !hasMore;
    }
    
    protected final void paint(final Graphics graphics) {
        switch (MenuScreen.state) {
            case 0: {
                this.drawTitleScreen(graphics);
                return;
            }
            case 1: {
                this.drawSplash(graphics);
                return;
            }
            case 2:
            case 3:
            case 4:
            case 6:
            case 11:
            case 23:
            case 26:
            case 28: {
                // List states: the background is redrawn on a forced or key-driven refresh, but
                // state 26 fills a solid colour instead of the background image.
                if (this.fullRedraw || MenuScreen.needsRedraw) {
                    if (MenuScreen.state == 26) {
                        graphics.setColor(6577265);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    else {
                        this.drawBackground(graphics);
                    }
                    this.fullRedraw = false;
                }
                if (MenuScreen.needsRedraw) {
                    this.drawSelection(graphics);
                    this.drawMenu(graphics);
                    MenuScreen.needsRedraw = false;
                    return;
                }
                break;
            }
            case 7: {
                // Scrolling states clear everything from y 147 down. The clip stays set, so text
                // drawn next is limited to that lower area until drawFooter resets the clip.
                if (this.fullRedraw || MenuScreen.needsRedraw) {
                    this.drawBackground(graphics);
                    graphics.setColor(0);
                    graphics.setClip(0, 147, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.fullRedraw = false;
                }
                if (MenuScreen.needsRedraw) {
                    this.drawScroll(graphics);
                    MenuScreen.needsRedraw = false;
                    return;
                }
                break;
            }
            case 8: {
                if (this.fullRedraw || MenuScreen.needsRedraw) {
                    this.drawBackground(graphics);
                    graphics.setColor(0);
                    graphics.setClip(0, 147, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.fullRedraw = false;
                }
                if (MenuScreen.needsRedraw) {
                    this.drawAbout(graphics);
                    MenuScreen.needsRedraw = false;
                    return;
                }
                break;
            }
            case 10: {
                if (this.fullRedraw || MenuScreen.needsRedraw) {
                    this.drawBackground(graphics);
                    this.fullRedraw = false;
                }
                if (MenuScreen.needsRedraw) {
                    this.drawSelection(graphics);
                    this.drawSavedSlots(graphics);
                    MenuScreen.needsRedraw = false;
                    return;
                }
                break;
            }
            case 12: {
                // Name entry repaints fully every frame so the blinking cursor and multi-tap
                // changes show without needsRedraw.
                this.drawBackground(graphics);
                this.drawPinEntry(graphics);
                return;
            }
            case 25: {
                this.drawBackground(graphics);
                final byte glyphHeight = GameCanvas.fontSmall.glyphHeight;
                graphics.setColor(16777215);
                // Rows that fit between y 147 and the bottom after two arrow heights, minus one.
                // With screen height 416, arrow height 10 and glyph height 20: (416-147-20)/20 =
                // 12, minus 1 gives 11.
                final int visibleRows = (GameCanvas.screenHeight - 147 - 2 * this.owner.images.getImageHeight(74)) / glyphHeight - 1;
                // Keeps the last page full. With 15 scores and 11 visible rows, listOffset cannot
                // go above 4.
                this.listOffset = ((this.listOffset > MenuScreen.highScores.count - visibleRows) ? (MenuScreen.highScores.count - visibleRows) : this.listOffset);
                for (int i = this.listOffset; i < ((visibleRows + this.listOffset >= MenuScreen.highScores.count) ? MenuScreen.highScores.count : (visibleRows + this.listOffset)); ++i) {
                    final byte[] scoreText = new byte[15];
                    GameCanvas.fontSmall.writeNumber(MenuScreen.highScores.scores[i], scoreText, 0);
                    // " : " separator in font glyph codes, zero-terminated
                    final byte[] separator = new byte[4];
                    separator[0] = GameCanvas.fontSmall.charMap[32];
                    separator[1] = GameCanvas.fontSmall.charMap[58];
                    separator[2] = GameCanvas.fontSmall.charMap[32];
                    separator[3] = 0;
                    final int scoreLength = BitmapFont.lengthOf(scoreText);
                    final int separatorLength = BitmapFont.lengthOf(separator);
                    final int nameLength = BitmapFont.lengthOf(MenuScreen.highScores.entries[i]);
                    // Builds one zero-terminated glyph line: score digits, separator, then the
                    // name bytes, copied without their terminators, into a 50-byte buffer.
                    final byte[] line = new byte[50];
                    System.arraycopy(scoreText, 0, line, 0, scoreLength);
                    System.arraycopy(separator, 0, line, scoreLength, separatorLength);
                    System.arraycopy(MenuScreen.highScores.entries[i], 0, line, scoreLength + separatorLength, nameLength);
                    line[scoreLength + separatorLength + nameLength] = 0;
                    GameCanvas.fontSmall.drawText(graphics, GameCanvas.screenWidth >> 1, 147 + glyphHeight + this.owner.images.getImageHeight(74) + (glyphHeight + 1) * (i - this.listOffset), line);
                }
                // Redraws the background only in the top strip and bottom strip, so scrolled rows
                // drawn there are covered before the header text 49 and the arrows go on top.
                graphics.setClip(0, 0, GameCanvas.screenWidth, 147 + glyphHeight + this.owner.images.getImageHeight(74));
                this.owner.images.drawImageInClip(graphics, 78, 0, 0);
                GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 147, 49);
                graphics.setClip(0, GameCanvas.screenHeight - glyphHeight, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.owner.images.drawImageInClip(graphics, 78, 0, 0);
                final int arrowWidth = this.owner.images.getImageWidth(74);
                // Down arrow while rows remain below the window, and up arrow while rows are
                // hidden above it.
                if (this.listOffset < MenuScreen.highScores.count - visibleRows) {
                    this.owner.images.drawImage(graphics, 74, GameCanvas.screenWidth - arrowWidth >> 1, GameCanvas.screenHeight - glyphHeight);
                }
                if (this.listOffset > 0) {
                    this.owner.images.drawImage(graphics, 73, GameCanvas.screenWidth - arrowWidth >> 1, 147 + glyphHeight);
                }
                this.drawFooter(graphics, 20, -1);
                break;
            }
            case 30: {
                this.drawBackground(graphics);
                final int padding = 0;
                graphics.setColor(16777215);
                final int marginX = 0;
                final int marginY = 0;
                int highlightWidth;
                // Highlight width is fixed: 25 pixels for the number row and 122 for the back row.
                if (this.selection == 0) {
                    highlightWidth = 25;
                }
                else {
                    highlightWidth = 122;
                }
                GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 147, 90);
                graphics.setColor(16742144);
                graphics.fillRect((GameCanvas.screenWidth >> 1) - (highlightWidth >> 1), 147 + (this.selection + 1) * GameCanvas.fontSmall.glyphHeight, highlightWidth, GameCanvas.fontSmall.glyphHeight);
                GameCanvas.fontSmall.writeNumber(this.amount, this.amountText, 0);
                GameCanvas.fontSmall.drawText(graphics, GameCanvas.screenWidth >> 1, 147 + 1 * GameCanvas.fontSmall.glyphHeight, this.amountText);
                final int arrowWidth = this.owner.images.getImageWidth(88);
                // The left arrow appears only when the level can go lower, and the right arrow
                // only when it can go higher; they sit 20 pixels either side of the screen centre.
                if (this.amount > 1) {
                    this.owner.images.drawImage(graphics, 87, (GameCanvas.screenWidth - arrowWidth >> 1) - 20, 147 + 1 * GameCanvas.fontSmall.glyphHeight + (GameCanvas.fontSmall.glyphHeight - this.owner.images.getImageHeight(88)) / 2);
                }
                if (this.amount < this.maxAmount) {
                    this.owner.images.drawImage(graphics, 88, (GameCanvas.screenWidth - arrowWidth >> 1) + 20, 147 + 1 * GameCanvas.fontSmall.glyphHeight + (GameCanvas.fontSmall.glyphHeight - this.owner.images.getImageHeight(88)) / 2);
                }
                GameCanvas.fontSmall.drawStringAt(graphics, GameCanvas.screenWidth >> 1, 147 + 2 * GameCanvas.fontSmall.glyphHeight, 19);
                this.drawFooter(graphics, 89, -1);
                return;
            }
            default: {}
        }
    }
    
    private void drawFooter(final Graphics graphics, int leftLabel, int rightLabel) {
        // Resets the clip so footer labels show even after a state drew with a narrower clip.
        graphics.setClip(0, 0, 352, 416);
        // Some handsets have their soft keys the other way round
        if (GameCanvas.softkeySwap) {
            final int swap = leftLabel;
            leftLabel = rightLabel;
            rightLabel = swap;
        }
        // A label of -1 means that side stays empty. The left label is drawn 2 pixels from the
        // left edge; the right label is measured so it ends 2 pixels from the right edge.
        if (leftLabel != -1) {
            GameCanvas.fontNumbers.drawStringAt2(graphics, 2, this.bottomY, leftLabel);
        }
        if (rightLabel != -1) {
            GameCanvas.fontNumbers.drawStringAt2(graphics, GameCanvas.screenWidth - GameCanvas.fontNumbers.measureStringAt(rightLabel) - 2, this.bottomY, rightLabel);
        }
    }
}

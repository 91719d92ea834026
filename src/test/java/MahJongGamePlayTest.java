/*
 * Plays one running MahJong Quest by key presses in a fixed order. Each test starts from the state
 * the previous one left, and pair, values and saved carry results between them. Helpers reach game
 * statics and Board's private rules by reflection, list free tiles, find pairs and solve a level
 * on a copy of the board. Phone.await blocks until the game reaches a state. The run covers a new
 * game, picking, hints, undo, the pause menu, save and continue, practice, level ends, time-outs,
 * game over, debug codes and the mirrored quest.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phone.Phone;

/** A MahJong Quest game played by keys on one running MIDlet: new game, play, pause, save and continue, practice. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MahJongGamePlayTest {

    /**
     * The game screen is read fresh on each call, since the game may replace it.
     */
    static GameScreen gs() {
        return GameCanvas.stage;
    }

    static Board live() {
        return GameScreen.live;
    }

    /**
     * Board's declared methods, keyed by name plus parameter count and filled on the first call;
     * overloads with the same count share a key, and the last one found wins.
     */
    static final java.util.Map<String, Method> METHODS = new java.util.HashMap<>();

    /** Calls one of the board's own (private) rules. */
    static Object call(String name, Object... args) {
        try {
            if (METHODS.isEmpty())
                for (Method m : Board.class.getDeclaredMethods()) {
                    m.setAccessible(true);
                    METHODS.put(m.getName() + m.getParameterCount(), m);
                }
            // Invoked on the live board; any reflection failure becomes a test failure.
            return METHODS.get(name + args.length).invoke(live(), args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean sel(int x, int y, int z) {
        return (Boolean) call("isSelectable", x, y, z);
    }

    static boolean comb(int a, int b) {
        return (Boolean) call("canCombine", a, b);
    }

    /**
     * Tile value at p = {x, y, z}; 0 is an empty cell.
     */
    static int at(int[] p) {
        return Board.board[p[0]][p[1]][p[2]];
    }

    /**
     * Waits at most 5 s for the game screen's state.
     */
    static void awaitState(int state) {
        Phone.await("game state " + state, 5000, () -> gs().state == state);
    }

    /** Types the initials on the keypad and starts a new game in the slot, through story 140 and intro 150 to play. */
    static void newGame(int slot, int... keys) {
        // The cursor must already stand on New game.
        Phone.press(Phone.FIRE); // New game
        Phone.await("slots", 3000, () -> MenuScreen.state == 10);
        for (int i = 0; i < slot; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // A used slot asks first; in state 11, Yes is one row below the cursor.
        if (MenuScreen.state == 11) {
            Phone.press(Phone.DOWN, Phone.FIRE); // overwrite: yes
        }
        Phone.await("initials", 3000, () -> MenuScreen.state == 12);
        // A 0 in keys is a one-second pause, not a keypad press, so the next press of the same key
        // starts a new letter.
        for (int k : keys) {
            if (k == 0)
                Phone.sleep(1000); // multi-tap: the next key starts a new letter
            else
                Phone.press(k);
        }
        // DOWN then FIRE confirms the initials.
        Phone.press(Phone.DOWN, Phone.FIRE);
        awaitState(12);
        // Every new game starts at level 1.
        assertEquals(1, Board.difficulty);
        Phone.press(Phone.FIRE); // story 140
        awaitState(9);
        Phone.press(Phone.FIRE); // intro 150
        awaitState(2);
    }

    /** Moves the cursor with the arrow keys onto the tile. */
    static void moveTo(int[] p) {
        // Moves along x first, then along y, one press at a time and at most 40 presses; z is
        // never steered, so the loop succeeds only when the cursor's own layer matches once x and
        // y do.
        for (int i = 0; i < 40; i++) {
            Board b = live();
            if (b.cursorX == p[0] && b.cursorY == p[1] && b.cursorZ == p[2]) {
                return;
            }
            Phone.press(b.cursorX != p[0] ? (b.cursorX < p[0] ? Phone.RIGHT : Phone.LEFT) : (b.cursorY < p[1] ? Phone.DOWN : Phone.UP));
        }
        fail("cursor did not reach " + p[0] + "," + p[1] + "," + p[2]);
    }

    static void pick(int[]... tiles) {
        for (int[] p : tiles) {
            moveTo(p);
            Phone.press(Phone.FIRE);
        }
    }

    /**
     * Every occupied cell of the 15x11x6 grid that Board's isSelectable accepts.
     */
    static List<int[]> free() {
        List<int[]> free = new ArrayList<>();
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 11; y++)
                for (int z = 0; z < 6; z++)
                    if (Board.board[x][y][z] > 0 && sel(x, y, z))
                        free.add(new int[] { x, y, z });
        return free;
    }

    /** A free pair of the given kind of match: the goal pair (43/44) or two plain tiles. */
    static int[][] freePair(boolean goal) {
        // Values 43-45 count as goal tiles and values below 43 as plain ones; 46 and up are left
        // out. Returns null when no such pair is free.
        List<int[]> free = free();
        for (int[] p : free)
            for (int[] q : free)
                if (p != q && at(p) < 46 && at(q) < 46 && (at(p) >= 43) == goal && comb(at(p), at(q)))
                    return new int[][] { p, q };
        return null;
    }

    /**
     * A fixed seed makes the solver pick the same moves on every run.
     */
    static final Random RND = new Random(3);

    /**
     * Plays the board on a copy by the game's own rules (free matching pairs, a free special used alone, dynamite on an
     * uncovered brick) until the goal pair is free; returns the moves, the goal pair last, or null.
     */
    static List<int[][]> solve() {
        // Board.board is swapped for each attempt's copy so that free() and Board's rules see it;
        // finally puts the real board back even when a call fails.
        byte[][][] start = Board.board;
        try {
            // Up to 300 randomized playouts; a dead end starts over on a fresh copy.
            for (int t = 0; t < 300; t++) {
                byte[][][] b = new byte[15][11][];
                for (int x = 0; x < 15; x++)
                    for (int y = 0; y < 11; y++)
                        b[x][y] = start[x][y].clone();
                Board.board = b;
                List<int[][]> moves = new ArrayList<>();
                while (true) {
                    List<int[]> free = free();
                    List<int[][]> options = new ArrayList<>();
                    int[][] goal = null;
                    for (int[] p : free) {
                        // Value 49 pairs with every uncovered 46 as a two-tile move.
                        if (at(p) == 49)
                            for (int x = 0; x < 15; x++)
                                for (int y = 0; y < 11; y++)
                                    for (int z = 0; z < 6; z++)
                                        if (b[x][y][z] == 46 && !(Boolean) call("isCovered", x, y, z))
                                            options.add(new int[][] { p, { x, y, z } });
                        // Other values above 46 are moves on their own.
                        if (at(p) > 46 && at(p) != 49)
                            options.add(new int[][] { p });
                        // A matching goal pair ends the search at once and is returned last; other
                        // pairs become options.
                        for (int[] q : free)
                            if (p != q && at(p) < 46 && at(q) < 46 && comb(at(p), at(q))) {
                                if (at(p) >= 43)
                                    goal = new int[][] { p, q };
                                else
                                    options.add(new int[][] { p, q });
                            }
                    }
                    if (goal != null) {
                        moves.add(goal);
                        return moves;
                    }
                    if (options.isEmpty())
                        break;
                    // Starts from a random option, then prefers tiles that hold more tiles down
                    // and sit higher: score = random 0-7 plus 8 × (16 × holding + z) per tile,
                    // with one option in four skipped by chance. e.g. one tile holding 2 at z 1
                    // scores 8 × 33 = 264 plus the random part.
                    int[][] best = options.get(RND.nextInt(options.size()));
                    int top = -1;
                    for (int[][] o : options) {
                        int score = RND.nextInt(8);
                        for (int[] p : o)
                            score += (holding(b, p) * 16 + p[2]) * 8;
                        if (RND.nextInt(4) != 0 && score > top) {
                            top = score;
                            best = o;
                        }
                    }
                    moves.add(best);
                    // Played tiles are only zeroed on the copy.
                    for (int[] p : best)
                        b[p[0]][p[1]][p[2]] = 0;
                }
            }
            return null;
        } finally {
            Board.board = start;
        }
    }

    /** How many tiles this one holds down: those it covers and those beside it. */
    static int holding(byte[][][] b, int[] p) {
        // Counts occupied cells within one row either way: on the layer below, within one column
        // either side, and on its own layer, exactly two columns away. e.g. for x 5, z 1: x 4-6 at
        // z 0, and x 3 or 7 at z 1.
        int n = 0;
        for (int x = Math.max(0, p[0] - 2); x <= Math.min(14, p[0] + 2); x++)
            for (int y = Math.max(0, p[1] - 1); y <= Math.min(10, p[1] + 1); y++)
                for (int z = Math.max(0, p[2] - 1); z <= p[2]; z++)
                    n += b[x][y][z] > 0 && (z < p[2] ? Math.abs(x - p[0]) <= 1 : Math.abs(x - p[0]) == 2) ? 1 : 0;
        return n;
    }

    @BeforeAll
    static void start() {
        // The MIDlet starts once for the whole class and is left on the main menu.
        Phone.start("MahJongQuest");
        MahJongStartTest.toMainMenu();
    }

    @Test
    @Order(1)
    void newGameTakesInitialsByMultiTapThenStoryIntroAndPlay() {
        // 2,2 = B; 3 = D; 4 = G; a fourth letter is refused; right soft deletes the G
        newGame(0, '2', '2', 0, '3', 0, '4', 0, '5', 0, Phone.RIGHT_SOFT);
        // The first three bytes of record name0 must match the encoded initials.
        byte[] name = MahJongStartTest.record("name0", 16);
        assertArrayEquals(GameCanvas.fontSmall.encodeString("BD"), java.util.Arrays.copyOf(name, 3));
        assertEquals(5, Board.lives);
        assertEquals(570, Board.timeLeft, "the clock waits for the first tile");
    }

    /**
     * Expected score of a tile value: 1-27 give their rank within a suit of nine (e.g. 12 gives
     * (11 % 9) + 1 = 3), 28-34 give 10, higher values 15.
     */
    static int points(int v) {
        return v <= 27 ? (v - 1) % 9 + 1 : v <= 34 ? 10 : 15;
    }

    /**
     * Reads a private field; a null owner means a static field of GameScreen.
     */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = (owner == null ? GameScreen.class : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The number as fontNumbers writes it into 10 bytes, the form the screen's text fields are
     * compared in.
     */
    static byte[] digits(int n) {
        byte[] b = new byte[10];
        GameCanvas.fontNumbers.writeNumber(n, b, 0);
        return b;
    }

    /** Keys in a debug code; again if a digit fell between two frames (the game clears its keys once a frame). */
    static void code(int code) {
        // The first round always runs; up to two more follow while numberValue does not hold the
        // whole code.
        for (int i = 0; i < 3 && (i == 0 || (Integer) field(GameCanvas.instance, "numberValue") != code); i++) {
            Phone.press(Phone.POUND);
            for (char c : String.valueOf(code).toCharArray())
                Phone.press(c);
        }
    }

    /** Whether the game passes through the state while the keys are pressed (short states last a few frames). */
    static boolean seen(int state, Runnable keys) {
        // A watcher thread polls every 5 ms, about 2 s in all, while the keys run on this thread;
        // the one-element array carries the result out of the lambda.
        boolean[] seen = { false };
        Thread watch = new Thread(() -> {
            for (int i = 0; i < 400 && !seen[0]; i++) {
                seen[0] = gs().state == state;
                Phone.sleep(5);
            }
        });
        watch.start();
        keys.run();
        try {
            watch.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return seen[0];
    }

    /**
     * The plain pair chosen in test 2 and its two tile values, reused by later tests to replay it
     * and check its undo.
     */
    static int[][] pair;
    static int[] values;

    @Test
    @Order(2)
    void cursorPicksAFreePairThatScoresLeavesTheBoardAndShowsInTheBottomBar() {
        pair = freePair(false);
        values = new int[] { at(pair[0]), at(pair[1]) };
        pick(pair[0]);
        assertEquals(2, live().state, "first tile chosen");
        // Gives the clock time to tick after the first tile.
        Phone.sleep(1200);
        assertTrue(Board.timeLeft < 570, "the clock runs once a tile is chosen");
        pick(pair[1]);
        Phone.await("pair off the board", 3000, () -> at(pair[0]) == 0 && at(pair[1]) == 0);
        // The pair's points are taken from its second tile's value.
        assertEquals(points(values[1]), Board.pendingScore);
        assertEquals(4, Board.moveLogSize);
        awaitState(2);
        assertEquals(values[1], GameScreen.leftSlotTile, "the pair lands in the slots");
        assertArrayEquals(digits(Board.pendingScore), (byte[]) field(null, "scoreText"));
        assertArrayEquals(digits(live().remainingCount), (byte[]) field(gs(), "movesText"));
        // The moves counter must equal the free pairs counted by kind.
        assertEquals(freePairs(), live().remainingCount);
        assertBoardAndBarsOnScreen();
    }

    /** Every remaining top tile is drawn on the screen (its centre is not the empty play area), and both bars are. */
    static void assertBoardAndBarsOnScreen() {
        // Reads the 352x416 back buffer; the pixel one in and 12 rows above the board origin
        // stands for the empty play area.
        int[] rgb = new int[352 * 416];
        ((javax.microedition.lcdui.Image) field(GameCanvas.instance, "backBuffer")).getRGB(rgb, 0, 352, 0, 0, 352, 416);
        Board b = live();
        int empty = rgb[(b.originY - 12) * 352 + 1];
        // Value 45 and covered tiles are skipped; each tile is sampled at its grid cell shifted 2
        // pixels per layer, right and up.
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 11; y++)
                for (int z = 0; z < 6; z++)
                    if (Board.board[x][y][z] > 0 && Board.board[x][y][z] != 45 && !(Boolean) call("isCovered", x, y, z))
                        assertNotEquals(empty, rgb[(b.originY + (y + 1) * b.tileHeight - 2 * z) * 352 + b.originX + (x + 1) * b.tileWidth + 2 * z],
                                "tile " + x + "," + y + "," + z + " on screen");
        assertNotEquals(empty, rgb[0], "top bar");
        assertNotEquals(empty, rgb[415 * 352], "bottom bar");
    }

    /**
     * Free tiles below 45 are grouped by kind: 43-44 form one kind, 39-42 one, 35-38 one, and the
     * rest go by value. Each kind yields count / 2 pairs; e.g. three free 5s make 1 pair.
     */
    static int freePairs() {
        int[] kinds = new int[48];
        for (int[] p : free())
            if (at(p) < 45)
                kinds[at(p) >= 43 ? 37 : at(p) >= 39 ? 36 : at(p) >= 35 ? 35 : at(p)]++;
        int n = 0;
        for (int k : kinds)
            n += k / 2;
        return n;
    }

    @Test
    @Order(3)
    void starFlashesAFreeMatchingPair() {
        // Hint state 10 lasts only a few frames, so it is watched while STAR is pressed; the
        // flashed firstTile and secondTile must then match.
        assertTrue(seen(10, () -> Phone.press(Phone.STAR)), "hint flash");
        assertTrue(comb((Integer) field(gs(), "firstTile"), (Integer) field(gs(), "secondTile")));
        awaitState(2);
    }

    @Test
    @Order(4)
    void rightSoftUndoesThePair() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("pair back", 3000, () -> at(pair[0]) == values[0] && at(pair[1]) == values[1]);
        assertEquals(0, Board.pendingScore);
        assertEquals(0, Board.moveLogSize);
    }

    @Test
    @Order(5)
    void pauseMenuTogglesSoundOpensHelpUndoesAllAndResumes() {
        // The pair is replayed so that undo-all has a move to undo.
        pick(pair[0], pair[1]);
        awaitState(2);
        Phone.press(Phone.LEFT_SOFT);
        awaitState(1);
        // Option 0 of the record store holds the sound setting.
        int sound = RecordStorage.getOption(0);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1 - sound, RecordStorage.getOption(0), "sound toggled");
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.await("help", 3000, () -> MenuScreen.state == 7 && GameCanvas.sceneType == 0);
        Phone.press(Phone.FIRE);
        Phone.await("back in the paused game", 3000, () -> GameCanvas.sceneType == 1 && gs().state == 1);
        Phone.press(Phone.DOWN, Phone.FIRE);
        awaitState(2);
        assertEquals(0, Board.moveLogSize, "all moves undone");
        assertEquals(values[0], at(pair[0]));
        Phone.press(Phone.LEFT_SOFT);
        awaitState(1);
        Phone.press(Phone.FIRE); // menu index is back on Resume
        awaitState(2);
    }

    static byte[][][] saved;
    static int savedTime;

    @Test
    @Order(6)
    void returnToMenuSavesAndContinueRestoresTheGameExactly() {
        pick(pair[0], pair[1]);
        awaitState(2);
        Phone.press(Phone.LEFT_SOFT);
        awaitState(1);
        Phone.press(Phone.UP, Phone.FIRE); // Return to menu
        Phone.await("main menu", 3000, () -> GameCanvas.sceneType == 0 && MenuScreen.state == 2);
        // The board and counters are blanked so that only the saved game can bring them back.
        saved = copy(Board.board);
        savedTime = Board.timeLeft;
        Board.board = new byte[15][11][6]; // what a fresh start would hold
        Board.moveLogSize = Board.pendingScore = Board.lives = 0;
        Phone.press(Phone.FIRE); // Continue
        Phone.await("slots", 3000, () -> MenuScreen.state == 10);
        Phone.press(Phone.FIRE);
        Phone.await("saved slot", 3000, () -> MenuScreen.state == 28);
        Phone.press(Phone.FIRE);
        Phone.await("resumed", 3000, () -> GameCanvas.sceneType == 1);
        awaitState(2);
        assertArrayEquals(saved, Board.board);
        assertEquals(4, Board.moveLogSize);
        assertEquals(points(values[1]), Board.pendingScore);
        assertEquals(5, Board.lives);
        // One clock tick of drift is allowed.
        assertTrue(Math.abs(Board.timeLeft - savedTime) <= 1, "time left");
        Phone.press(Phone.RIGHT_SOFT); // the restored move log undoes the pair
        Phone.await("pair back", 3000, () -> at(pair[0]) == values[0] && at(pair[1]) == values[1]);
    }

    static byte[] layout1;

    static {
        try {
            // Level 1's layout as text with newlines removed: one character per cell at z × 165 +
            // y × 15 + x, where 165 = 15 × 11.
            layout1 = new String(MahJongGamePlayTest.class.getResourceAsStream("/1.dat").readAllBytes()).replace("\n", "").getBytes();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static byte[][][] copy(byte[][][] board) {
        byte[][][] b = new byte[15][11][];
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 11; y++)
                b[x][y] = board[x][y].clone();
        return b;
    }

    static void toMenu() {
        Phone.press(Phone.LEFT_SOFT);
        awaitState(1);
        Phone.press(Phone.UP, Phone.FIRE); // Return to menu
        Phone.await("main menu", 3000, () -> GameCanvas.sceneType == 0 && MenuScreen.state == 2);
    }

    /** Main menu, Continue, slot 0, then the saved slot's row (0 = continue, 1 = practice). */
    static void savedSlot(int row) {
        Phone.press(Phone.FIRE);
        Phone.await("slots", 3000, () -> MenuScreen.state == 10);
        Phone.press(Phone.FIRE);
        Phone.await("saved slot", 3000, () -> MenuScreen.state == 28);
        if (row > 0)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    @Test
    @Order(7)
    void practiceOfAReachedLevelLosesNoLifeAndSavesNothing() {
        toMenu();
        // The saved game record before practice, to show that practice writes nothing.
        byte[] game = MahJongStartTest.record("game0", 3321);
        savedSlot(1);
        Phone.await("level choice", 3000, () -> MenuScreen.state == 30);
        Phone.press(Phone.RIGHT, Phone.FIRE); // level 1 is the only one reached
        Phone.await("practice", 3000, () -> GameCanvas.sceneType == 1);
        awaitState(2);
        assertTrue(Board.practice);
        assertEquals(1, Board.difficulty);
        code(2013); // five seconds left
        Phone.await("time up", 9000, () -> gs().state == 5);
        // A practice time-out keeps all 5 lives.
        assertEquals(5, Board.lives);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("main menu", 3000, () -> GameCanvas.sceneType == 0);
        assertFalse(Board.practice);
        assertArrayEquals(game, MahJongStartTest.record("game0", 3321));
    }

    @Test
    @Order(8)
    void clearingToTheGoalPairTalliesAndStartsLevelTwoWithItsIntro() {
        savedSlot(0);
        awaitState(2);
        // Solved on a copy first; the real board is back in place before play.
        List<int[][]> moves = solve();
        assertNotNull(moves, "level 1 solvable");
        for (int[][] m : moves) {
            if (freePair(true) != null)
                break; // the goal pair is free: the rest goes to the tally
            pick(m);
            // A move counts as played once its first tile is gone and state 6 has ended.
            Phone.await("move played", 3000, () -> at(m[0]) == 0 && gs().state != 6);
        }
        // Plain tiles (1-42) still on the board, counted before the goal pair ends the level.
        int left = 0;
        for (byte[][] col : Board.board)
            for (byte[] c : col)
                for (byte v : c)
                    left += v > 0 && v < 43 ? 1 : 0;
        int score = Board.totalScore + Board.pendingScore;
        pick(freePair(true));
        Phone.await("tally", 3000, () -> gs().state == 3);
        Phone.press(Phone.FIRE); // skip the count
        Phone.await("tally done", 3000, () -> (Boolean) field(gs(), "awaitingConfirm"));
        // e.g. 10 plain tiles left add 50 × 10 / 2 = 250.
        assertEquals(score + 50 * left / 2, Board.totalScore + Board.pendingScore, "50 a pair left (level 1 holds winds only)");
        Phone.press(Phone.FIRE);
        Phone.await("level 2 intro", 3000, () -> Board.difficulty == 2 && gs().state == 9);
        Phone.press(Phone.FIRE);
        awaitState(2);
        assertEquals(570, Board.timeLeft);
    }

    @Test
    @Order(9)
    void timeOutCostsALifeAndRetriesTheLevel() {
        code(2013);
        Phone.await("time up", 9000, () -> gs().state == 5);
        assertEquals(4, Board.lives);
        Phone.press(Phone.FIRE);
        awaitState(2);
        assertEquals(570, Board.timeLeft);
        assertEquals(2, Board.difficulty);
    }

    @Test
    @Order(10)
    void lastLifeLostEndsTheGameIntoTheHighScores() {
        Board.lives = 1; // four more time-outs take a minute
        Board.totalScore = 20000;
        code(2013);
        Phone.await("game over", 9000, () -> gs().state == 5 && Board.lives == 0);
        Phone.press(Phone.LEFT_SOFT);
        awaitState(2);
        // After game over, lives and score start afresh.
        assertEquals(5, Board.lives);
        assertEquals(0, Board.totalScore);
        toMenu();
        // Opens the high-score table through MahJongStartTest.open.
        MahJongStartTest.open(3, 25);
        assertEquals(20000, MenuScreen.highScores.scores[0]);
        assertArrayEquals(RecordStorage.getNameSlots()[0], MenuScreen.highScores.entries[0]);
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 3000, () -> MenuScreen.state == 2);
    }

    @Test
    @Order(11)
    void debugCodesSkipFinishMirrorAndFreeze() {
        savedSlot(0);
        awaitState(2);
        // Code 2008 moves to the next level.
        code(2008);
        Phone.await("next level", 3000, () -> Board.difficulty == 3);
        // Code 2011 turns mirroring on with a 420 limit, and entered again it restores 570.
        code(2011);
        assertTrue(GameCanvas.isMirrored());
        assertEquals(420, live().maxTime);
        code(2011);
        assertEquals(570, live().maxTime);
        // Code 2009 freezes the clock, and entered again it releases it.
        code(2009);
        int time = Board.timeLeft;
        Phone.sleep(2200);
        assertEquals(time, Board.timeLeft, "clock frozen");
        code(2009);
        // Code 2012 finishes the level at once.
        code(2012);
        Phone.await("level finished", 3000, () -> gs().state == 3);
    }

    @Test
    @Order(12)
    void afterLevelThirtyTheFinalStoryOpensTheMirroredQuest() {
        Phone.press(Phone.FIRE);
        Phone.await("tally done", 3000, () -> (Boolean) field(gs(), "awaitingConfirm"));
        Board.difficulty = 30; // the last level, as 27 more levels would leave it
        Phone.press(Phone.FIRE);
        Phone.await("final story", 5000, () -> gs().state == 12 && GameScreen.gameComplete);
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 3000, () -> GameCanvas.sceneType == 0);
        savedSlot(0);
        awaitState(2);
        assertTrue(GameCanvas.isMirrored(), "mirror mode");
        assertEquals(1, Board.difficulty);
        assertEquals(420, live().maxTime);
        // The mirrored board flips both axes: cell (x, y) of layout 1 appears at (14 - x, 10 - y)
        // on the same layer.
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 11; y++)
                for (int z = 0; z < 6; z++)
                    assertEquals(layout1[z * 165 + y * 15 + x] > '0', Board.board[14 - x][10 - y][z] > 0);
    }

    @Test
    @Order(13)
    void practiceThenOffersTheMirroredLevels() throws Exception {
        toMenu();
        savedSlot(1);
        Phone.await("level choice", 3000, () -> MenuScreen.state == 30);
        // 31 choices: levels 1-30 plus the mirrored level 1.
        assertEquals(31, MahJongStartTest.menuField("maxAmount"), "levels 1-30 and the mirrored level 1");
        Phone.press(Phone.FIRE); // level 1, not mirrored
        awaitState(2);
        assertFalse(GameCanvas.isMirrored());
        toMenu();
    }

    @Test
    @Order(14)
    void newGameOverAUsedSlotAsksFirst() {
        Board.pendingScore = 500; // the score of a level left for the menu must not reach the new game
        Phone.press(Phone.DOWN, Phone.FIRE); // New game, below Continue
        Phone.await("slots", 3000, () -> MenuScreen.state == 10);
        Phone.press(Phone.FIRE);
        Phone.await("overwrite?", 3000, () -> MenuScreen.state == 11);
        Phone.press(Phone.FIRE); // No
        Phone.await("slots", 3000, () -> MenuScreen.state == 10);
        Phone.press(Phone.FIRE);
        Phone.await("overwrite?", 3000, () -> MenuScreen.state == 11);
        Phone.press(Phone.DOWN, Phone.FIRE); // Yes
        Phone.await("initials", 3000, () -> MenuScreen.state == 12);
        // One press of '9' gives W, the first letter of that key's cycle.
        Phone.press('9', Phone.DOWN, Phone.FIRE);
        awaitState(12);
        assertEquals(1, Board.difficulty);
        assertEquals(5, Board.lives);
        assertEquals(0, Board.totalScore);
        // The new initials replace the old ones in record name0.
        assertArrayEquals(GameCanvas.fontSmall.encodeString("W"), java.util.Arrays.copyOf(MahJongStartTest.record("name0", 16), 2));
    }
}

/*
 * Runs each special tile on a small hand-made board. The board is paused, rewritten through layOut
 * and resumed, the tiles are picked by key, and then the board is checked and undone. layOut
 * stores a snapshot in laid, and undoRestores and the undo-all checks compare the board against
 * it. One new game is started in @BeforeAll and the tests share it in @Order sequence, so each
 * layout replaces the board the previous test left.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phone.Phone;

/**
 * Each special tile used by keys on a board laid out for it (free tiles four cells apart on the bottom layer), and
 * undone with the right soft key; tile info; the no-moves box.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MahJongGameSpecialsTest {

    @BeforeAll
    static void start() {
        Phone.start("MahJongQuest");
        MahJongStartTest.toMainMenu();
        MahJongGamePlayTest.newGame(0, '2');
    }

    /**
     * Passing PAIR makes the argument count one more than a multiple of three, which is the
     * condition layOut uses to add the two 9s.
     */
    static final int PAIR = -1; // a free pair of 9s at the right edge, so that moves stay open

    /**
     * The board as laid out, before any move; every undo check compares against it.
     */
    static byte[][][] laid;

    /** Lays out tiles (x, y, value triples) while the game is paused, then resumes. */
    static void layOut(int... xyv) {
        // Left soft pauses the game and state 1 is awaited before the board is touched; FIRE later
        // resumes from the pause menu.
        Phone.press(Phone.LEFT_SOFT);
        MahJongGamePlayTest.awaitState(1);
        // Clears every layer, so only the bottom-layer tiles given as triples remain.
        for (byte[][] col : Board.board)
            for (byte[] c : col)
                Arrays.fill(c, (byte) 0);
        // i + 2 < length skips the trailing PAIR marker, which is not a full triple.
        for (int i = 0; i + 2 < xyv.length; i += 3)
            Board.board[xyv[i]][xyv[i + 1]][0] = (byte) xyv[i + 2];
        if (xyv.length % 3 == 1)
            Board.board[14][6][0] = Board.board[14][10][0] = 9;
        // Empties the move log so that it holds only the moves made on this layout.
        Board.moveLogSize = 0;
        Board.lastTypeAValue = 0;
        laid = MahJongGamePlayTest.copy(Board.board);
        Phone.press(Phone.FIRE); // Resume
        MahJongGamePlayTest.awaitState(2);
    }

    static void pick(int x, int y) {
        MahJongGamePlayTest.pick(new int[] { x, y, 0 });
    }

    static int at(int x, int y) {
        return Board.board[x][y][0];
    }

    static void settle() {
        // Waits up to 3 seconds for both states to return to those of an idle game.
        Phone.await("move done", 3000, () -> MahJongGamePlayTest.gs().state == 2 && GameScreen.live.state == 1);
    }

    /** Right soft undoes the move and the board is back as laid out. */
    static void undoRestores() {
        // A single press is expected to empty the log, so a test with two moves undoes one of them
        // before calling this.
        Phone.press(Phone.RIGHT_SOFT);
        settle();
        Phone.sleep(300);
        assertArrayEquals(laid, Board.board, "undo restores the board");
        assertEquals(0, Board.moveLogSize);
    }

    @Test
    @Order(1)
    void dynamiteBlowsUpAnUncoveredBrick() {
        // 49 is used on 46; both disappear and the two 5s stay.
        layOut(0, 0, 49, 4, 0, 46, 8, 0, 5, 12, 0, 5, PAIR);
        pick(0, 0);
        pick(4, 0);
        settle();
        assertEquals(0, at(0, 0) + at(4, 0));
        // The used special is shown in the left slot.
        assertEquals(49, GameScreen.leftSlotTile);
        undoRestores();
    }

    @Test
    @Order(2)
    void magnetPullsTheChosenTileOntoItsPlace() {
        // Picking the 7 at (8, 4) moves it onto the 59 at (0, 0) and empties its cell.
        layOut(0, 0, 59, 8, 4, 7, 0, 8, 7, PAIR);
        pick(0, 0);
        pick(8, 4);
        settle();
        assertEquals(7, at(0, 0));
        assertEquals(0, at(8, 4));
        undoRestores();
    }

    @Test
    @Order(3)
    void typhoonTakesEveryTileOfTheChosenKind() {
        // Four 7s and one 6; every 7 goes along with the 51, and the 6 stays.
        layOut(0, 0, 51, 4, 4, 7, 8, 4, 7, 12, 4, 7, 8, 8, 7, 4, 8, 6, PAIR);
        pick(0, 0);
        pick(4, 4);
        settle();
        assertEquals(0, at(0, 0) + at(4, 4) + at(8, 4) + at(12, 4) + at(8, 8));
        assertEquals(6, at(4, 8));
        undoRestores();
    }

    @Test
    @Order(4)
    void copyTurnsTheTargetsKindIntoTheSource() {
        // Three picks: the 50, the source 3 and a target 12; both 12s become 3 and the 13 stays.
        layOut(0, 0, 50, 4, 4, 3, 8, 4, 12, 12, 8, 12, 4, 8, 13, PAIR);
        pick(0, 0); // the power tile
        pick(4, 4); // source
        pick(8, 4); // target: every 12 becomes a 3
        settle();
        assertEquals(0, at(0, 0));
        assertArrayEquals(new int[] { 3, 3, 3, 13 }, new int[] { at(4, 4), at(8, 4), at(12, 8), at(4, 8) });
        assertArrayEquals(new int[] { 50, 0 }, new int[] { Board.lastTypeAValue, Board.lastTypeBValue }, "the copy tile is the last pair");
        undoRestores();
    }

    @Test
    @Order(5)
    void swapExchangesTwoTiles() {
        // Three picks: the 55, then the two tiles to exchange.
        layOut(0, 0, 55, 4, 4, 2, 8, 4, 20, PAIR);
        pick(0, 0);
        pick(4, 4);
        pick(8, 4);
        settle();
        assertArrayEquals(new int[] { 0, 20, 2 }, new int[] { at(0, 0), at(4, 4), at(8, 4) });
        undoRestores();
    }

    @Test
    @Order(6)
    void arrowsRaiseAndLowerEveryTileOfTheSuitValue() {
        // Two moves: 48 raises both 4s to 5, then 47 lowers both 15s to 14; the right soft key at
        // 289 undoes the second so that undoRestores undoes the first.
        layOut(0, 0, 48, 12, 0, 47, 4, 4, 4, 8, 4, 4, 4, 8, 15, 8, 8, 15, PAIR);
        pick(0, 0);
        pick(4, 4);
        settle();
        assertArrayEquals(new int[] { 0, 5, 5 }, new int[] { at(0, 0), at(4, 4), at(8, 4) });
        pick(12, 0);
        pick(8, 8);
        settle();
        assertArrayEquals(new int[] { 0, 14, 14 }, new int[] { at(12, 0), at(4, 8), at(8, 8) });
        Phone.press(Phone.RIGHT_SOFT);
        settle();
        undoRestores();
    }

    @Test
    @Order(7)
    void wandTurnsTheSameRankOfTheOtherSuitsIntoTheChosenTileAndUndoAllRestoresThem() {
        // 58 on the 2 turns the 11 and the 20 into 2s, and the 21 stays.
        layOut(0, 0, 58, 4, 4, 2, 8, 4, 11, 12, 4, 20, 4, 8, 21, PAIR);
        pick(0, 0);
        pick(4, 4);
        settle();
        assertArrayEquals(new int[] { 0, 2, 2, 2, 21 }, new int[] { at(0, 0), at(4, 4), at(8, 4), at(12, 4), at(4, 8) });
        Phone.press(Phone.LEFT_SOFT);
        MahJongGamePlayTest.awaitState(1);
        // Three presses of DOWN reach the fourth row of the pause menu, Undo all.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Undo all replays the log back
        settle();
        assertArrayEquals(laid, Board.board, "undo all restores the board");
    }

    @Test
    @Order(8)
    void zeroOnASpecialShowsTheIntroOfItsLevel() {
        layOut(0, 0, 59, 8, 4, 7, 0, 8, 7, PAIR);
        // The cursor is put on the 59; '0' opens state 9 with difficulty 6, the level that
        // INTRODUCED lists for 59, and FIRE restores the level that was in play.
        MahJongGamePlayTest.moveTo(new int[] { 0, 0, 0 });
        int level = Board.difficulty;
        Phone.press('0');
        MahJongGamePlayTest.awaitState(9);
        assertEquals(6, Board.difficulty, "magnet intro: level 6");
        Phone.press(Phone.FIRE);
        MahJongGamePlayTest.awaitState(2);
        assertEquals(level, Board.difficulty);
    }

    @Test
    @Order(9)
    void noMovesBoxUndoesOneOrAll() {
        // No PAIR: clearing the 5s leaves a 6 and an 8, so the box in state 4 appears.
        layOut(0, 0, 5, 4, 0, 5, 0, 4, 6, 4, 4, 8);
        int time = Board.timeLeft;
        pick(0, 0);
        pick(4, 0);
        MahJongGamePlayTest.awaitState(4);
        Phone.press(Phone.RIGHT_SOFT); // undo the pair
        settle();
        assertArrayEquals(laid, Board.board);
        pick(0, 0);
        pick(4, 0);
        MahJongGamePlayTest.awaitState(4);
        Phone.press(Phone.LEFT_SOFT); // undo all
        settle();
        assertArrayEquals(laid, Board.board);
        // Undo all restores the tiles but does not add the time back.
        assertTrue(Board.timeLeft <= time, "undo all keeps the clock");
    }
}

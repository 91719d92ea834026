/*
 * The board rule tests reach play once, then each test holds the lock on KeyCanvas.instance so
 * that no frame runs while it writes LevelGame's board arrays and flags and calls its private
 * methods through JewelGame.call. Tests that change the board reload level 0 before releasing the
 * lock, so the next test, in whatever order it runs, finds a normal board. Cell values are: 0 a
 * hole, low bits for the ground (1 plain, 2 dirt, 0x08 buried), 0x80 gold, 0x20 silver. Gem values
 * are: low five bits the type, 0x40 locked, 0x80 hidden.
 */
package ixtetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The board rules of Jewel Quest 2, run on the game's own board between frames (the canvas lock). */
class JewelGameRulesTest {

    @BeforeAll
    static void start() {
        JewelGame.start();
        JewelGame.choose(1);
        JewelGame.toPlay();
    }

    @Test
    void everyLevelFileLoadsAndFillsAPlayableBoard() throws Exception {
        synchronized (KeyCanvas.instance) {
            // All tip bits start set, so the final check can see which bits loading the levels
            // cleared.
            LevelGame.tipMask = 255;
            // Collects bit flags for the kinds of cell seen: 1 plain, 2 buried, 4 dirt, 0x08
            // locked, 0x10 hidden, 0x20 hole; all six together make 0x3F.
            int kinds = 0;
            for (int f = 0; f < 30; f++) {
                byte[] file;
                try (InputStream in = JewelGame.class.getResourceAsStream("/L" + (f + 1) + ".dat")) {
                    file = in.readAllBytes();
                }
                // Each level file is 67 bytes: byte 0 is the highest gem type, byte 1 the time in
                // units of 720, and bytes 3 to 66 the 64 cells stored row by row at 3 + y * 8 + x.
                assertEquals(67, file.length);
                // Files 26 to 30 are loaded as levels 0 to 4 (f % 25) with expert mode on, so each
                // file's time check uses that file's own byte 1.
                LevelGame.expertMode = f >= 25;
                // Each file is loaded ten times, and every load must pass the same checks.
                for (int rep = 0; rep < 10; rep++) {
                    JewelGame.call("loadLevel", f % 25);
                    assertEquals(file[1] * 720, JewelGame.num("timeLimit"));
                    byte[][] cells = JewelGame.cells(), gems = JewelGame.gems();
                    assertTrue(cells[JewelGame.num("cursorX")][JewelGame.num("cursorY")] != 0, "cursor on a hole, L" + (f + 1));
                    assertTrue((Boolean) JewelGame.call("hasMoves"), "no first move, L" + (f + 1));
                    for (int x = 0; x < 8; x++) {
                        for (int y = 0; y < 8; y++) {
                            // The low nibble of a file byte becomes the cell, and its top two bits
                            // (0xC0) become the gem's locked and hidden flags.
                            int v = file[3 + y * 8 + x] & 0xFF, type = gems[x][y] & 0x1F;
                            assertEquals(v & 0x0F, cells[x][y]);
                            if (v == 0) {
                                assertEquals(0, gems[x][y]);
                                kinds |= 0x20;
                                continue;
                            }
                            assertEquals(v & 0xC0, gems[x][y] & 0xC0);
                            // Type 12 is allowed beyond the board's kinds except on the first
                            // level of a stage (f % 25 == 0).
                            assertTrue(type >= 1 && type <= file[0] || type == 12 && f % 25 > 0, "gem " + type);
                            assertFalse((Boolean) JewelGame.call("isPartOfRun", x, y), "run at start, L" + (f + 1));
                            // For example, 0x0B gives 0x0B & 7 = 3, which is not 1, and bit 8 is
                            // set, so it counts as buried; the next line maps gem flag 0x40 to
                            // 0x08 and 0x80 to 0x10, e.g. 0x45 >> 3 & 0x18 = 8.
                            kinds |= (v & 7) == 1 ? 1 : (v & 8) != 0 ? 2 : 4;
                            kinds |= v >> 3 & 0x18;
                        }
                    }
                }
            }
            assertEquals(0x3F, kinds); // plain, buried, dirt, locked, hidden cells and holes all occur
            assertEquals(0, LevelGame.tipMask & 0x38); // the dirt, locked and buried/hidden tips all come up
            // Expert mode is turned off and level 0 reloaded unpaused, so the shared game is
            // playable again for the other tests.
            LevelGame.expertMode = false;
            JewelGame.call("loadLevel", 0);
            LevelGame.paused = false;
        }
    }

    /** A board without moves: rows of 1 2 3 4, each row shifted by two. */
    static void noMoveBoard() {
        // Every cell becomes plain and the gems follow (x + 2y) % 4 + 1: row 0 reads 1 2 3 4 1 2 3
        // 4 and row 1 reads 3 4 1 2 3 4 1 2. No bonus is left, because a bonus would count as a
        // move.
        byte[][] cells = JewelGame.cells(), gems = JewelGame.gems();
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                cells[x][y] = 1;
                gems[x][y] = (byte) ((x + 2 * y) % 4 + 1);
            }
        }
        LevelGame.bonusCount = 0;
    }

    @Test
    void runsAndMovesOnACraftedBoard() {
        synchronized (KeyCanvas.instance) {
            noMoveBoard();
            byte[][] cells = JewelGame.cells(), gems = JewelGame.gems();
            assertFalse((Boolean) JewelGame.call("hasMoves"));
            // Row 0 becomes 5 2 5 5, so swapping (0,0) with (1,0) gives 2 5 5 5.
            gems[0][0] = gems[2][0] = gems[3][0] = 5; // 5 . 5 5: moving the first 5 right makes a run
            // Before the swap, the 5 at (2,0) has only one 5 beside it, which is not a run.
            assertFalse((Boolean) JewelGame.call("isPartOfRun", 2, 0));
            assertTrue((Boolean) JewelGame.call("hasMoves"));
            // The hint must be exactly (0,0) to (1,0): the sum of x1, y1 and y2 is 0 and x2 is 1.
            assertEquals(0, JewelGame.num("hintX1") + JewelGame.num("hintY1") + JewelGame.num("hintY2"));
            assertEquals(1, JewelGame.num("hintX2"));
            gems[0][0] |= 0x40; // a locked gem cannot move
            assertFalse((Boolean) JewelGame.call("hasMoves"));
            gems[0][0] = 5;
            // With the lock removed, the same move is still blocked, because its target cell (1,0)
            // is now dirt (value 2).
            cells[1][0] = 2; // nor can a gem be moved onto dirt
            assertFalse((Boolean) JewelGame.call("hasMoves"));
            LevelGame.bonusCount = 1; // a bonus is always a move
            assertTrue((Boolean) JewelGame.call("hasMoves"));
            // hasMoves records the bonus as the move it found by setting bonusPending.
            assertTrue(LevelGame.bonusPending);
            LevelGame.bonusCount = 0;
            // With (5,5) empty, one of its neighbouring gems can move into it.
            gems[5][5] = 0; // a gem beside an empty cell can move into it
            assertTrue((Boolean) JewelGame.call("hasMoves"));

            noMoveBoard();
            // 0x45 is type 5 with the lock bit, so (1,0) still belongs to the run of four 5s, and
            // (4,0) keeps its pattern value 1.
            gems[1][0] = (byte) 0x45; // 5 5 5 5 with a locked gem: still a run of its kind
            gems[0][0] = gems[2][0] = gems[3][0] = 5;
            assertTrue((Boolean) JewelGame.call("isPartOfRun", 1, 0));
            assertTrue((Boolean) JewelGame.call("isPartOfRun", 3, 0));
            assertFalse((Boolean) JewelGame.call("isPartOfRun", 4, 0));
            // Column 7 gets 5s at rows 5 and 6 while (7,7) keeps its pattern value (7 + 14) % 4 +
            // 1 = 2, so there is no run until (7,7) is set to 5.
            gems[7][5] = gems[7][6] = 5;
            assertFalse((Boolean) JewelGame.call("isPartOfRun", 7, 7));
            gems[7][7] = 5;
            assertTrue((Boolean) JewelGame.call("isPartOfRun", 7, 7));
            // Reloads level 0 so that later tests do not inherit the crafted board.
            JewelGame.call("loadLevel", 0);
        }
    }

    @Test
    void runsUnlockUncoverWearDirtGildAndCursedGemsTakeGold() throws Exception {
        synchronized (KeyCanvas.instance) {
            noMoveBoard();
            byte[][] cells = JewelGame.cells(), gems = JewelGame.gems();
            // Row 7 becomes four 5s of different kinds: locked, hidden, on two-layer buried dirt,
            // and plain; (4,7) keeps its pattern value 3, so the run is four long.
            gems[0][7] = (byte) 0x45; // locked
            gems[1][7] = (byte) 0x85; // hidden
            gems[2][7] = 5;
            cells[2][7] = 0x0B; // buried dirt, two layers
            gems[3][7] = 5;
            JewelGame.set("comboCount", 0);
            LevelGame.score = 0;
            java.lang.reflect.Method collapse = LevelGame.class.getDeclaredMethod("collapseColumns");
            collapse.setAccessible(true);
            // collapseColumns is an instance method, so it is invoked on the current scene; true
            // means it found and resolved a run.
            assertTrue((Boolean) collapse.invoke(MainCanvas.currentScene));
            gems = JewelGame.gems();
            cells = JewelGame.cells();
            assertEquals(5, gems[0][7] & 0xDF); // 0x20: the transient run flag
            // The hidden gem 0x85 comes out as 0x45: the same type with the lock bit in place of
            // the hidden bit.
            assertEquals(0x45, gems[1][7] & 0xDF);
            assertEquals(5, gems[2][7] & 0x1F);
            assertEquals(2, cells[2][7] & 0x0F); // one layer off, no longer buried
            assertEquals(0, gems[3][7]);
            assertEquals(0x80, cells[3][7] & 0x80);
            assertEquals(0, cells[0][7] & 0x80);
            // cleared 6 (unlocks count twice), combo 6 - 3 + 1 = 4; 50 for the gold cell + 3 scoring gems x combo
            assertEquals(4, JewelGame.num("comboCount"));
            assertEquals(50 + 3 * 4, LevelGame.score);

            // Row 3 gets three cursed gems (type 10) on gold cells and row 5 three bonus gems
            // (type 12), with the combo counter reset and the score set to 1000.
            noMoveBoard();
            cells = JewelGame.cells();
            gems = JewelGame.gems();
            for (int x = 0; x < 3; x++) {
                cells[x][3] = (byte) 0x81; // gold
                gems[x][3] = 10; // cursed
                gems[x][5] = 12; // bonus
            }
            JewelGame.set("comboCount", 0);
            LevelGame.score = 1000;
            assertTrue((Boolean) collapse.invoke(MainCanvas.currentScene));
            cells = JewelGame.cells();
            assertEquals(0, cells[0][3] & 0x80); // cursed gems take the gold away
            assertEquals(0x80, cells[0][5] & 0x80);
            assertTrue(LevelGame.specialDropped); // a bonus to come
            // 1000 - 3 x 75 + 3 x 4 = 787.
            assertEquals(1000 - 3 * 75 + 3 * 4, LevelGame.score);
            LevelGame.specialDropped = false;
            JewelGame.call("loadLevel", 0);
        }
    }

    /**
     * Crosses 50000 once and checks that no second life follows, then that the score floors at
     * zero.
     */
    @Test
    void every50000PointsAddALifeOnce() {
        synchronized (KeyCanvas.instance) {
            LevelGame.lives = 2;
            LevelGame.score = 49990;
            LevelGame.nextRankScore = 50000;
            // 49990 + 5 = 49995 is still below 50000; the next 5 reaches exactly 50000, which
            // gives the life, moves the mark to 100000 and sets bannerFrames to 18.
            LevelGame.addScore(5);
            assertEquals(2, LevelGame.lives);
            LevelGame.addScore(5);
            assertEquals(3, LevelGame.lives);
            assertEquals(100000, LevelGame.nextRankScore);
            assertEquals(18, JewelGame.num("bannerFrames"));
            LevelGame.addScore(100);
            assertEquals(3, LevelGame.lives);
            // Subtracting 200000 from 50100 leaves the score at 0, not below.
            LevelGame.addScore(-200000);
            assertEquals(0, LevelGame.score);
        }
    }
}

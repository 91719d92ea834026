/*
 * The save tests run in @Order on one game, each depending on the saved game and menu position the
 * previous one left. The saved game is read from the record save.dat through
 * MainCanvas.readRecord. The first test's bytes are kept in a static field so that the practice
 * test can check they are unchanged. savedInt reads four-byte ints at fixed offsets, skipping the
 * one boolean at byte 20 for indexes above 4. The indexes checked are 3 level, 4 furthest level, 5
 * lives, 6 stage and 7 score.
 */
package ixtetec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phone.Phone;

/** Jewel Quest 2's saved game: quit from the pause menu, a practice game from level select, continue, debug codes. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JewelGameSaveTest {

    /**
     * Holds the bytes of save.dat right after the first test's quit, for comparison in the
     * practice test.
     */
    static byte[] saved;

    @BeforeAll
    static void start() {
        JewelGame.start();
    }

    static byte[] save() {
        return MainCanvas.readRecord("save.dat").readAllBytes();
    }

    /** The int at this position of save.dat (after the boolean at byte 20). */
    static int savedInt(int index) throws Exception {
        DataInputStream in = new DataInputStream(MainCanvas.readRecord("save.dat"));
        // Index 3 skips 12 bytes, index 4 skips 16 and ends at byte 20, and index 5 skips 4 x 5 +
        // 1 = 21, past the boolean.
        in.skipBytes(4 * index + (index > 4 ? 1 : 0));
        return in.readInt();
    }

    @Test
    @Order(1)
    void quitFromThePauseMenuSavesTheGameAtTheReachedLevel() throws Exception {
        JewelGame.choose(1);
        JewelGame.toPlay();
        // Clearing the first level with code 2008 adds its 10000 time bonus, so the save made by
        // quitting on level 2 holds level index 1 and score 10000.
        JewelGame.cheat(2008);
        JewelGame.awaitState(-3);
        JewelGame.toPlay(); // level 2
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("pause menu", 5000, () -> MainCanvas.suspended && Constants.levelData[0] == Constants.PAUSE_MENU);
        JewelGame.menuItem(9, 1); // quit
        Phone.await("menu", 5000, () -> MainCanvas.currentScene == Constants.scene && Constants.levelData[0] == Constants.MAIN_MENU);
        MainCanvas canvas = (MainCanvas) KeyCanvas.instance;
        canvas.hideNotify(); // hiding the menu does not suspend the next game
        canvas.showNotify();
        assertFalse(MainCanvas.suspended);
        assertEquals(1, savedInt(3)); // level
        assertEquals(3, savedInt(5)); // lives
        assertEquals(10000, savedInt(7)); // score
        // Kept for aPracticeGameNeitherSavesNorLosesTheSavedGame, which expects the file to be
        // byte for byte the same.
        saved = save();
    }

    @Test
    @Order(2)
    void aPracticeGameNeitherSavesNorLosesTheSavedGame() {
        JewelGame.choose(0); // level select is the first "open scene" item
        Phone.await("level select", 5000, () -> Constants.levelData[0] == 9 && Constants.pageStatus);
        // menuValues[2] holds 1: the level select offers one reached level.
        assertEquals(1, Constants.menuValues[2]); // one level reached
        // Command 5 on the level select starts the chosen level, here level 0, as a practice game
        // (newGame false).
        JewelGame.menuItem(5, -1);
        JewelGame.toPlay();
        assertFalse(LevelGame.newGame);
        assertEquals(0, LevelGame.levelIndex);
        JewelGame.cheat(2013); // a life lost in practice
        JewelGame.awaitState(-4);
        assertEquals(2, LevelGame.lives);
        JewelGame.toPlay();
        JewelGame.cheat(2008); // practice level done
        JewelGame.awaitState(-3);
        JewelGame.fireUntil(() -> MainCanvas.currentScene == Constants.scene);
        Phone.await("level select", 5000, () -> Constants.levelData[0] == 9);
        // After practice, save.dat is unchanged, and the statics again hold the saved game's level
        // 1, 3 lives and score 10000.
        assertArrayEquals(saved, save());
        assertTrue(LevelGame.newGame);
        assertEquals(1, LevelGame.levelIndex);
        assertEquals(3, LevelGame.lives);
        assertEquals(10000, LevelGame.score);
        // Backs out of level select so that the next test's choose finds the main menu.
        Phone.press(Phone.LEFT_SOFT); // back
    }

    @Test
    @Order(3)
    void continueRestoresTheSavedGameAndPlaysOn() throws Exception {
        // Continue opens in state -5 with the level and lives read from save.dat, then shows level
        // 2's banner 153.
        JewelGame.choose(2);
        JewelGame.awaitState(-5);
        assertEquals(savedInt(3), LevelGame.levelIndex);
        assertEquals(savedInt(5), LevelGame.lives);
        assertEquals(1, LevelGame.levelIndex);
        JewelGame.fireUntil(() -> LevelGame.currentState == -1);
        assertEquals(153, JewelGame.num("bannerTextId"));
        JewelGame.toPlay();
        assertEquals(5 * 720, JewelGame.num("timeLimit"));
        assertEquals(10000, LevelGame.score);
    }

    @Test
    @Order(4)
    void aNewGameKeepsTheFurthestLevelReached() throws Exception {
        JewelGame.cheat(2008); // the second level done
        JewelGame.awaitState(-3);
        JewelGame.toPlay();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("pause menu", 5000, () -> MainCanvas.suspended && Constants.levelData[0] == Constants.PAUSE_MENU);
        JewelGame.menuItem(9, 1); // quit
        // After quitting, a new game replays the first level; once it is done, bestLevel and the
        // saved int at index 4 both read 1.
        JewelGame.choose(1); // a new game: the first level done again
        JewelGame.toPlay();
        JewelGame.cheat(2008);
        JewelGame.awaitState(-3);
        assertEquals(1, LevelGame.bestLevel);
        assertEquals(1, savedInt(4));
        JewelGame.toPlay();
    }

    @Test
    @Order(5)
    void debugCodesDoWhatTheySay() throws Exception {
        // Code 2014 is checked through save.dat: lives (index 5) is 24 and stage (index 6) is 1.
        JewelGame.cheat(2014); // stage 2 with 24 lives, saved
        Phone.await("stage 2", 5000, () -> LevelGame.stageIndex == 1 && LevelGame.lives == 24);
        assertEquals(24, savedInt(5));
        assertEquals(1, savedInt(6));
        JewelGame.cheat(2010); // stops the clock
        Phone.await("timer paused", 5000, () -> LevelGame.timerPaused);
        // Code 2009 leads to state -4 with message 128, unlike the time-out's 127, and costs one
        // of the 24 lives.
        JewelGame.cheat(2009); // the board counts as having no moves
        JewelGame.awaitState(-4);
        assertEquals(128, JewelGame.num("pauseString"));
        assertEquals(23, LevelGame.lives);
        // Code 2005 flips showFps, so the test compares against the value before the code.
        boolean fps = MainCanvas.showFps;
        JewelGame.cheat(2005);
        Phone.await("fps shown", 5000, () -> MainCanvas.showFps != fps);
    }
}

/*
 * One Jewel Quest 2 game is started once in the @BeforeAll method, and the @Order numbers run the
 * tests as one continuous story, so each test begins from the level, lives, score and board the
 * previous test left behind. Reordering or running a single test alone changes what it starts
 * from. The tests drive the game with key presses through JewelGame, wait on LevelGame's public
 * statics and its private ones (read and written by reflection), and use typed debug codes to jump
 * straight to a bonus, a time-out, a cleared board or extra points.
 */
package ixtetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phone.Phone;

/** A story game of Jewel Quest 2 played with keys: story, swaps, bonus, timer, lives, levels, stages, game over. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JewelGamePlayTest {

    @BeforeAll
    static void start() {
        // Launches the game and stops at the main menu; every test below shares this one running
        // game.
        JewelGame.start();
    }

    @Test
    @Order(1)
    void newGameTellsTheStoryThenDealsTheFirstBoard() {
        // Main menu command 1 starts a new game, which opens in state -1 with story text 152
        // before the board is dealt.
        JewelGame.choose(1);
        JewelGame.awaitState(-1);
        assertEquals(152, JewelGame.num("bannerTextId"));
        assertEquals(MainCanvas.storyFont.getString(152), MainCanvas.storyText.toString());
        JewelGame.toPlay();
        assertEquals(0, LevelGame.levelIndex);
        assertEquals(3, LevelGame.lives);
        assertEquals(0, LevelGame.score);
        // A cell of 0 is a hole with no gem, and the low five bits of a gem are its type; on the
        // first level every non-hole cell holds a type from 1 to 4.
        byte[][] cells = JewelGame.cells(), gems = JewelGame.gems();
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                int type = gems[x][y] & 0x1F;
                assertTrue(cells[x][y] == 0 || type >= 1 && type <= 4, "gem " + type + " at " + x + "," + y);
            }
        }
        // The cursor must start on a playable cell, not on a hole.
        assertTrue(cells[JewelGame.num("cursorX")][JewelGame.num("cursorY")] != 0);
    }

    @Test
    @Order(2)
    void anIdleBoardSparklesTheHintedMoveThenRearmsTheHint() {
        // Setting the idle timer to 3 makes the hint fire within a few frames; the timer drops
        // below zero while the hinted move sparkles and is then set above 100 for the next hint.
        JewelGame.set("messageTimer", 3);
        Phone.await("sparkle", 3000, () -> JewelGame.num("messageTimer") < 0);
        Phone.await("hint rearmed", 3000, () -> JewelGame.num("messageTimer") > 100);
        assertEquals(0, LevelGame.currentState);
    }

    @Test
    @Order(3)
    void aSwapThatMakesARunClearsItGildsTheCellsAndScores() {
        // The hint is the game's own move search result, so playing it is sure to make a run; the
        // assertion checks that the two cells are neighbours (distance 1).
        int x1 = JewelGame.num("hintX1"), y1 = JewelGame.num("hintY1");
        int x2 = JewelGame.num("hintX2"), y2 = JewelGame.num("hintY2");
        assertEquals(1, Math.abs(x2 - x1) + Math.abs(y2 - y1));
        // Bit 0x80 of a cell marks gold, so no cell is gold before the first match.
        assertEquals(0, JewelGame.count(JewelGame.cells(), 0x80));
        int time = JewelGame.num("timeLeft");
        JewelGame.swap(x1, y1, x2 - x1, y2 - y1);
        Phone.await("gold cells", 10000, () -> JewelGame.count(JewelGame.cells(), 0x80) >= 3);
        JewelGame.awaitState(0);
        // A run is at least three long, and the rules test credits 50 per gilded cell, so 3 x 50 =
        // 150 is the least this swap can score.
        assertTrue(LevelGame.score >= 150, "score " + LevelGame.score);
        // gems fell and refilled: no non-hole cell is left empty
        Phone.await("refill", 5000, () -> {
            // A non-hole cell (cell not 0) whose gem is 0 has not been refilled yet, so the wait
            // goes on.
            byte[][] c = JewelGame.cells(), g = JewelGame.gems();
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    if (c[x][y] != 0 && g[x][y] == 0) {
                        return false;
                    }
                }
            }
            return true;
        });
        // the first swap starts the clock
        assertTrue(JewelGame.num("timeLeft") < time);
    }

    @Test
    @Order(4)
    void aSwapThatMakesNoRunSwapsBack() {
        // Scans x from 0 to 6 so that x + 1 stays on the board, looking for a pair of horizontal
        // neighbours of different types whose swap makes no run; the result is packed as x * 8 +
        // y, e.g. (2, 5) gives 21, and unpacked below with / 8 and % 8.
        byte[][] g = JewelGame.gems();
        int found = -1;
        for (int x = 0; x < 7 && found < 0; x++) {
            for (int y = 0; y < 8 && found < 0; y++) {
                // Equal types are skipped because swapping them would change nothing on the board.
                if ((g[x][y] & 0x1F) != (g[x + 1][y] & 0x1F) && !makesRun(g, x, y)) {
                    found = x * 8 + y;
                }
            }
        }
        assertTrue(found >= 0);
        int x = found / 8, y = found % 8, a = g[x][y] & 0x1F, b = g[x + 1][y] & 0x1F, score = LevelGame.score;
        // -1 is never a column, so once swapX equals x the game has taken this swap in, even
        // though the gems end up back where they were.
        JewelGame.set("swapX", -1);
        JewelGame.swap(x, y, 1, 0);
        Phone.await("swap tried", 5000, () -> JewelGame.num("swapX") == x);
        JewelGame.awaitState(0);
        assertEquals(y, JewelGame.num("swapY"));
        // The swap has been undone: both gems are back in their cells and the score has not
        // changed.
        assertEquals(a, JewelGame.gems()[x][y] & 0x1F);
        assertEquals(b, JewelGame.gems()[x + 1][y] & 0x1F);
        assertEquals(score, LevelGame.score);
    }

    /**
     * Works on a copy of the gem types with the flag bits masked off by 0x1F, swaps (x, y) with (x
     * + 1, y), and reports a run of three anywhere on the board. The bounds i < 6 and j < 6 keep i
     * + 2 and j + 2 inside the board, and type 0 (empty) never counts as a run.
     */
    private static boolean makesRun(byte[][] g, int x, int y) {
        byte[][] t = new byte[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                t[i][j] = (byte) (g[i][j] & 0x1F);
            }
        }
        byte s = t[x][y];
        t[x][y] = t[x + 1][y];
        t[x + 1][y] = s;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (t[i][j] != 0 && (i < 6 && t[i + 1][j] == t[i][j] && t[i + 2][j] == t[i][j]
                        || j < 6 && t[i][j + 1] == t[i][j] && t[i][j + 2] == t[i][j])) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    @Order(5)
    void aBonusIsSpentOnTheCursorGemWithTheLeftSoftKey() {
        // Debug code 2011 grants one bonus and opens its tip; toPlay fires until the tip is closed
        // and play resumes.
        JewelGame.cheat(2011); // one bonus, with its tip
        Phone.await("bonus", 5000, () -> LevelGame.bonusCount == 1);
        JewelGame.toPlay();
        byte[][] c = JewelGame.cells();
        int target = -1;
        // Picks the first cell whose value is exactly 1 (a plain playable cell, not gold),
        // scanning i = x * 8 + y, so i = 10 is the cell (1, 2).
        for (int i = 0; i < 64 && target < 0; i++) {
            if (c[i / 8][i % 8] == 1) {
                target = i;
            }
        }
        int x = target / 8, y = target % 8;
        JewelGame.moveCursor(x, y);
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key spends the bonus on the cursor's gem, and the cell under it turns
        // gold.
        Phone.await("bonus spent", 5000, () -> LevelGame.bonusCount == 0 && (JewelGame.cells()[x][y] & 0x80) != 0);
        JewelGame.awaitState(0);
    }

    @Test
    @Order(6)
    void timeOutCostsALifeAndTheLevelStartsAgain() {
        // Debug code 2013 runs the clock out: the game enters state -4 with message 127, and one
        // of the three lives is gone.
        JewelGame.cheat(2013); // the clock runs out
        JewelGame.awaitState(-4);
        assertEquals(2, LevelGame.lives);
        assertEquals(127, JewelGame.num("pauseString"));
        // Fire replays the same level from a fresh board, with no gold cells and the full time
        // limit.
        Phone.press(Phone.FIRE);
        JewelGame.awaitState(0);
        assertEquals(0, LevelGame.levelIndex);
        assertEquals(0, JewelGame.count(JewelGame.cells(), 0x80));
        assertEquals(JewelGame.num("timeLimit"), JewelGame.num("timeLeft"));
    }

    @Test
    @Order(7)
    void allGoldCompletesTheLevelWithTheTimeBonusThenTheNextLevel() {
        int score = LevelGame.score;
        // levelIndex already reads 1 in state -3, so the level counter moves on as the level is
        // completed.
        JewelGame.cheat(2008); // the board counts as cleared
        JewelGame.awaitState(-3);
        assertEquals(1, LevelGame.levelIndex);
        assertEquals(10000, JewelGame.num("bonusTarget")); // the clock had not started
        // The score gets the whole 10000 at once, while bonusCounter reaches 10000 only later, so
        // the test waits for it separately.
        assertEquals(score + 10000, LevelGame.score);
        Phone.await("bonus counted", 10000, () -> JewelGame.num("bonusCounter") == 10000);
        // Fire leads through state -5 to the next level's banner, 153, one after the first level's
        // 152.
        JewelGame.fireUntil(() -> LevelGame.currentState == -5);
        JewelGame.fireUntil(() -> LevelGame.currentState == -1);
        assertEquals(153, JewelGame.num("bannerTextId"));
        JewelGame.toPlay();
        assertEquals(1, LevelGame.levelIndex);
        // The time limit is byte 1 of the level file times 720, so this level's file holds 5,
        // giving 3600.
        assertEquals(5 * 720, JewelGame.num("timeLimit"));
        // Mask 0x07 counts every cell with any of its three low bits set, and 0x01 only those with
        // bit 0; a dirt cell of value 2 counts for the first mask but not the second.
        assertTrue(JewelGame.count(JewelGame.cells(), 0x07) > JewelGame.count(JewelGame.cells(), 0x01)); // level 2 has dirt
    }

    @Test
    @Order(8)
    void theRightSoftKeyPausesAndHideShowKeepTheGamePaused() {
        // The right soft key suspends the game in the pause menu, whose command 9 items are resume
        // (parameter 0) and quit (parameter 1).
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("pause menu", 5000, () -> MainCanvas.suspended && Constants.levelData[0] == Constants.PAUSE_MENU);
        JewelGame.menuItem(9, 0); // resume
        Phone.await("resumed", 5000, () -> !MainCanvas.suspended);
        assertEquals(0, LevelGame.currentState);
        MainCanvas canvas = (MainCanvas) KeyCanvas.instance;
        // hideNotify is called directly; the tick counter standing still for 500 ms shows that no
        // frames run while the canvas is hidden.
        canvas.hideNotify();
        assertTrue(MainCanvas.paused && MainCanvas.suspended);
        LevelGame game = (LevelGame) MainCanvas.currentScene;
        int ticks = game.updateTick;
        Phone.sleep(500);
        assertEquals(ticks, game.updateTick); // hidden: no frames run
        // After showNotify the canvas is no longer paused, but the game stays suspended in the
        // pause menu until resume is chosen.
        canvas.showNotify();
        Phone.await("pause menu after show", 5000, () -> !MainCanvas.paused && Constants.levelData[0] == Constants.PAUSE_MENU);
        assertTrue(MainCanvas.suspended);
        JewelGame.menuItem(9, 0);
        Phone.await("resumed", 5000, () -> !MainCanvas.suspended);
    }

    @Test
    @Order(9)
    void every50000PointsGiveAnExtraLife() {
        int lives = LevelGame.lives;
        // 45000 + 10000 = 55000 crosses the 50000 mark once, giving exactly one life and moving
        // the next mark to 100000.
        LevelGame.score = 45000;
        JewelGame.cheat(2012); // +10000
        Phone.await("extra life", 5000, () -> LevelGame.lives == lives + 1);
        assertEquals(100000, LevelGame.nextRankScore);
        assertEquals(55000, LevelGame.score);
    }

    @Test
    @Order(10)
    void afterLevel25TheStageTextLeadsToStage2() {
        // Level index 24 is the 25th level, so clearing it ends the stage: stageIndex becomes 1,
        // and the banners 214 and then 177 come before play with tip text 215.
        LevelGame.levelIndex = 24;
        JewelGame.cheat(2008);
        JewelGame.awaitState(-3);
        assertEquals(1, LevelGame.stageIndex);
        JewelGame.fireUntil(() -> LevelGame.currentState == -1);
        assertEquals(214, JewelGame.num("bannerTextId"));
        JewelGame.fireUntil(() -> LevelGame.currentState == -1 && JewelGame.num("bannerTextId") == 177);
        JewelGame.fireUntil(() -> LevelGame.currentState == 0);
        assertEquals(MainCanvas.mainFont.getString(215), Constants.messageText.toString()); // tip 7
        JewelGame.toPlay();
        assertEquals(0, LevelGame.levelIndex);
        // The first level of stage 2 has 5 x 720 + 1440 = 5040 as its time limit.
        assertEquals(5 * 720 + 1440, JewelGame.num("timeLimit"));
    }

    @Test
    @Order(11)
    void inStage2AMatchTurnsCellsSilverFirst() {
        // In stage 2 a matched cell first gets bit 0x20 (silver) rather than 0x80, as long as no
        // cascade has hit it a second time.
        int x1 = JewelGame.num("hintX1"), y1 = JewelGame.num("hintY1");
        int x2 = JewelGame.num("hintX2"), y2 = JewelGame.num("hintY2");
        JewelGame.swap(x1, y1, x2 - x1, y2 - y1);
        Phone.await("silver cells", 10000, () -> JewelGame.count(JewelGame.cells(), 0x20) >= 3);
        assertEquals(0, JewelGame.count(JewelGame.cells(), 0x80)); // before any cascade hits a cell again
        JewelGame.awaitState(0);
    }

    @Test
    @Order(12)
    void afterStage2TheGameGoesOnInExpertMode() {
        // Clearing level 25 of stage 2 shows banner 216 and returns to the menu scene with expert
        // mode on and stage and level back at 0.
        LevelGame.levelIndex = 24;
        JewelGame.cheat(2008);
        JewelGame.awaitState(-3);
        JewelGame.fireUntil(() -> LevelGame.currentState == -1);
        assertEquals(216, JewelGame.num("bannerTextId"));
        JewelGame.fireUntil(() -> MainCanvas.currentScene == Constants.scene);
        assertTrue(LevelGame.expertMode);
        assertEquals(0, LevelGame.stageIndex);
        assertEquals(0, LevelGame.levelIndex);
        // Main menu command 2 continues the game in state -5, here with the expert-mode values of
        // level 26.
        JewelGame.choose(2); // continue
        JewelGame.awaitState(-5);
        JewelGame.toPlay();
        assertEquals(3 * 720, JewelGame.num("timeLimit")); // L26
        assertEquals(5, JewelGame.num("gemKinds"));
    }

    @Test
    @Order(13)
    void losingTheLastLifeEndsTheGameInTheLocalHighScores() {
        // With one life left and a score of 999999, the time-out ends the game and the score takes
        // the top high score slot.
        LevelGame.lives = 1;
        LevelGame.score = 999999;
        int[] before = MainCanvas.slotScores.clone();
        JewelGame.cheat(2013);
        JewelGame.awaitState(-4);
        assertEquals(0, LevelGame.lives);
        Phone.press(Phone.FIRE);
        JewelGame.awaitState(-1);
        assertEquals(125, JewelGame.num("bannerTextId"));
        JewelGame.fireUntil(() -> LevelGame.currentState == -8);
        assertEquals(0, Constants.slotIndex);
        assertEquals(999999, MainCanvas.slotScores[0]);
        // The older entries move down one slot: the former slot 0 is now in slot 1, and the former
        // slot 3 in slot 4.
        assertEquals(before[0], MainCanvas.slotScores[1]);
        assertEquals(before[3], MainCanvas.slotScores[4]);
        assertEquals(MainCanvas.profileText.toString(), MainCanvas.slotNames[0].toString());
        // Fire leaves the high score table for the main menu.
        Phone.press(Phone.FIRE);
        Phone.await("menu", 5000, () -> MainCanvas.currentScene == Constants.scene && Constants.levelData[0] == Constants.MAIN_MENU);
    }
}

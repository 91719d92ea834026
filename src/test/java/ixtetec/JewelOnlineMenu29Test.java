/*
 * Runs the game with operator CNG against the test game server, logged in under a registered
 * nickname. It checks that at a stage's end the in-game online menu shows the online scores and
 * submits the score with its rank. Setup registers the nickname and logs in, leaving the game on
 * the main menu for the test.
 */
package ixtetec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phone.Phone;

/** Jewel Quest 2 online with operator CNG: at a stage's end the in-game online menu (scene 29) offers the scores. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JewelOnlineMenu29Test {

    @BeforeAll
    static void start() throws Exception {
        JewelOnline.toMainMenu("CNG");
        JewelOnline.post(JewelOnline.USER, "M7Register", "ruby", "pass");
        JewelOnline.menuItem(13, 21);
        JewelOnline.awaitScene(22);
        // FIRE leaves the welcome scene, and LEFT_SOFT goes back from the online menu to the main
        // menu.
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
        JewelOnline.awaitScene(0);
    }

    @AfterAll
    static void stop() throws Exception {
        JewelOnline.stopServer();
    }

    @Test
    @Order(1)
    void theInGameMenuShowsTheOnlineScoresAndSubmitsTheScoreWithItsRank() throws Exception {
        // One other entry of 5000, so the table holds one score before this phone submits.
        JewelOnline.post("other", "addHighScore", 5000, "", "");
        JewelOnline.menuItem(1, -1); // New game
        JewelOnline.toPlay();
        JewelOnline.completeFifthLevel();
        // State -9 is the in-game online menu, shown here instead of an immediate submit.
        Phone.await("in-game online menu", 5000, () -> LevelGame.currentState == -9);
        JewelOnline.awaitScene(29);
        JewelOnline.menuItem(19, -1); // Online scores
        Phone.await("online scores", 15000, () -> Constants.screenState == 46 && !Constants.networkBusy);
        assertEquals(1, NetworkTask.localScoreTable.count);
        Phone.press(Phone.FIRE);
        JewelOnline.awaitScene(29);
        JewelOnline.menuItem(18, -1); // Submit score
        Phone.await("score sent", 15000, () -> LevelGame.currentState == -8 && !Constants.networkBusy && NetworkTask.lastResult != 0);
        // Rank 1: the phone's score placed ahead of the 5000 entry.
        assertEquals(1, NetworkTask.lastResult, "rank");
        assertTrue(JewelOnline.stored().contains("score " + JewelOnline.USER + " " + LevelGame.score + "\n"));
        Phone.press(Phone.FIRE); // the scores with the rank
        Phone.await("scores", 15000, () -> !Constants.networkBusy && NetworkTask.localScoreTable.count == 2);
        // ruby is at index 0, above the other player's entry.
        assertEquals("ruby", NetworkTask.localScoreTable.names[0]);
        Phone.press(Phone.FIRE);
        Phone.await("next level", 5000, () -> LevelGame.currentState == -5);
    }
}

/*
 * Runs the game with operator SPR against the test game server, for a phone whose user id already
 * has a registered nickname. In order, it checks that login picks up the nickname, that a stage's
 * end sends the score and shows the rank, and that with the server stopped the score goes to the
 * scorecache record and is sent along with the next one. All three tests share one server process
 * and one MIDlet, so each starts where the previous one stopped.
 */
package ixtetec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phone.Phone;

/** Jewel Quest 2 online (SPR) for a phone whose nickname the server knows: login, scores sent at a stage's end,
 *  and kept in `scorecache` while the server is down. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JewelOnlineLoginTest {

    @BeforeAll
    static void start() throws Exception {
        JewelOnline.toMainMenu("SPR");
    }

    @AfterAll
    static void stop() throws Exception {
        JewelOnline.stopServer();
    }

    /**
     * The first int of scorecache: the score still waiting to be sent, or 0 once it has been sent.
     */
    static int cached() throws Exception {
        return new DataInputStream(MainCanvas.readRecord("scorecache")).readInt();
    }

    @Test
    @Order(1)
    void theNicknameRegisteredForThisPhoneLogsIn() throws Exception {
        assertNull(NetworkTask.playerName);
        // Registers the nickname under this phone's user id from outside the game, so the server
        // already knows it when the game asks.
        assertTrue(JewelOnline.post(JewelOnline.USER, "M7Register", "gemma", "pass").readInt() > 0); // an earlier install
        JewelOnline.menuItem(13, 21);
        JewelOnline.awaitScene(22); // welcome back
        assertEquals("gemma", NetworkTask.playerName.toString());
        assertEquals("gemma", MainCanvas.readPlayerName().toString(), "pcsname");
        assertFalse(NetworkTask.guestMode);
        Phone.press(Phone.FIRE); // Continue
        JewelOnline.awaitScene(21);
        Phone.press(Phone.LEFT_SOFT); // Back
        JewelOnline.awaitScene(0);
        // On the second entry, the nickname now stored on the phone skips welcome scene 22.
        JewelOnline.menuItem(13, 21); // the stored nickname: straight to the online menu
        JewelOnline.awaitScene(21);
        Phone.press(Phone.LEFT_SOFT);
        JewelOnline.awaitScene(0);
    }

    @Test
    @Order(2)
    void theScoreIsSentAtTheEndOfFiveLevelsAndTheRankShown() throws Exception {
        // Another player's 900000 entry is added first, and the rank expected below is 2, with
        // gemma at index 1 of the table.
        JewelOnline.post("other", "addHighScore", 900000, "", "");
        JewelOnline.menuItem(1, -1); // New game
        JewelOnline.toPlay();
        JewelOnline.completeFifthLevel();
        Phone.await("score sent", 15000, () -> LevelGame.currentState == -8 && !Constants.networkBusy && NetworkTask.lastResult != 0);
        assertEquals(2, NetworkTask.lastResult, "rank");
        assertTrue(NetworkTask.taskSucceeded);
        // stored() lists the server's records as one "score user value" line each.
        assertTrue(JewelOnline.stored().contains("score " + JewelOnline.USER + " " + LevelGame.score + "\n"));
        Phone.press(Phone.FIRE); // on to the online scores
        Phone.await("scores", 15000, () -> !Constants.networkBusy && NetworkTask.remoteScoreTable.count == 1);
        assertEquals(2, NetworkTask.localScoreTable.count);
        assertEquals("gemma", NetworkTask.localScoreTable.names[1]);
        Phone.press(Phone.FIRE);
        Phone.await("next level", 5000, () -> LevelGame.currentState == -5);
    }

    @Test
    @Order(3)
    void withTheServerDownTheScoreIsCachedThenSentWithTheNext() throws Exception {
        JewelOnline.toPlay();
        // Kept so the server restarts on the same port, the one written into the game's JAD copy.
        int port = JewelOnline.port;
        JewelOnline.stopServer();
        JewelOnline.completeFifthLevel();
        Phone.await("score not sent", 15000, () -> LevelGame.currentState == -8 && !Constants.networkBusy && NetworkTask.lastResult < 0);
        int first = LevelGame.score;
        // The unsent score is the one now held in scorecache.
        assertEquals(first, cached());
        // Font string 84 is the message shown when sending fails.
        assertEquals(MainCanvas.mainFont.getString(84), Constants.messageText.toString());
        Phone.press(Phone.FIRE);
        JewelOnline.startServer(port);
        JewelOnline.toPlay();
        JewelOnline.completeFifthLevel();
        Phone.await("score sent", 15000, () -> LevelGame.currentState == -8 && !Constants.networkBusy && NetworkTask.lastResult > 0);
        // scorecache is back to 0 because the cached score went out with the new one.
        assertEquals(0, cached());
        // Both scores reached the server, the cached one first.
        assertEquals("score " + JewelOnline.USER + " " + first + "\nscore " + JewelOnline.USER + " " + LevelGame.score + "\n",
                JewelOnline.stored());
    }
}

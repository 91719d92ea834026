/*
 * Runs the game's online menu end to end against the in-memory GameServer, driving key presses
 * through Phone and checking both the screen state and what the server stored. The ordered tests
 * share the server's state and the running MIDlet: the registration in the first test and the
 * scores posted in the second feed the checks in the fifth. The sixth ends the MIDlet, so it has
 * to stay last.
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

/** Jewel Quest 2 online (SPR) against the stand-in server: registration, online scores, rating, recommending, lobby. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JewelOnlineRegisterTest {

    @BeforeAll
    static void start() throws Exception {
        JewelOnline.toMainMenu("SPR");
    }

    @AfterAll
    static void stop() throws Exception {
        JewelOnline.stopServer();
    }

    @Test
    @Order(1)
    void aTakenNicknameIsRefusedThenANewOneIsRegistered() throws Exception {
        // The server holds no users yet, so the other user registering "taken" gets the user
        // count, 1. That makes the nickname taken for this player.
        assertEquals(1, JewelOnline.post("other", "M7Register", "taken", "pass").readInt());
        JewelOnline.menuItem(13, 21); // Online: no nickname stored, so the game looks it up
        JewelOnline.awaitScene(23); // none registered for this user id
        JewelOnline.menuItem(17, 83); // Register
        Phone.await("name entry", 3000, () -> Constants.screenState == 83);
        // "taken" matches the other user's nickname, so the server refuses it with -1000, and the
        // game shows string 68 for that code. The password "adgj" has four characters, so it
        // passes the server's 4 to 10 rule.
        JewelOnline.type("taken");
        Phone.press(Phone.DOWN);
        JewelOnline.type("adgj");
        assertEquals("taken", Constants.nickname.toString());
        assertEquals("adgj", Constants.password.toString());
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.mainFont.getString(68), JewelOnline.awaitMessage());
        Phone.press(Phone.FIRE);
        Phone.await("name entry again", 3000, () -> Constants.screenState == 83);
        // UP returns to the nickname field, and five deletes clear the five letters of "taken".
        Phone.press(Phone.UP);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT_SOFT); // delete
        }
        JewelOnline.type("jewel");
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.mainFont.getString(72), JewelOnline.awaitMessage());
        Phone.press(Phone.FIRE);
        JewelOnline.awaitScene(21); // the online menu
        assertEquals("jewel", NetworkTask.playerName.toString());
        assertEquals("jewel", MainCanvas.readPlayerName().toString(), "pcsname");
        // The server records the new user as "user ID NICKNAME PASSWORD".
        assertTrue(JewelOnline.stored().contains("user " + JewelOnline.USER + " jewel adgj\n"), JewelOnline.stored());
    }

    @Test
    @Order(2)
    void onlineScoresShowTheTopListAndTheOwnRank() throws Exception {
        // Best scores u2 9000, USER 5000 and other 3000 rank in that order. The table shows each
        // nickname, or the user id when there is none, which gives u2, jewel and taken.
        JewelOnline.post("other", "addHighScore", 3000, "", "");
        JewelOnline.post("u2", "addHighScore", 9000, "", "");
        JewelOnline.post(JewelOnline.USER, "addHighScore", 5000, "", "");
        JewelOnline.menuItem(19, -1);
        Phone.await("online scores", 15000, () -> Constants.screenState == 46 && !Constants.networkBusy);
        ScoreTable top = NetworkTask.localScoreTable, own = NetworkTask.remoteScoreTable;
        assertEquals(3, top.count);
        assertArrayEquals(new String[] { "u2", "jewel", "taken" }, java.util.Arrays.copyOf(top.names, 3));
        assertArrayEquals(new int[] { 9000, 5000, 3000 }, java.util.Arrays.copyOf(top.scores, 3));
        // The player's rank is 2, sent as mode, and his own row comes back as row 0.
        assertEquals(2, own.mode, "own rank");
        assertEquals(0, own.limit);
        assertEquals("jewel", own.names[0]);
        Phone.press(Phone.FIRE);
        JewelOnline.awaitScene(21);
    }

    @Test
    @Order(3)
    void rateTheGame() throws Exception {
        JewelOnline.menuItem(0, 27);
        JewelOnline.awaitScene(27);
        JewelOnline.menuItem(11, 4); // "Very good"
        JewelOnline.awaitScene(28);
        // 4 is inside 1 to 5, so the server stores the rating.
        assertTrue(JewelOnline.stored().contains("rating " + JewelOnline.USER + " 4\n"));
        Phone.press(Phone.RIGHT_SOFT);
        JewelOnline.awaitScene(21);
        assertEquals(0, Constants.historyTop, "only the main menu left below");
    }

    @Test
    @Order(4)
    void recommendTheGame() throws Exception {
        JewelOnline.menuItem(12, -1);
        assertEquals(MainCanvas.mainFont.getString(67), JewelOnline.awaitMessage());
        assertTrue(JewelOnline.stored().contains("recommend " + JewelOnline.USER + "\n"));
        Phone.press(Phone.FIRE);
        JewelOnline.awaitScene(21);
    }

    @Test
    @Order(5)
    void theClientSkipsTheResponseHeaderAndLoadsTheStandInsTable() {
        StringBuffer value = new StringBuffer();
        // The nickname was registered in the first test, so the status is 1.
        assertEquals(1, HighScoreClient.lookupUserProperty("nickname", value));
        assertEquals("jewel", value.toString());
        assertEquals(0, HighScoreClient.lookupUserProperty("email", new StringBuffer()), "no such property");
        ScoreTable top = new ScoreTable();
        // Category 0 with limit 2 keeps the top two rows. The player sits at index 1 of those
        // rows, which gives last 1 and mode, his rank, 2.
        assertEquals(2, top.load(HighScoreClient.fetchHighScores(0, 2, null)), "the limit is kept");
        assertArrayEquals(new int[] { 9000, 5000 }, java.util.Arrays.copyOf(top.scores, 2));
        assertEquals("jewel", top.names[1]);
        assertEquals(1, top.limit, "the player's own row");
        assertEquals(2, top.mode, "the player's rank");
        // Category 7 is neither 0 nor -1, so the server sends status -1.
        assertNull(HighScoreClient.fetchHighScores(7, 5, null), "unknown category: status < 0");
    }

    @Test
    @Order(6)
    void theLobbyOpensThenTheGameExits() {
        StringBuffer url = new StringBuffer();
        // Collects the text of every emulator message, so the platform request's URL can be
        // matched below.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> url.append(text));
        JewelOnline.menuItem(10, -1);
        Phone.await("MIDlet ended", 5000, () -> MainCanvas.thread == null
                && !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof com.ixtatec.jewelq2.IxteTec2));
        Phone.await("platform request", 3000, () -> url.toString().endsWith("http://127.0.0.1:" + JewelOnline.port + "/lobby/jewelquest2"));
    }
}

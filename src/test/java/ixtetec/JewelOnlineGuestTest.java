package ixtetec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import phone.Phone;

/** Jewel Quest 2 online with operator IPC: a phone with no account plays as a guest, and sends no scores. */
class JewelOnlineGuestTest {

    @BeforeAll
    static void start() throws Exception {
        JewelOnline.toMainMenu("IPC");
    }

    @AfterAll
    static void stop() throws Exception {
        JewelOnline.stopServer();
    }

    @Test
    void playAsGuest() throws Exception {
        JewelOnline.menuItem(13, 21);
        // With operator IPC and no nickname on the server, the game offers a guest account.
        JewelOnline.awaitScene(23); // no account found
        JewelOnline.menuItem(15, -1); // Play as guest
        JewelOnline.awaitScene(21);
        assertEquals("guest", NetworkTask.playerName.toString());
        assertTrue(NetworkTask.guestMode);
        Phone.press(Phone.LEFT_SOFT);
        JewelOnline.awaitScene(0);
        JewelOnline.menuItem(1, -1); // New game
        JewelOnline.toPlay();
        JewelOnline.completeFifthLevel();
        Phone.await("local high scores or next level", 5000, () -> LevelGame.currentState == -8 || LevelGame.currentState == -5);
        // A submission, if one had started, would have time to show as busy or as a result.
        Phone.sleep(1000);
        assertFalse(Constants.networkBusy);
        assertEquals(0, NetworkTask.lastResult, "nothing submitted");
        // The server recorded nothing for the guest.
        assertEquals("", JewelOnline.stored());
    }
}

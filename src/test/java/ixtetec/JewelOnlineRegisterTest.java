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
        assertEquals(1, JewelOnline.post("other", "M7Register", "taken", "pass").readInt());
        JewelGame.choose(13); // Online: no nickname stored, so the game looks it up
        JewelOnline.awaitScene(23); // none registered for this user id
        JewelGame.menuItem(17, 83); // Register
        Phone.await("name entry", 3000, () -> Constants.screenState == 83);
        JewelOnline.type("taken");
        Phone.press(Phone.DOWN);
        JewelOnline.type("adgj");
        assertEquals("taken", Constants.playerOneName.toString());
        assertEquals("adgj", Constants.playerTwoName.toString());
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.mainFont.getString(68), JewelOnline.awaitMessage());
        Phone.press(Phone.FIRE);
        Phone.await("name entry again", 3000, () -> Constants.screenState == 83);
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
        assertTrue(JewelOnline.stored().contains("user " + JewelOnline.USER + " jewel adgj\n"), JewelOnline.stored());
    }
}

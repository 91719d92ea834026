import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import phone.Phone;

/** The next start of MahJong Quest reads what an earlier run stored: options (and language). */
class MahJongRestartTest {

    @Test
    void storedOptionsAndLanguageAreReadAtTheNextStart() throws Exception {
        Phone.startWith("MahJongQuest", "gameoptions", new byte[] { 1, 1 }, "firstTime", new byte[] { 1 });
        assertEquals(0, MenuScreen.state, "no language list: the intro");
        MahJongStartTest.toMainMenu();
        assertArrayEquals(MahJongStartTest.table("/fr.dat"), GameCanvas.fontSmall.textData, "French");
        assertTrue(GameCanvas.soundPlayer.enabled, "menu music on");
        MahJongStartTest.open(1, 3);
        Phone.press(Phone.FIRE); // sound effects were read as on: now off
        MahJongStartTest.awaitRecord("gameoptions", 0, 1);
    }
}

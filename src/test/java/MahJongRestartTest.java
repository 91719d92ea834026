import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phone.Phone;

/** The next start of MahJong Quest reads what an earlier run stored: options (and language), save slots. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MahJongRestartTest {

    @Test
    @Order(1)
    void storedOptionsAndLanguageAreReadAtTheNextStart() throws Exception {
        byte[] game0 = new byte[3321];
        // A 3321-byte game record whose first byte is the level.
        game0[0] = 7; // slot 0 reached level 7; slot 1 holds a name and no game yet
        // The records are stored before the start, as an earlier run would have left them.
        Phone.startWith("MahJongQuest", "gameoptions", new byte[] { 1, 1 }, "firstTime", new byte[] { 1 },
                "name0", new byte[] { 4 }, "game0", game0, "name1", new byte[] { 5 });
        // firstTime is stored, so the language list is skipped.
        assertEquals(0, MenuScreen.state, "no language list: the intro");
        MahJongStartTest.toMainMenu();
        assertArrayEquals(MahJongStartTest.table("/fr.dat"), GameCanvas.fontSmall.textData, "French");
        assertTrue(GameCanvas.soundPlayer.enabled, "menu music on");
        // With saved slots the menu gains Continue, which moves Options down to row 2.
        MahJongStartTest.open(2, 3); // below Continue and New game
        // The first byte of gameoptions is sound effects, read as 1 and toggled to 0.
        Phone.press(Phone.FIRE); // sound effects were read as on: now off
        MahJongStartTest.awaitRecord("gameoptions", 0, 1);
        Phone.press(Phone.UP, Phone.FIRE); // Back
        Phone.await("main menu", 10000, () -> MenuScreen.state == 2);
    }

    /** Continue, the slot, then practice: the level choice offers the levels the slot reached. */
    static int practiceLevels(int slot) throws Exception {
        Phone.await("slots", 3000, () -> MenuScreen.state == 10);
        for (int i = 0; i < slot; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("saved slot", 3000, () -> MenuScreen.state == 28);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.await("level choice", 3000, () -> MenuScreen.state == 30);
        return (Integer) MahJongStartTest.menuField("maxAmount");
    }

    @Test
    @Order(2)
    void aSlotWithNoStoredGameStartsFromLevelOneAfterAnotherSlotWasRead() throws Exception {
        Phone.press(Phone.FIRE); // Continue
        assertEquals(7, practiceLevels(0));
        Phone.press(Phone.DOWN, Phone.FIRE); // Back to the slots
        // Slot 1 has no game. It must offer level 1 only, not the 7 read from slot 0.
        assertEquals(1, practiceLevels(1));
    }
}

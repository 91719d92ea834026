/*
 * Drives the main-menu screens of one running MIDlet by key presses and checks the menu state, the
 * stored records and the fonts. Tests run in @Order sequence and share the screen they leave: the
 * options test hands over to the language test, which goes back to the main menu, and the exit
 * test ends the MIDlet, so it runs last. lines counts the lines of a text from its break bytes,
 * and awaitPlayed waits until a sound slot holds a player.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phone.Phone;

/**
 * The screens of MahJong Quest's main menu, on one running MIDlet. With no saved game the rows are
 * New game, Options, High scores, Help, About, Exit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MahJongMenuTest {

    @BeforeAll
    static void start() {
        Phone.start("MahJongQuest");
        MahJongStartTest.toMainMenu();
    }

    /**
     * Each byte equal to 1 starts a new line, so a text with two such bytes has 3 lines.
     */
    static int lines(int string) {
        int n = 1;
        for (byte b : GameCanvas.fontSmall.getString(string)) {
            n += b == 1 ? 1 : 0;
        }
        return n;
    }

    /** The sound's player was created and started without error (an error drops it). */
    static void awaitPlayed(int sound) {
        // Polls for up to 10 seconds; any exception from reading the field is turned into an
        // AssertionError so that it fails the test.
        Phone.await("sound " + sound, 10000, () -> {
            try {
                return ((Object[]) MahJongStartTest.field(GameCanvas.soundPlayer, "players"))[sound] != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    @Order(1)
    void optionsToggleSoundAndMusicStoreThemAndPlay() throws Exception {
        MahJongStartTest.open(1, 3);
        Phone.press(Phone.FIRE); // sound effects on
        // The record is expected to hold sound on, music off.
        MahJongStartTest.awaitRecord("gameoptions", 1, 0);
        awaitPlayed(7); // a pair sound
        // The array is kept across releaseAll, so the assertNotSame at 400 shows that slot 7 of
        // the same array got a new player.
        Object[] players = (Object[]) MahJongStartTest.field(GameCanvas.soundPlayer, "players");
        Object released = players[7];
        GameCanvas.soundPlayer.releaseAll(); // released sounds loaded again play on new players
        GameCanvas.soundPlayer.loadSound(7, "/PairMatched1");
        GameCanvas.soundPlayer.playOnce(7);
        assertNotSame(released, players[7]);
        awaitPlayed(7);
        Phone.press(Phone.DOWN, Phone.FIRE); // music on
        MahJongStartTest.awaitRecord("gameoptions", 1, 1);
        awaitPlayed(6); // the menu music
        // Toggling leaves the options screen open, in state 3.
        assertEquals(3, MenuScreen.state);
    }

    @Test
    @Order(2)
    void languageChoiceLoadsItsTableAndIsStored() throws Exception {
        Phone.press(Phone.DOWN, Phone.FIRE); // Language: no carrier language in the JAD
        Phone.await("language menu", 10000, () -> MenuScreen.state == 23);
        byte[] french = MahJongStartTest.table("/fr.dat");
        // Before the choice, the loaded table differs from the French one.
        assertFalse(Arrays.equals(french, GameCanvas.fontSmall.textData));
        Phone.press(Phone.DOWN, Phone.FIRE); // French
        MahJongStartTest.awaitRecord("firstTime", 1);
        assertArrayEquals(french, GameCanvas.fontSmall.textData);
        // Both fonts use one and the same table, so a language change reaches both.
        assertSame(GameCanvas.fontSmall.textData, GameCanvas.fontNumbers.textData);
        Phone.press(Phone.UP, Phone.FIRE); // Back to the options
        Phone.await("options", 10000, () -> MenuScreen.state == 4);
        Phone.press(Phone.UP, Phone.FIRE); // Back to the main menu
        Phone.await("main menu", 10000, () -> MenuScreen.state == 2);
    }

    @Test
    @Order(3)
    void helpScrollsToItsSecondPageStaysInBoundsAndOkReturns() throws Exception {
        MahJongStartTest.open(3, 7);
        for (int i = 0; i < 8; i++) {
            // Eight presses go past the end of page 2; the scroll must stay at or below zero and
            // within the number of lines of text 16.
            Phone.press(Phone.DOWN); // on past the end of page 2
        }
        assertEquals(false, MahJongStartTest.menuField("leftPanelActive"), "page 2");
        int scroll = (Integer) MahJongStartTest.menuField("rightScroll");
        assertTrue(scroll <= 0 && -scroll < lines(16), "page 2 scrolled within its text");
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(true, MahJongStartTest.menuField("leftPanelActive"), "back on page 1");
        // Eight UP presses return to page 1 at its top.
        assertEquals(0, MahJongStartTest.menuField("leftScroll"));
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 10000, () -> MenuScreen.state == 2);
    }

    @Test
    @Order(4)
    void aboutShowsTheJadThenScrollsTheCredits() throws Exception {
        MahJongStartTest.open(4, 8);
        // Name, "v", version and vendor, with the spaces dropped; each character must have a glyph
        // in charMap.
        String jad = GameCanvas.midlet.getAppProperty("MIDlet-Name") + "v"
                + GameCanvas.midlet.getAppProperty("MIDlet-Version") + GameCanvas.midlet.getAppProperty("MIDlet-Vendor");
        for (char c : jad.replace(" ", "").toCharArray()) {
            assertNotEquals(0, GameCanvas.fontSmall.charMap[c], "glyph for " + c);
        }
        assertEquals(true, MahJongStartTest.menuField("scrollAtEnd"), "first page: name, version, vendor");
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(false, MahJongStartTest.menuField("scrollAtEnd"), "credits");
        int scroll = (Integer) MahJongStartTest.menuField("scrollY");
        assertTrue(scroll <= 0 && -scroll < lines(13), "credits scrolled within their text");
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 10000, () -> MenuScreen.state == 2);
    }

    @Test
    @Order(5)
    void highScoresListTheDefaultTableInOrderAndScrollWithinIt() {
        MahJongStartTest.open(2, 25);
        HighScoreTable table = MenuScreen.highScores;
        for (int i = 0; i < 10; i++) {
            // The default scores run from 10000 down to 1000 in steps of 1000.
            assertEquals(10000 - 1000 * i, table.scores[i]);
        }
        // The encoded name is compared with the first four bytes of the entry.
        assertArrayEquals(GameCanvas.fontSmall.encodeString("MAX"), Arrays.copyOf(table.entries[0], 4));
        assertArrayEquals(GameCanvas.fontSmall.encodeString("CDD"), Arrays.copyOf(table.entries[9], 4));
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        // Four presses of DOWN must leave the offset between 0 and 9.
        int offset = GameCanvas.menu.listOffset;
        assertTrue(offset >= 0 && offset < 10, "within the list: " + offset);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, GameCanvas.menu.listOffset);
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 10000, () -> MenuScreen.state == 2);
    }

    @Test
    @Order(6)
    void exitNoReturnsYesEndsTheMidlet() {
        MahJongStartTest.open(5, 6);
        Phone.press(Phone.FIRE); // No
        Phone.await("main menu", 10000, () -> MenuScreen.state == 2);
        // The game thread is taken before Yes, so its end can be awaited after the MIDlet stops.
        Thread game = GameCanvas.instance.thread;
        MahJongStartTest.open(5, 6);
        Phone.press(Phone.DOWN);
        Phone.display().keyPressed(Phone.FIRE); // Yes
        Phone.await("MIDlet ended", 10000, () -> !game.isAlive());
    }
}

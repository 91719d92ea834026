/*
 * Drives the game from loading through its menus with simulated key presses on one running MIDlet,
 * and checks the static state the menus keep. The tests depend on their order: each starts from
 * the main menu the previous one returned to, options changed in one carry over to the next, and
 * the last one ends the MIDlet. JewelMenuRestartTest reuses the helpers toMainMenu, scene, open
 * and savedInt.
 */
package ixtetec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phone.Phone;

/** Jewel Quest 2 from the loading screen through its menus, driven by keys on one running MIDlet. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JewelMenuTest {

    /** Starts the game and waits for the main menu (after loading and the title). */
    static void toMainMenu() {
        Phone.start("com.ixtatec.jewelq2.IxteTec2");
        // Scene 1 is the title; the loaded flag makes sure levelData is not read before loading
        // finishes.
        Phone.await("loading, then the title", 20000, () -> MainCanvas.loaded && Constants.levelData[0] == 1);
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 3000, () -> scene() == 0);
    }

    static int scene() {
        // Returns -1 while no scene is ready, so a wait on a scene number succeeds only once that
        // scene is shown.
        return Constants.pageStatus ? Constants.levelData[0] : -1;
    }

    /** Moves the selection to the item with this index in the scene's list and opens it. */
    static void open(int item, int scene) {
        // Capped at 12 presses so an item that can never be selected ends the loop, and the assert
        // below reports the failure.
        for (int i = 0; i < 12 && Constants.pageIndex != item; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(item, Constants.pageIndex, "item reached");
        Phone.press(Phone.FIRE);
        Phone.await("scene " + scene, 3000, () -> scene() == scene);
    }

    /** The int at this byte offset of save.dat. */
    static int savedInt(int offset) throws Exception {
        // Reads save.dat as written; in earlierSave's layout, offset 4 is the language, 8 the
        // sound level and 21 the lives.
        java.io.DataInputStream in = new java.io.DataInputStream(MainCanvas.readRecord("save.dat"));
        in.skipBytes(offset);
        return in.readInt();
    }

    @Test
    @Order(1)
    void loadingReachesTheMainMenu() {
        toMainMenu();
        assertSame(MainCanvas.instance, Phone.current());
        assertEquals(352, MainCanvas.instance.getWidth());
        assertEquals(416, MainCanvas.instance.getHeight());
        // -1 means the history stack is empty.
        assertEquals(-1, Constants.historyTop, "the main menu is the root");
        assertEquals(0, Constants.pageIndex);
        Phone.press(Phone.DOWN);
        // A fresh start has no saved game with lives, so DOWN skips item 1 (Continue) and lands on
        // 2.
        assertEquals(2, Constants.pageIndex, "no saved game with lives: Continue skipped");
        Phone.press(Phone.UP);
        assertEquals(0, Constants.pageIndex);
    }

    @Test
    @Order(2)
    void optionsChangeSoundLevelAndLanguageAtOnce() throws Exception {
        open(3, 2);
        // The sound level before anything has been saved.
        assertEquals(4, MainCanvas.soundLevel);
        Phone.press(Phone.FIRE, Phone.RIGHT);
        // FIRE steps the level from 4 to 5, and RIGHT wraps past the top to 0.
        assertEquals(0, MainCanvas.soundLevel, "5, then round to 0");
        assertFalse(MainCanvas.soundPlayer.enabled, "level 0 mutes");
        // Offset 8 is the sound level, so the change was written to save.dat straight away.
        assertEquals(0, savedInt(8));
        Phone.press(Phone.LEFT);
        // LEFT from 0 wraps back to the top value, 5.
        assertEquals(5, MainCanvas.soundLevel);
        assertTrue(MainCanvas.soundPlayer.enabled);
        String english = MainCanvas.mainFont.getString(6);
        open(1, 7);
        // Item 4 of the language scene (7) is chosen, and choosing it returns to Options (scene
        // 2).
        open(4, 2); // Espanol: set, and back to Options
        assertEquals(5, MainCanvas.language);
        assertNotEquals(english, MainCanvas.mainFont.getString(6), "Options now in Spanish");
        // String 113 matches in both fonts, so the story text switched language as well.
        assertEquals(MainCanvas.mainFont.getString(113), MainCanvas.storyFont.getString(113));
        // Offset 4 is the language field of save.dat.
        assertEquals(5, savedInt(4));
    }

    @Test
    @Order(3)
    void backPopsThroughTheHistory() {
        open(1, 7);
        // Two entries sit below the language scene: the main menu at 0 and Options at 1.
        assertEquals(1, Constants.historyTop, "main menu and options below");
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("options", 3000, () -> scene() == 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("main menu", 3000, () -> scene() == 0);
        assertEquals(-1, Constants.historyTop);
        Phone.press(Phone.LEFT_SOFT); // nothing below the root
        assertEquals(0, scene());
        assertEquals(-1, Constants.historyTop);
    }

    @Test
    @Order(4)
    void helpAndAboutPageForwardAndBack() {
        open(4, 3);
        // MainCanvas.pageIndex and pageStatus are the page fields, separate from the menu fields
        // of the same names in Constants.
        assertEquals(0, MainCanvas.pageIndex);
        assertEquals(0, MainCanvas.pageStatus, "help has more than one page");
        Phone.press(Phone.DOWN);
        assertEquals(1, MainCanvas.pageIndex);
        Phone.press(Phone.UP);
        assertEquals(0, MainCanvas.pageIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("main menu", 3000, () -> scene() == 0);
        open(5, 4);
        // Capped at ten presses; pageStatus 1 marks the last page.
        for (int i = 0; i < 10 && MainCanvas.pageStatus != 1; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(1, MainCanvas.pageStatus, "last page of About reached");
        Phone.press(Phone.FIRE); // OK on the last page
        Phone.await("main menu", 3000, () -> scene() == 0);
    }

    @Test
    @Order(5)
    void imagesPackedInOneBufferDecodeAsTheirOwnFiles() {
        byte[] bg = ResourceReader.readResource("/bg0.png"), cursor = ResourceReader.readResource("/cursor.png");
        // The three leading bytes move both images off offset zero, so decoding must go by the
        // given offset and length and stop at the end of each image.
        byte[] packed = new byte[3 + bg.length + cursor.length]; // bg0 has no tRNS chunk, cursor has one
        System.arraycopy(bg, 0, packed, 3, bg.length);
        System.arraycopy(cursor, 0, packed, 3 + bg.length, cursor.length);
        PngImage[] alone = { PngImage.fromBytes(bg, 0, bg.length), PngImage.fromBytes(cursor, 0, cursor.length) };
        PngImage[] among = { PngImage.fromBytes(packed, 3, bg.length), PngImage.fromBytes(packed, 3 + bg.length, cursor.length) };
        // Pixels are compared as ARGB ints, so any difference in colour or transparency fails.
        for (int i = 0; i < 2; i++) {
            int w = alone[i].image.getWidth(), h = alone[i].image.getHeight();
            int[] expected = new int[w * h], actual = new int[w * h];
            alone[i].image.getRGB(expected, 0, w, 0, 0, w, h);
            among[i].image.getRGB(actual, 0, w, 0, 0, w, h);
            assertArrayEquals(expected, actual);
        }
    }

    @Test
    @Order(6)
    void exitNoReturnsYesEndsTheMidlet() {
        // Item 9 opens the confirmation scene 6.
        open(9, 6);
        Phone.press(Phone.DOWN, Phone.FIRE); // No
        Phone.await("main menu", 3000, () -> scene() == 0);
        open(9, 6);
        Phone.press(Phone.FIRE); // Yes
        // Counts as ended only once the game thread is cleared and the bridge no longer reports
        // the game's MIDlet.
        Phone.await("MIDlet ended", 3000, () -> MainCanvas.thread == null
                && !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof com.ixtatec.jewelq2.IxteTec2));
    }
}

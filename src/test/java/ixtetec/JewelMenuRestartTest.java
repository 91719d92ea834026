/*
 * Starts the game on a save.dat record laid out as the game saves it, then checks in turn that the
 * stored sound level, language, high scores, saved game and best level take effect. The six tests
 * share one running MIDlet and its static state, so each begins where the previous one left off,
 * mostly on the main menu. The findSlot test edits the same score array that the high-score test
 * read.
 */
package ixtetec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;


import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phone.Phone;

/** Jewel Quest 2 started over the save.dat an earlier run left: its options, its game and its high scores. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JewelMenuRestartTest {

    /**
     * Kept in descending order, as the game keeps it; findSlot later inserts into this table.
     */
    static final int[] SCORES = { 9000, 7000, 5000, 3000, 1000 };
    static final String[] NAMES = { "ANN", "BOB", "CAT", "DAN", "EVE" };

    /** save.dat as MainCanvas.saveGame writes it: muted, Italian, a game at stage 1 level 4 with 2 lives. */
    static byte[] earlierSave() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : new int[] { 0, 3, 0, 3, 6 }) out.writeInt(v); // bonus, language, sound, level, best level
        // The boolean written after the five option ints puts lives at byte offset 21 (5 ints of 4
        // bytes, plus 1), which savedInt(21) reads back.
        out.writeBoolean(false);
        // Lives 2 is what makes Continue appear on the main menu, and level 3 is the index the
        // continued game must start at.
        for (int v : new int[] { 2, 0, 12345, 3, 0, 0, 1 }) out.writeInt(v); // lives, stage, score, moves, best stage, expert, bonus
        for (int v : SCORES) out.writeInt(v);
        for (String n : NAMES) out.writeUTF(n);
        out.writeUTF("ME");
        return bytes.toByteArray();
    }

    /**
     * Reads a string-table resource made of a leading short and then UTF strings back to back;
     * skipping id strings leaves the wanted one, so id 6 returns the seventh string in the file.
     */
    static String stringOf(String table, int id) throws Exception {
        DataInputStream in = new DataInputStream(JewelMenuRestartTest.class.getResourceAsStream(table));
        in.readShort();
        for (int i = 0; i < id; i++) in.readUTF();
        return in.readUTF();
    }

    @Test
    @Order(1)
    void storedSoundLevelAndLanguageAreAppliedAtStart() throws Exception {
        // Puts save.dat in place before the MIDlet starts, so loading reads it instead of creating
        // defaults.
        Phone.startWith("com.ixtatec.jewelq2.IxteTec2", "save.dat", earlierSave());
        Phone.await("title", 20000, () -> MainCanvas.loaded && JewelMenuTest.scene() == 1);
        assertEquals(0, MainCanvas.soundLevel);
        assertFalse(MainCanvas.soundPlayer.enabled, "sound level 0 mutes from the start");
        // Compares against the Italian table read straight from the resource, so the menus must
        // really be in Italian and not in another language.
        assertEquals(stringOf("/jq/it.dat", 6), MainCanvas.mainFont.getString(6), "Italian menus");
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 3000, () -> JewelMenuTest.scene() == 0);
    }

    @Test
    @Order(2)
    void highScoresShowTheStoredTable() {
        JewelMenuTest.open(6, 5);
        // The loaded table is shown unchanged; findSlot later alters this same array.
        assertArrayEquals(SCORES, MainCanvas.slotScores);
        for (int i = 0; i < 5; i++) assertEquals(NAMES[i], MainCanvas.slotNames[i].toString());
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("main menu", 3000, () -> JewelMenuTest.scene() == 0);
    }

    @Test
    @Order(3)
    void continueStartsTheSavedGameAndQuitSavesIt() throws Exception {
        Phone.press(Phone.DOWN);
        // One DOWN from New game stops at item 1 only because the save holds a game with lives; on
        // a fresh start it goes to 2.
        assertEquals(1, Constants.pageIndex, "Continue offered: the saved game has lives");
        Phone.press(Phone.FIRE);
        Phone.await("the game", 5000, () -> MainCanvas.currentScene instanceof LevelGame);
        assertTrue(LevelGame.continueGame && LevelGame.newGame);
        assertEquals(3, LevelGame.levelIndex);
        assertEquals(12345, LevelGame.score);
        // The pause key is pressed only once the level title (state -5) is up.
        Phone.await("the level title", 10000, () -> LevelGame.currentState == -5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("pause menu", 3000, () -> MainCanvas.suspended && JewelMenuTest.scene() == 10);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Quit to menu
        Phone.await("main menu", 5000, () -> MainCanvas.currentScene == Constants.scene && JewelMenuTest.scene() == 0);
        assertFalse(MainCanvas.suspended);
        // Offset 21 is the lives field in earlierSave's layout, and it still holds 2 after
        // quitting.
        assertEquals(2, JewelMenuTest.savedInt(21), "lives saved");
    }

    @Test
    @Order(4)
    void levelSelectStartsAPracticeGameThatLeavesTheSaveAlone() {
        JewelMenuTest.open(2, 9);
        // The save's best level index 6 shows as 7 in the selector, so the values run from 1 to 7.
        assertEquals(7, Constants.menuValues[0], "levels up to the best reached one");
        Phone.press(Phone.RIGHT);
        assertEquals(1, Constants.menuValues[0], "round from the last level to the first");
        // The first LEFT wraps from 1 to 7, and the second steps to 6.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(6, Constants.menuValues[0]);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // Play
        Phone.await("the practice game", 5000, () -> MainCanvas.currentScene instanceof LevelGame);
        assertFalse(LevelGame.newGame, "practice: no saving");
        // Selector value 6 is level index 5.
        assertEquals(5, LevelGame.levelIndex);
        Phone.await("play", 10000, () -> LevelGame.currentState == 0);
        // Capped at six presses so a tip that never closes cannot hang the test; the pause-menu
        // wait below then fails instead.
        for (int i = 0; i < 6 && LevelGame.paused; i++) {
            Phone.press(Phone.FIRE); // through the tip the first level shows
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("pause menu", 3000, () -> MainCanvas.suspended && JewelMenuTest.scene() == 10);
        Phone.press(Phone.UP, Phone.FIRE); // Quit to menu
        Phone.await("main menu", 5000, () -> MainCanvas.currentScene == Constants.scene && JewelMenuTest.scene() == 0);
        assertTrue(LevelGame.newGame);
        // Index 3 again, as in the continued game: the practice run left the loaded saved game as
        // it was.
        assertEquals(3, LevelGame.levelIndex, "the saved game as it was");
    }

    @Test
    @Order(5)
    void findSlotKeepsTheTableDescending() {
        // 6000 falls between 7000 and 5000, so it takes slot 2; 5000 and 3000 shift down and 1000
        // drops off.
        assertEquals(2, Constants.findSlot(6000));
        // The second 6000 goes after the first, which pushes 5000 to slot 4 and 3000 off the
        // table.
        assertEquals(3, Constants.findSlot(6000), "an equal score ranks below the one already there");
        // 10 is below the lowest score, 5000, so it gets no slot and the table stays as it is.
        assertEquals(-1, Constants.findSlot(10));
        assertArrayEquals(new int[] { 9000, 7000, 6000, 6000, 5000 }, MainCanvas.slotScores);
        // CAT moved from slot 2 to 3 and then to 4 over the two inserts, while DAN and EVE were
        // pushed off.
        assertEquals("CAT", MainCanvas.slotNames[4].toString());
        assertEquals("", MainCanvas.slotNames[3].toString(), "the new entry's name is for the caller to write");
        // Each inserted entry gets its own name object, not one shared with its neighbour.
        assertNotSame(MainCanvas.slotNames[2], MainCanvas.slotNames[3]);
        // A new top score shifts every entry down one, so the last 6000 drops off.
        assertEquals(0, Constants.findSlot(20000));
        assertArrayEquals(new int[] { 20000, 9000, 7000, 6000, 6000 }, MainCanvas.slotScores);
        assertEquals("ANN", MainCanvas.slotNames[1].toString());
    }

    @Test
    @Order(6)
    void newGameStartsAtTheFirstLevel() {
        // The previous test left the selection on the first main-menu item, New game.
        assertEquals(0, Constants.pageIndex);
        Phone.press(Phone.FIRE);
        Phone.await("the game", 5000, () -> MainCanvas.currentScene instanceof LevelGame);
        assertTrue(LevelGame.newGame && !LevelGame.continueGame);
        assertEquals(0, LevelGame.levelIndex);
        assertEquals(0, LevelGame.score);
        // A new game starts with 3 lives, not the 2 of the saved game.
        assertEquals(3, LevelGame.lives, "the starting lives of save.dat");
    }
}

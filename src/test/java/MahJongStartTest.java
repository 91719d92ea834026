import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import phone.Phone;

/** MahJong Quest starts as a user starts it: two intro logos, the title, fire, the main menu. */
class MahJongStartTest {

    /**
     * Picks English if the first start asks for the language, waits for the title (state 1) that follows the intro
     * logos, then presses fire for the main menu.
     */
    static void toMainMenu() {
        // State 26 is the language list, which only the first start shows. Fire takes its top
        // entry, English.
        if (MenuScreen.state == 26) {
            Phone.press(Phone.FIRE); // English
        }
        Phone.await("intro logos, then the title", 20000, () -> MenuScreen.state == 1);
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 10000, () -> MenuScreen.state == 2);
    }

    /** Opens the main menu item so many rows down from the top and waits for its state. */
    static void open(int row, int state) {
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.await("menu state " + state, 10000, () -> MenuScreen.state == state);
    }

    /**
     * Fails the test if the store cannot be read. The caller fixes the size, and only that many
     * bytes are compared.
     */
    static byte[] record(String store, int size) {
        byte[] data = new byte[size];
        assertTrue(RecordStorage.readRecord(store, data), store + " stored");
        return data;
    }

    /** Waits until the record store holds exactly these bytes. */
    static void awaitRecord(String store, int... expected) {
        // One buffer is reused for every poll. It only matches once the read succeeds and every
        // expected byte is equal, so a store that is missing or still old keeps the wait going.
        byte[] stored = new byte[expected.length];
        Phone.await(store + " " + Arrays.toString(expected), 10000, () -> {
            boolean same = RecordStorage.readRecord(store, stored);
            for (int i = 0; i < stored.length; i++) {
                same &= stored[i] == expected[i];
            }
            return same;
        });
    }

    /** A private field (scroll positions the menu keeps to itself, the sound players). */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Object menuField(String name) throws Exception {
        return field(GameCanvas.menu, name);
    }

    /** The text table of a language file. */
    static byte[] table(String file) throws Exception {
        // The header is read in order: 4 bytes skipped, a short giving the text length, then a
        // short that is skipped. The text itself follows.
        DataInputStream in = new DataInputStream(MahJongStartTest.class.getResourceAsStream(file));
        in.skipBytes(4);
        byte[] text = new byte[in.readShort()];
        in.readShort();
        in.readFully(text);
        return text;
    }

    @Test
    void firstStartAsksTheLanguageThenTheIntroLeadsToTheMainMenuInIt() throws Exception {
        Phone.start("MahJongQuest");
        assertEquals(26, MenuScreen.state, "the language list first");
        assertEquals(5, ((int[][]) menuField("items")).length, "five languages");
        // One DOWN from the top of the five languages selects the second entry, French.
        Phone.press(Phone.DOWN, Phone.FIRE); // Francais
        // The language choice writes 1 to firstTime before the intro starts.
        awaitRecord("firstTime", 1);
        Phone.await("intro logos", 10000, () -> MenuScreen.state == 0);
        toMainMenu();
        assertArrayEquals(table("/fr.dat"), GameCanvas.fontSmall.textData, "title and menu in French");
        assertSame(GameCanvas.instance, Phone.current());
        assertEquals(352, GameCanvas.instance.getWidth());
        assertEquals(416, GameCanvas.instance.getHeight());
    }
}

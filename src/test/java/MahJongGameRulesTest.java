/*
 * Checks the game's rules on one MIDlet that is started once and brought to the main menu, with
 * the tests run in @Order sequence: text and image drawing first, then board generation for every
 * level, then which tiles combine, then scoring. The board, the mirror flag and the score are
 * static and shared, so each test sees what the one before it left. holds scans the live board for
 * a tile value, and rgb turns an image into pixels so that two drawings can be compared. Loading,
 * generating, matching and solving go through MahJongGamePlayTest's helpers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phone.Phone;

/** The rules the game rests on: text and image drawing, layouts that generate solvable boards, which tiles match, scoring
 *  with combos and the tally. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MahJongGameRulesTest {

    @BeforeAll
    static void start() {
        // The MIDlet is started once for the whole class, so every test shares its static state.
        Phone.start("MahJongQuest");
        MahJongStartTest.toMainMenu();
    }

    /** The special tiles that the intro of each level shows. */
    static final int[][] INTRODUCED = { { 1, 43, 44 }, { 3, 46 }, { 5, 49, 46 }, { 6, 59 }, { 9, 51 }, { 12, 50 }, { 15, 55 },
            { 18, 47, 48 }, { 19, 58 } };

    /**
     * Walks every column, cell and layer of Board.board and stops at the first cell equal to
     * value.
     */
    static boolean holds(int value) {
        for (byte[][] col : Board.board)
            for (byte[] c : col)
                for (byte v : c)
                    if (v == value)
                        return true;
        return false;
    }

    @Test
    @Order(1)
    void everyLayoutGeneratesASolvableBoardInBothOrientations() {
        // The game screen's own loader, so each board is loaded as the game loads it.
        ResourceLoader loader = (ResourceLoader) MahJongGamePlayTest.field(GameScreen.live, "res");
        // The first pass is unmirrored and the second mirrored; the flag is static and is cleared
        // at the end so that later tests draw unmirrored.
        for (int mirror = 0; mirror < 2; mirror++) {
            GameCanvas.setMirrored(mirror == 1);
            for (int level = 1; level <= 30; level++) {
                boolean solved = false;
                // Up to three boards per level, and the loop stops at the first one the solver can
                // clear.
                for (int board = 0; board < 3 && !solved; board++) {
                    int tries = 0;
                    do {
                        // generateBoard can fail, so the level data is reloaded before each try,
                        // with at most 60 tries.
                        assertTrue(++tries <= 60, "level " + level + " generates within a few tries");
                        loader.loadBoardData(level);
                    } while (!(Boolean) MahJongGamePlayTest.call("generateBoard"));
                    assertTrue(holds(43) && holds(44), "goal pair on level " + level);
                    // The first entry of each row is a level and the rest are tiles it must hold;
                    // {5, 49, 46} means level 5 holds a 49 and a 46.
                    for (int[] intro : INTRODUCED)
                        for (int i = 1; i < intro.length; i++)
                            assertTrue(level != intro[0] || holds(intro[i]), "level " + level + " holds " + intro[i]);
                    // Counts how many different values from 46 to 59 are on the board; from level
                    // 20 on, at least four must be present.
                    int kinds = 0;
                    for (int v = 46; v <= 59; v++)
                        kinds += holds(v) ? 1 : 0;
                    assertTrue(level < 20 || kinds >= 4, "level " + level + " mixes the specials");
                    assertNull(MahJongGamePlayTest.freePair(true), "goal pair covered at the start of level " + level);
                    solved = MahJongGamePlayTest.solve() != null;
                }
                assertTrue(solved, "level " + level + (mirror == 1 ? " mirrored" : "") + " solvable");
            }
        }
        GameCanvas.setMirrored(false);
    }

    static int[] rgb(Image image) {
        // The scan length is the image width, so pixels are stored row by row and two images of
        // the same size compare pixel for pixel.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    @Order(0)
    void textIsCenteredLineByLineAndAnyLengthAndStripsFillTheLibraryToItsEnd() {
        BitmapFont font = GameCanvas.fontSmall;
        int s = -1, line = 0;
        // s starts at -1 and is pre-incremented, so the search starts at text 0; the inner loop
        // stops on a byte of 0 or 1, and only a 1 followed by a line whose half-width differs from
        // the first line's ends the search, so a wrong centre would shift pixels.
        while (line == 0) { // the first text with a second line of another width than its first
            int start = font.textOffsets[++s], end = start;
            while ((font.textData[end] & 0xFF) > 1)
                end++;
            int width = font.measureAt(s, end + 1 - start);
            if (font.textData[end] == 1 && width > 0 && width >> 1 != font.measureAt(s, 0) >> 1)
                line = end + 1 - start;
        }
        Image drawn = Image.createImage(352, 30);
        Image alone = Image.createImage(352, 30);
        // Draws text s through drawRange while alone draws only the bytes from its second line on,
        // centred at 176, the middle of 352; equal pixels mean the second line was centred on its
        // own width.
        font.drawRange(drawn.getGraphics(), 176, 0, 1, 2, s, 0, true, font.glyphHeight);
        font.drawCentered(alone.getGraphics(), 176, 0, Arrays.copyOfRange(font.textData, font.textOffsets[s] + line, font.textData.length));
        assertArrayEquals(rgb(alone), rgb(drawn), "the second line of text " + s + " centred on its own width");

        // Sixty characters; measuring the encoded bytes and measuring the StringBuffer must agree,
        // and drawing the text must not fail.
        String longText = "A".repeat(60);
        assertEquals(font.measure(font.encodeString(longText)), font.measureBuffer(new StringBuffer(longText)));
        font.drawCentered(drawn.getGraphics(), 176, 0, longText);

        // A library of four images, with the strip loaded into slots 2 and 3, its last two; equal
        // widths show that the strip filled it to the end.
        ImageLibrary library = new ImageLibrary(4);
        library.loadImageStrip("/arrowu.png", 2, 2);
        assertEquals(library.getImageWidth(2), library.getImageWidth(3));
    }

    static boolean comb(int a, int b) {
        return MahJongGamePlayTest.comb(a, b);
    }

    @Test
    @Order(2)
    void canCombineMatchesSameTilesTheBonusGroupsAndWhatEachSpecialTakes() {
        // A tile combines with another of the same value, and never with a neighbouring value.
        assertTrue(comb(5, 5) && comb(31, 31) && comb(28, 28));
        assertFalse(comb(5, 6) || comb(5, 14) || comb(28, 29) || comb(31, 32));
        // 35 to 38 and 39 to 42 combine within their own group, and 43 and 44 combine in either
        // order.
        assertTrue(comb(35, 38) && comb(39, 42) && comb(43, 44) && comb(44, 43));
        // The groups do not cross, and 46 and 49 do not pair with themselves.
        assertFalse(comb(38, 39) || comb(35, 43) || comb(46, 46) || comb(49, 49) || comb(46, 49));
        // The order counts: 49 takes 46, but 46 does not take 49.
        assertTrue(comb(49, 46));
        assertFalse(comb(49, 5));
        // 59 and 51 take plain and grouped tiles, but not 43, 44 or another special.
        assertTrue(comb(59, 5) && comb(59, 35) && comb(51, 31));
        assertFalse(comb(59, 43) || comb(51, 44) || comb(59, 46) || comb(51, 50));
        assertTrue(comb(48, 8) && comb(47, 2) && comb(58, 27));
        assertFalse(comb(48, 9) || comb(48, 27) || comb(47, 1) || comb(47, 19) || comb(48, 31) || comb(47, 35) || comb(58, 28)
                || comb(58, 39) || comb(48, 43));
    }

    @Test
    @Order(3)
    void pairsScoreTheirRankOrGroupWithTwentyFiveForACombo() {
        MahJongGamePlayTest.newGame(0, '2');
        // Triples of x, y, value on the bottom layer; 45 numbers leave no trailing PAIR, so no
        // extra 9s are laid.
        MahJongGameSpecialsTest.layOut(0, 0, 5, 4, 0, 5, 8, 0, 5, 12, 0, 5, 0, 4, 35, 4, 4, 37, 8, 4, 36, 12, 4, 38, 0, 8, 31,
                4, 8, 31, 8, 8, 43, 12, 8, 44, 0, 10, 28, 4, 10, 30, 8, 10, 51);
        // Running totals: the pairs add 5, 30, 15, 40 and 10; the second and fourth pairs repeat
        // the kind of the pair before them, so 30 is 5 + 25 and 40 is 15 + 25.
        int[] expected = { 5, 35, 50, 90, 100 };
        for (int i = 0; i < 5; i++) {
            // i runs through x 0, 8, 0, 8, 0 and y 0, 0, 4, 4, 8; each pair is picked at x and x +
            // 4.
            int x = i % 2 * 8, y = i / 2 * 4;
            MahJongGameSpecialsTest.pick(x, y);
            MahJongGameSpecialsTest.pick(x + 4, y);
            MahJongGameSpecialsTest.settle();
            assertEquals(expected[i], Board.pendingScore, "after pair " + (i + 1));
        }
        // Clearing the 43 and 44 pair ends the level; the tally then adds the remaining tiles to
        // 100.
        MahJongGameSpecialsTest.pick(8, 8);
        MahJongGameSpecialsTest.pick(12, 8);
        Phone.await("tally done", 5000, () -> (Boolean) MahJongGamePlayTest.field(GameCanvas.stage, "awaitingConfirm"));
        assertEquals(100 + 1000 + 250, Board.pendingScore, "tally: 1000 for two dragons, 250 for a special");
    }
}

package ixtetec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import phone.Phone;

/** For the game tests: Jewel Quest 2 started headless and driven to the menu and into play by keys,
 *  and the board state LevelGame keeps in private statics. */
final class JewelGame {

    private JewelGame() {
    }

    /** Starts the game and waits for the main menu (past loading and the title). */
    static void start() {
        Phone.start("com.ixtatec.jewelq2.IxteTec2");
        Phone.await("title", 30000, () -> MainCanvas.loaded && Constants.levelData != null && !MainCanvas.loadingScreen);
        // Each fire steps past one title page. Pressing stops once the scene id in levelData[0] is
        // the main menu.
        while (Constants.levelData[0] != Constants.MAIN_MENU) {
            Phone.press(Phone.FIRE);
        }
    }

    /** Selects the main menu item with the given command with up/down and fires it. */
    static void choose(int command) {
        // Presses made while a scene is still loading or its page is not yet shown would be lost,
        // so every one of these conditions must hold before moving.
        Phone.await("main menu", 10000, () -> MainCanvas.currentScene == Constants.scene && Constants.levelData[0] == Constants.MAIN_MENU
                && Constants.screenState == 4 && Constants.pageStatus && !MainCanvas.loadingScreen);
        menuItem(command, -1);
    }

    /** Selects the item of the current menu scene with the given command (and parameter, unless -1) and fires it. */
    static void menuItem(int command, int param) {
        short[] scene = Constants.levelData;
        int item = -1;
        // Menu items start at index 7, four shorts each: the second is the command and the third
        // the parameter. The loop bound keeps index 7 + 4i + 2 inside the array.
        for (int i = 0; 7 + 4 * i + 2 < scene.length; i++) {
            if (scene[7 + 4 * i + 1] == command && (param == -1 || scene[7 + 4 * i + 2] == param)) {
                item = i;
                break;
            }
        }
        if (item < 0) {
            throw new AssertionError("no item with command " + command + " in scene " + scene[0]);
        }
        // This gives up after 20 presses and then fires on whichever item is current.
        for (int n = 0; Constants.pageIndex != item && n < 20; n++) {
            Phone.press(Constants.pageIndex < item ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    /** The game scene is current, loaded, and in this state. */
    static boolean inState(int state) {
        // The private loading field must be a boolean, or the cast fails.
        return MainCanvas.currentScene instanceof LevelGame && !(Boolean) get("loading") && LevelGame.currentState == state
                && !MainCanvas.loadingScreen;
    }

    static void awaitState(int state) {
        try {
            Phone.await("LevelGame state " + state, 20000, () -> inState(state));
        } catch (AssertionError e) {
            // The message is rethrown with the scene and flags, so a timed-out wait shows where
            // the game stood.
            throw new AssertionError(e.getMessage() + " (scene " + MainCanvas.currentScene + ", state " + LevelGame.currentState
                    + ", paused " + LevelGame.paused + ", suspended " + MainCanvas.suspended + ", loading " + MainCanvas.loadingScreen + ")");
        }
    }

    /** Presses fire until the game is in play (state 0) and no tip text is open. */
    static void toPlay() {
        // Fire is pressed only while the game is not yet in play, at most 40 times, and then the
        // state is awaited.
        for (int n = 0; n < 40 && !(inState(0) && !LevelGame.paused && !MainCanvas.suspended); n++) {
            Phone.press(Phone.FIRE);
        }
        awaitState(0);
        Phone.await("play", 5000, () -> !LevelGame.paused);
    }

    /** Presses fire until the condition holds. */
    static void fireUntil(java.util.function.BooleanSupplier condition) {
        for (int n = 0; n < 40 && !condition.getAsBoolean(); n++) {
            Phone.press(Phone.FIRE);
        }
        Phone.await("condition", 3000, condition);
    }

    /** Types a debug code: # and four digits. */
    static void cheat(int code) {
        Phone.press(Phone.POUND);
        // Each digit is pressed as its own character key, for example 2008 gives '2', '0', '0',
        // '8'.
        for (char c : String.valueOf(code).toCharArray()) {
            Phone.press(c);
        }
    }

    static Object get(String field) {
        try {
            Field f = LevelGame.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String field) {
        // The private field must hold an int, or the cast fails.
        return (Integer) get(field);
    }

    static void set(String field, Object value) {
        try {
            Field f = LevelGame.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static byte[][] gems() {
        return (byte[][]) get("gems");
    }

    static byte[][] cells() {
        return (byte[][]) get("cells");
    }

    /** Calls a private static LevelGame method. */
    static Object call(String name, Object... args) {
        try {
            // This takes the first declared method with this name and argument count. Arguments
            // are boxed, and a null target only works for static methods.
            for (Method m : LevelGame.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            // The exception thrown inside the game is unwrapped so its own message and trace show.
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Moves the cursor to the cell with arrow presses (holes are skipped as the game does). */
    static void moveCursor(int x, int y) {
        // The column is reached first, then the row. The loop stops after 40 presses and the
        // result is checked below.
        for (int n = 0; n < 40 && (num("cursorX") != x || num("cursorY") != y); n++) {
            int cx = num("cursorX"), cy = num("cursorY");
            Phone.press(cx < x ? Phone.RIGHT : cx > x ? Phone.LEFT : cy < y ? Phone.DOWN : Phone.UP);
        }
        if (num("cursorX") != x || num("cursorY") != y) {
            throw new AssertionError("cursor did not reach " + x + "," + y);
        }
    }

    /** Fires on the cursor cell and presses the arrow toward the neighbour (dx, dy). */
    static void swap(int x, int y, int dx, int dy) {
        moveCursor(x, y);
        Phone.press(Phone.FIRE);
        // Only the signs matter, and dx wins over dy, so (1, 0) presses RIGHT.
        Phone.press(dx > 0 ? Phone.RIGHT : dx < 0 ? Phone.LEFT : dy > 0 ? Phone.DOWN : Phone.UP);
    }

    /**
     * A cell counts if any bit of the mask is set in it, for example 0x80 counts gold cells.
     */
    static int count(byte[][] board, int mask) {
        int n = 0;
        for (byte[] col : board) {
            for (byte b : col) {
                if ((b & mask) != 0) {
                    n++;
                }
            }
        }
        return n;
    }
}

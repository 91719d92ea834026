package phone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts a MIDlet of the suite headless in MicroEmulator (in this JVM) and presses its keys. */
public final class Phone {

    /**
     * STAR and POUND are the character codes of '*' and '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    private Phone() {
    }

    /** Starts the MIDlet class with the suite's JAD, at 352x416. */
    public static void start(String midlet) {
        start(midlet, "suite.jad");
    }

    public static void start(String midlet, String jad) {
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "352", "416",
                "--propertiesjad", jad, midlet });
    }

    /**
     * Starts the MIDlet as {@link #start(String)} does, with the record stores an earlier run left
     * (store name, bytes, store name, bytes, ...) written first.
     */
    public static void startWith(String midlet, Object... stores) throws Exception {
        // The private emulator is taken out of Headless so that record stores can be written after
        // the parameters are set and before the MIDlet starts.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(new Headless());
        // With "--rms memory" the stores live only in this emulator, so they must be written here,
        // before initMIDlet.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--resizableDevice", "352", "416", "--propertiesjad", "suite.jad", midlet)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Entries come in pairs of name and bytes; an odd count throws. Repeating a name adds
        // another record to the same store.
        for (int i = 0; i < stores.length; i += 2) {
            byte[] data = (byte[]) stores[i + 1];
            RecordStore rs = RecordStore.openRecordStore((String) stores[i], true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        emulator.initMIDlet(true);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, leaving the game a few frames for each. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(200);
        display().keyReleased(keyCode);
        sleep(200);
    }

    /** Presses each key in turn. */
    public static void press(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /** Waits until the condition holds, failing after the given milliseconds. */
    public static void await(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that already holds
            // passes even with 0 milliseconds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // This restores the interrupt flag. Later sleeps then return at once, while await
            // still enforces its time limit.
            Thread.currentThread().interrupt();
        }
    }
}

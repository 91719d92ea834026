import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import phone.Phone;

/** The next start of MahJong Quest reads what an earlier run stored: options (and language). */
class MahJongRestartTest {

    /** Phone.start, with the record stores an earlier run left (store name, bytes, ...) written first. */
    static void startWith(Object... stores) throws Exception {
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(new Headless());
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--resizableDevice", "352", "416", "--propertiesjad", "suite.jad", "MahJongQuest")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        for (int i = 0; i < stores.length; i += 2) {
            byte[] data = (byte[]) stores[i + 1];
            RecordStorage.writeRecord((String) stores[i], data, data.length);
        }
        emulator.initMIDlet(true);
    }

    @Test
    void storedOptionsAreReadAtTheNextStart() throws Exception {
        startWith("gameoptions", new byte[] { 1, 1 });
        MahJongStartTest.toMainMenu();
        assertTrue(GameCanvas.soundPlayer.enabled, "menu music on");
        MahJongStartTest.open(1, 3);
        Phone.press(Phone.FIRE); // sound effects were read as on: now off
        MahJongStartTest.awaitRecord("gameoptions", 0, 1);
    }
}

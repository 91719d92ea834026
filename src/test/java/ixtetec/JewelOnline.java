package ixtetec;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import phone.Phone;

/** For the online tests: the stand-in game server (stubs/server) as a subprocess on loopback, and the game
 *  started with a copy of online.jad that names the server's port. */
final class JewelOnline {
    /**
     * The user id sent with requests. The stored() lines name it.
     */
    static final String USER = "5550100";
    static Process server;
    static int port;

    private JewelOnline() {
    }

    /** Starts the stand-in on the given port (0: a free one) and waits until it listens. */
    static void startServer(int onPort) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the server's single source file on the tests' own JVM.
        server = new ProcessBuilder(java, "stubs/server/GameServer.java", String.valueOf(onPort))
                .redirectErrorStream(true).start();
        Process p = server;
        // Destroys the server if the JVM exits before stopServer runs.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine(); // listening on http://127.0.0.1:PORT/
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1, line.length() - 1));
        Thread log = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null;) {
                    System.out.println("[server] " + l);
                }
            } catch (IOException e) {
            }
        });
        // A daemon thread, so the log reader does not keep the JVM alive.
        log.setDaemon(true);
        log.start();
    }

    static void stopServer() throws InterruptedException {
        server.destroy();
        // Waits for the server to exit, so startServer can take the same port again.
        server.waitFor();
    }

    /** Starts the stand-in and the game with online.jad, operator community changed and the port the stand-in took. */
    static void start(String community) throws IOException {
        // Port 0 lets the server pick one; port then holds what it announced.
        startServer(0);
        // The edited copy leaves online.jad unchanged. If either search text is missing, replace
        // leaves it as it was and the game keeps the old port or community.
        String jad = new String(Files.readAllBytes(new File("online.jad").toPath()), StandardCharsets.UTF_8)
                .replace(":18071/", ":" + port + "/").replace("OPERATORCOMMUNITY: SPR", "OPERATORCOMMUNITY: " + community);
        Path copy = Files.createTempFile("online", ".jad");
        copy.toFile().deleteOnExit();
        Files.write(copy, jad.getBytes(StandardCharsets.UTF_8));
        Phone.start("com.ixtatec.jewelq2.IxteTec2", copy.toString());
    }

    /** Starts the stand-in and the game with the online JAD (see start), and waits for the main menu. */
    static void toMainMenu(String community) throws IOException {
        start(community);
        // levelData is null until the game has loaded.
        Phone.await("title", 30000, () -> MainCanvas.loaded && Constants.levelData != null && !MainCanvas.loadingScreen);
        while (Constants.levelData[0] != Constants.MAIN_MENU) {
            Phone.press(Phone.FIRE);
        }
    }

    /** Waits for menu scene n, ready for keys. */
    static void awaitScene(int n) {
        Phone.await("scene " + n, 15000, () -> Constants.levelData[0] == n && Constants.screenState == 4 && Constants.pageStatus
                && !Constants.networkBusy);
    }

    /** Selects the item of the current scene with this command (and parameter, unless -1) and fires it. */
    static void menuItem(int command, int param) {
        short[] scene = Constants.levelData;
        int item = 0;
        // A scene's items are 4 shorts each, from index 7: command at +1, parameter at +2. Item
        // 2's command is at 7+8+1 = 16. With no match the index runs past the array.
        while (scene[7 + 4 * item + 1] != command || param != -1 && scene[7 + 4 * item + 2] != param) {
            item++;
        }
        // Steps toward the item with at most 12 presses.
        for (int n = 0; Constants.pageIndex != item && n < 12; n++) {
            Phone.press(Constants.pageIndex < item ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    /** Presses fire until the game is in play (state 0), past story, title and tips. */
    static void toPlay() {
        for (int n = 0; n < 40 && !(MainCanvas.currentScene instanceof LevelGame && LevelGame.currentState == 0 && !LevelGame.paused
                && !MainCanvas.loadingScreen); n++) {
            Phone.press(Phone.FIRE);
        }
        Phone.await("play", 5000, () -> LevelGame.currentState == 0 && !LevelGame.paused);
    }

    /** In play: completes the level as the fifth of its group (# 2008 counts the board as cleared) and
     *  presses fire until the time bonus is counted and the game moves on. */
    static void completeFifthLevel() {
        // Index 4 is the fifth level of a group. Only the fifth level's completion moves on to the
        // score handling these tests wait for.
        LevelGame.levelIndex = 4;
        Phone.press(Phone.POUND, '2', '0', '0', '8');
        Phone.await("level complete", 10000, () -> LevelGame.currentState == -3);
        Phone.sleep(2000);
        for (int n = 0; n < 20 && LevelGame.currentState == -3; n++) {
            Phone.press(Phone.FIRE);
        }
    }

    /** Waits for GameMenu's message box (state 81) and returns its text. */
    static String awaitMessage() {
        Phone.await("message", 15000, () -> Constants.screenState == 81 && !Constants.networkBusy);
        return Constants.messageText.toString();
    }

    /** Types text as multi-tap key presses (lower-case letters; digit keys for the password field). */
    static void type(String text) {
        // The key digit is the array index, and presses = position + 1. 'c' is three presses of 2,
        // '0' two of 0. Characters not listed, such as capitals, are dropped.
        String[] keys = { " 0", ".-_1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
        int last = -1;
        for (char c : text.toCharArray()) {
            for (int k = 0; k < 10; k++) {
                int n = keys[k].indexOf(c);
                if (n >= 0) {
                    // A second letter on the same key must wait, or the presses would cycle the
                    // previous letter.
                    if (k == last) {
                        Phone.sleep(1500); // the multi-tap timeout starts a new character
                    }
                    for (int i = 0; i <= n; i++) {
                        Phone.press('0' + k);
                    }
                    last = k;
                    break;
                }
            }
        }
    }

    /** What the stand-in stored, one record a line (GET /stored). */
    static String stored() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/stored").openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Sends one request as another phone would (user id, operation, int/String arguments); returns the
     *  answer after the response header, or null on an HTTP error. */
    static DataInputStream post(String user, String op, Object... args) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/unity").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(70001);
        out.writeUTF(user);
        out.writeInt(1);
        out.writeInt(2);
        out.writeUTF("");
        out.writeInt(1);
        out.writeUTF(op);
        for (Object a : args) {
            // Only Integer and String arguments. Anything else fails the cast.
            if (a instanceof Integer) {
                out.writeInt((Integer) a);
            } else {
                out.writeUTF((String) a);
            }
        }
        c.getOutputStream().write(bytes.toByteArray());
        // Callers that read the result straight away get a NullPointerException on an HTTP error.
        if (c.getResponseCode() != 200) {
            return null;
        }
        DataInputStream in = new DataInputStream(c.getInputStream());
        // Skips the response header: a long, an int, a UTF string and an int.
        in.readLong();
        in.readInt();
        in.readUTF();
        in.readInt();
        return in;
    }
}

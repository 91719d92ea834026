/*
 * Runs the game's frame loop, save data, paged text box and resource loading on one canvas, with
 * static fields shared as game-wide state. A thread started by start() calls update() and then
 * repaint() once per frame, and paint() passes a wrapped Graphics to drawFrame. update() first
 * works through a staged load driven by loadStep (splash, save and fonts, sprite sequences,
 * sounds), then latches keys, applies any scene set by setScene and hands the frame to the current
 * scene. Game progress goes to and from a record store as one fixed-order binary record, and a
 * failed write raises a blocking error page. hideNotify and showNotify pause and resume the loop
 * and save and restore the two soft keys.
 */
package ixtetec;

import com.ixtatec.jewelq2.IxteTec2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class MainCanvas extends KeyCanvas implements Runnable {

    /**
     * run() keeps looping while this is non-null, so stopThread ends the loop after the current
     * frame; start() only creates a thread when this is null.
     */
    public static volatile Thread thread;
    /**
     * Target milliseconds per frame, read from the FRAMETIME property and 83 when that is missing
     * or unparsable.
     */
    public static int frameTime;
    public static MIDlet midlet;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * When set, setScreenSize leaves screenWidth as the property gave it, and heightForced does
     * the same for screenHeight.
     */
    public static boolean widthForced;
    public static boolean heightForced;
    public static String version;
    public static String catalogUrl;
    public static boolean bonusUnlocked;
    /**
     * drawFrame draws the soft keys again while this is set and clears it at the end of the frame
     * unless forceRedraw is set.
     */
    public static boolean needsRepaint;
    /**
     * Makes the next drawFrame clear the whole screen to black once before the scene draws.
     */
    public static boolean fullRedraw;
    /**
     * Like fullRedraw, but it also keeps needsRepaint set for one more frame, because drawFrame
     * clears this flag instead of needsRepaint.
     */
    public static boolean forceRedraw;
    /**
     * Set by saveState when resumePending holds, and cleared by restoreState.
     */
    public static boolean suspended;
    public static boolean paused;
    public static boolean resumePending;
    /**
     * Starts true so the first showNotify is acted on; hideNotify sets it and showNotify clears
     * it.
     */
    public static boolean hiddenState;
    /**
     * Makes hideNotify act once per hide: it clears this, and showNotify sets it again.
     */
    public static boolean canHide;
    /**
     * Soft key ids recorded by saveState; -1 means nothing is recorded.
     */
    public static int savedStateA;
    public static int savedStateB;
    public static boolean saveEnabled;
    public static boolean restorePending;
    /**
     * Set by writeRecord on a failed write; drawFrame then shows only the error page and update
     * waits for a key.
     */
    public static boolean saveFailed;
    /**
     * After one dismissed error page, later failed writes no longer raise saveFailed.
     */
    public static boolean saveRetried;
    public static SoundPlayer soundPlayer;
    public static Random random;
    /**
     * Digit entry for the key codes: codeEntry opens on one key and codeValue collects the digits.
     */
    private boolean codeEntry;
    private int codeValue;
    public static boolean showMemory;
    public static boolean showFps;

    static {
        forceRedraw = false;
        suspended = false;
        paused = false;
        resumePending = false;
        // hiddenState starts true so the first showNotify is not ignored.
        hiddenState = true;
        canHide = true;
        savedStateA = -1;
        savedStateB = -1;
        saveEnabled = true;
        saveFailed = false;
        saveRetried = false;
        random = new Random();
        showFps = false;
        currentScene = null;
        nextScene = null;
        loaded = false;
        profileText = new StringBuffer();
        hideTime = 0L;
        wasHidden = false;
        showingMessage = false;
        showingTitle = false;
        scrollLine = 0;
        showingScroll = false;
        cheatClearBoard = false;
        cheatNoMoves = false;
        cheatToggleClock = false;
        cheatBonus = false;
        cheatTimeUp = false;
        // Five high-score slots; the constructor fills slotNames with empty buffers, which
        // loadGame and initDefaults need before they append.
        slotNames = new StringBuffer[5];
        slotScores = new int[5];
        dialogOpen = false;
        soundLevel = 4;
        language = 1;
        storyText = new StringBuffer();
        textStyle = 4;
        textPadding = 4;
        nextArrowIndex = 40;
        prevArrowIndex = 41;
        autoAdvance = false;
        promptOnOpen = false;
        showCloseHint = false;
        textBoxX = -1;
        textBoxY = -1;
        textBoxWidth = -1;
        textBoxHeight = -1;
        // Eighty slots, but loadSprite and the queue checks only load indexes below 79.
        sprites = new PngImage[80];
        spritesLoading = false;
        spritesReady = false;
        spriteQueue = null;
        progressColor = 0xcc9966;
        loadingScreen = false;
    }

    /**
     * Reads screen size overrides from the application properties and falls back to 176 by 208
     * when a property is absent or not a number.
     */
    public MainCanvas(MIDlet m) {
        MainCanvas.midlet = m;
        instance = this;
        try {
            String value;
            if ((value = m.getAppProperty("FORCESCREENWIDTH")) != null) {
                screenWidth = Integer.parseInt(value);
                widthForced = true;
            } else {
                screenWidth = defaultWidth();
                widthForced = false;
            }
        } catch(NumberFormatException e) {
            screenWidth = defaultWidth();
            widthForced = false;
        }
        try {
            String value;
            if ((value = m.getAppProperty("FORCESCREENHEIGHT")) != null) {
                screenHeight = Integer.parseInt(value);
                heightForced = true;
            } else {
                heightForced = false;
                screenHeight = defaultHeight();
            }
        } catch(NumberFormatException ignored) {
            heightForced = false;
            screenHeight = defaultHeight();
        }
        version = m.getAppProperty("MIDlet-Version");
        softKeysSwapped = false;
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a missing FRAMETIME property
            // also ends in the 83 ms default.
            frameTime = Integer.parseInt(m.getAppProperty("FRAMETIME"));
        } catch(NumberFormatException ignored) {
            frameTime = 83;
        }
        for (int i = 0; i < slotNames.length; i++) slotNames[i] = new StringBuffer();

        // The first scene depends on NetworkTask.operatorEnabled.
        if (NetworkTask.operatorEnabled)
            currentScene = new GameMenu();
        else
            currentScene = new Constants();
        if (supportsCatalogUrl())
            catalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
        else
            catalogUrl = null;
    }

    /**
     * Synchronized and only starts a thread when none exists, so a repeated call does not start a
     * second loop.
     */
    public final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public static synchronized void stopThread() {
        thread = null;
    }

    /**
     * Each pass waits 100 ms once after a resume, then runs update() and a repaint unless paused,
     * then sleeps for the rest of frameTime. An exception escaping update() ends the loop through
     * the outer catch, which ends the thread.
     */
    public final void run() {
        try {
            while (thread != null) {
                final long frameStart = System.currentTimeMillis();
                // resumeDelay is set by showNotify; the short wait comes before the first frame
                // after a resume, and needsRepaint makes that frame draw the soft keys.
                if (resumeDelay) {
                    try {
                        Thread.sleep(100L);
                    } catch(Exception ignored) {
                    }
                    resumeDelay = false;
                    needsRepaint = true;
                }
                if (!paused) {
                    update();
                    try {
                        repaint();
                        CanvasRepaint.repaintIfShown(this);
                    } catch (Exception ignored) {
                    }
                }
                long sleepTime = System.currentTimeMillis() - frameStart;
                sleepTime = frameTime - sleepTime;
                // The sleep is never below 20 ms. With frameTime 83, a 30 ms frame sleeps 53 ms,
                // while a 70 ms frame gives 13, which is raised to 20.
                sleepTime = Math.max(20, (int)sleepTime);
                if (sleepTime > 0) try {
                    Thread.sleep(sleepTime);
                } catch(Exception ignored) {
                }
            }
        } catch(Exception ignored) {
        }
    }

    /**
     * Pauses the loop, records when the hide happened, stores the soft keys through saveState and
     * clears held keys. It runs once until showNotify sets canHide again.
     */
    public final void hideNotify() {
        if (!canHide) {
            return;
        } else {
            canHide = false;
            hideTime = System.currentTimeMillis();
            wasHidden = true;
            paused = true;
            saveState();
            needsRepaint = true;
            fullRedraw = true;
            clearKeys();
            hiddenState = true;
            return;
        }
    }

    /**
     * Records both soft keys on every call. When not already suspended and resumePending is set,
     * it marks the game suspended, blanks the soft keys and sets restorePending. It then stops
     * sound playback if a player exists.
     */
    public static void saveState() {
        savedStateA = getSoftKey(0);
        savedStateB = getSoftKey(1);
        if (suspended) {
            return;
        }
        if (resumePending) {
            suspended = true;
            resetSoftKeys();
            restorePending = true;
        }
        needsRepaint = true;
        if (soundPlayer != null) {
            soundPlayer.finishPlayback();
        }
    }

    /**
     * Puts back the soft keys recorded by saveState, leaves the suspended state and asks for a
     * full redraw with clean key state.
     */
    public static void restoreState() {
        setSoftKey(savedStateA, 0);
        setSoftKey(savedStateB, 1);
        suspended = false;
        needsRepaint = true;
        fullRedraw = true;
        clearKeys();
    }

    /**
     * Acts only after a hide. It unpauses the loop, puts back the recorded soft keys when
     * resumePending or suspended is set and marks the record empty with -1. It also schedules the
     * 100 ms wait in run() and lets the next hideNotify act.
     */
    public final void showNotify() {
        if (!hiddenState) {
            return;
        } else {
            hiddenState = false;
            paused = false;
            needsRepaint = true;
            fullRedraw = true;
            clearKeys();
            if (resumePending || suspended) {
                setSoftKey(savedStateA, 0);
                setSoftKey(savedStateB, 1);
                savedStateA = -1;
                savedStateB = -1;
            }
            resumeDelay = true;
            canHide = true;
            return;
        }
    }

    /**
     * Each overlay is checked in a fixed order (message, title, scrolling line, loading screen,
     * save error) and returns early, so only the first active one is drawn. Otherwise the current
     * scene is drawn.
     */
    private synchronized void drawFrame(ScaledGraphics graphics) {
        if (showingMessage) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            mainFont.maxWidth = screenWidth;
            mainFont.maxLines = 10;
            int width = mainFont.getStringWidth(14);
            // Centres string 14 horizontally and puts it two lines and 16 px above the bottom
            // edge.
            mainFont.drawAlignedAt(graphics, (screenWidth - width) / 2, (screenHeight - 15 - mainFont.lineHeight * 2) - 1, 14, 0);
            return;
        }
        if (showingTitle) {
            Constants.drawTitle(graphics);
            KeyCanvas.drawSoftKeys(graphics);
            mainFont.drawString(graphics, 27, 65, 75, -1, 0);
            return;
        }
        if (showingScroll) {
            graphics.setColor(0);
            // Only the band of the current scroll line is cleared and redrawn, and the rest of the
            // screen is kept.
            graphics.fillRect(0, scrollLine * mainFont.lineHeight, screenWidth, mainFont.lineHeight);
            mainFont.drawText(graphics, 0, scrollLine * mainFont.lineHeight, screenWidth, scrollMessage, 0);
            return;
        }
        if (!loaded) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (sprites[38] != null) {
                final PngImage image = sprites[38];
                // The shift binds looser than the minus, so this is (screenWidth - halfWidth) / 2;
                // with width 176 and halfWidth 100 the image starts at x 38.
                graphics.drawBitmap(image, screenWidth - image.halfWidth >> 1, screenHeight - image.halfHeight >> 1, 20);
            }
            // A sprite queue longer than 11 entries shows sprite progress; otherwise the bar shows
            // loadStep out of 11, the steps 0 to 10 of update().
            if (spriteQueue != null && spriteQueue.length > 11) drawLoading(graphics);
            else drawProgressBar(graphics, 11, loadStep);
            return;
        } else if (saveFailed) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            mainFont.maxWidth = screenWidth;
            KeyCanvas.setSoftKey(3, 0);
            KeyCanvas.setSoftKey(-1, 1);
            KeyCanvas.drawSoftKeys(graphics);
            // Leaves a margin of one sixteenth of the width; at 176 px the text runs from x 11 to
            // x 165.
            mainFont.maxWidth = screenWidth - (screenWidth >> 4);
            mainFont.maxLines = 10;
            mainFont.drawAlignedAt(graphics, screenWidth >> 4, 20, 86, 0);
            return;
        }
        // needsRepaint is set here so the soft keys are drawn again on top of the cleared screen.
        if (fullRedraw || forceRedraw) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            needsRepaint = true;
            fullRedraw = false;
        }
        // While setScene has a scene waiting that update() has not applied yet, that scene is
        // drawn instead, without the soft keys.
        if (currentScene != null) if (nextScene == null) {
            currentScene.render(graphics);
            if (!loadingScreen) {
                mainFont.maxWidth = screenWidth;
                KeyCanvas.drawSoftKeys(graphics);
            }
        } else {
            nextScene.render(graphics);
        }
        if (showFps) drawFps(graphics);
        if (showMemory) drawMemory(graphics);
        if (needsRepaint && !loadingScreen) {
            mainFont.maxWidth = screenWidth;
            KeyCanvas.drawSoftKeys(graphics);
        }
        // forceRedraw takes one extra frame before needsRepaint can be cleared.
        if (forceRedraw) forceRedraw = false;
        else needsRepaint = false;
    }

    /**
     * Counts frames and, once more than 1000 ms have passed since the window began, publishes the
     * count as the rate and starts a new window.
     */
    private void updateFps() {
        if (System.currentTimeMillis() - fpsWindowStart > 1000L) {
            fpsWindowStart = System.currentTimeMillis();
            fpsValue = frameCount;
            frameCount = 0;
        } else frameCount++;
    }

    /**
     * The text is rebuilt only when the rate changes, so steady frames do not touch the buffer.
     */
    private void drawFps(ScaledGraphics graphics) {
        if (lastFps != fpsValue) {
            lastFps = fpsValue;
            fpsStringBuffer.setLength(0);
            fpsStringBuffer.append(fpsValue);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        final int width = mainFont.measureWidth(fpsStringBuffer);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, mainFont.lineHeight);
        mainFont.drawBufferAt(graphics, 0, 0, fpsStringBuffer);
    }

    /**
     * Draws the current free heap in bytes right-aligned at the top, over a black box as wide as
     * the text.
     */
    private void drawMemory(ScaledGraphics graphics) {
        memoryText.setLength(0);
        memoryText.append((int)Runtime.getRuntime().freeMemory());
        final int width = mainFont.measureWidth(memoryText);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - width, 0, width, mainFont.lineHeight);
        mainFont.drawBufferAt(graphics, screenWidth - width, 0, memoryText);
    }

    /**
     * One key (mask 128) opens entry and zeroes the value, and each key in the digit mask adds one
     * digit. The code is acted on once the value reaches four digits. Pressing 2, 0, 0, 5 builds
     * 2, 20, 200, 2005, which toggles the frame-rate display.
     */
    private void handleCheatCodes() {
        if (isFired(128) != 0) {
            codeEntry = true;
            codeValue = 0;
        } else if (codeEntry) {
            int j = isFired(130880);
            if (j != 0) {
                codeValue = codeValue * 10 + getDigitPressed();
                if (codeValue >= 1000) {
                    codeEntry = false;
                    if (codeValue == 2005) showFps = !showFps;
                    if (codeValue == 2006) showMemory = !showMemory;
                    if (codeValue == 2007) System.gc();
                    if (codeValue == 2008) cheatClearBoard = true;
                    if (codeValue == 2009) cheatNoMoves = true;
                    if (codeValue == 2010) cheatToggleClock = true;
                    if (codeValue == 2011) cheatBonus = true;
                    if (codeValue == 2012) LevelGame.addScore(10000);
                    if (codeValue == 2013) cheatTimeUp = true;
                    // saveGame only writes this when LevelGame.newGame, saving and non-demo mode
                    // allow it.
                    if (codeValue == 2014) {
                        LevelGame.stageIndex = 1;
                        LevelGame.lives = 24;
                        saveGame();
                    }
                    if (codeValue == 3000) resetPlayerName();
                    if (codeValue == 2015) {
                        LevelGame.expertMode = true;
                        LevelGame.levelIndex = 0;
                        LevelGame.bestLevel = 0;
                    }
                    if (codeValue == 2016) LevelGame.godMode = !LevelGame.godMode;
                }
            }
        }
    }

    // a practice or demo game ends: it saved nothing, so the saved game comes back as it was
    public static void leaveGame() {
        // Setting newGame here also lets later saveGame calls write again, since saveGame returns
        // early while newGame is false.
        LevelGame.newGame = true;
        loadGame();
    }

    /**
     * A negative scene id leaves GameMenu.pendingScene unchanged.
     */
    public static void showResult(int scene) {
        if (scene >= 0) GameMenu.pendingScene = scene;
    }

    /**
     * soundPlayer is created in load step 4, so this expects loading to have reached that step.
     */
    public static void exitGame() {
        soundPlayer.finishPlayback();
        ((IxteTec2)midlet).exit();
    }

    /**
     * Until loaded, each call runs one load step and advances loadStep. Steps without a case only
     * let loadSpritesStep load one more queued sprite. After loading, it handles the exit
     * countdown, the save error page and any pending scene, then updates the scene.
     */
    private synchronized void update() {
        if (!loaded) {
            loadingScreen = true;
            loadSpritesStep();
            switch(loadStep) {
                case 0:
                    loadSprite(38);
                    break;
                case 1:
                    {
                        // The save is read before the strings are loaded, because the language it
                        // restores chooses the string file below.
                        loadGame();
                        mainFont = new BitmapFont(33, "/jq/mainfont.font");
                        numberFont = new BitmapFont(56, "/jq/numbers.font");
                        storyFont = new BitmapFont(34, "/jq/storyFont.font");
                        boolean defaultsSet = false;
                        // Without a save, English strings and the default table are set up and
                        // written back at once, so the next start finds a record.
                        if (!hasSave) {
                            mainFont.loadStrings("/jq/en.dat");
                            numberFont.copyStringsAt(mainFont, 114);
                            storyFont.copyStringsAt(mainFont, 113);
                            defaultsSet = true;
                            initDefaults();
                            saveGame();
                        }
                        if (!defaultsSet) {
                            // Languages 0 and 1 both load English; any value outside 0 to 5 loads
                            // no string file.
                            switch(language) {
                                case 0:
                                case 1:
                                    mainFont.loadStrings("/jq/en.dat");
                                    break;
                                case 2:
                                    mainFont.loadStrings("/jq/fr.dat");
                                    break;
                                case 3:
                                    mainFont.loadStrings("/jq/it.dat");
                                    break;
                                case 4:
                                    mainFont.loadStrings("/jq/de.dat");
                                    break;
                                case 5:
                                    mainFont.loadStrings("/jq/es.dat");
                                    break;
                            }
                        }
                        numberFont.copyStringsAt(mainFont, 114);
                        storyFont.copyStringsAt(mainFont, 113);
                    }
                    break;
                case 2:
                    Constants.spriteSeqA = loadShortResource("/seq.bin", 31);
                    Constants.spriteSeqB = loadShortResource("/seq.bin", 32);
                    queueSprites(Constants.spriteSeqB);
                    break;
                case 4:
                    soundPlayer = new SoundPlayer();
                    soundPlayer.setCapacity(SoundPlayer.soundPaths.length);
                    for (int i = 0; i < SoundPlayer.soundPaths.length; i++)
                        soundPlayer.loadSound(i, SoundPlayer.soundPaths[i]);
                    break;
                case 10:
                    loaded = true;
                    loadingScreen = false;
                    break;
            }
            loadStep++;
            return;
        }
        latchKeys();
        if (countingDown) {
            // The countdown is counted in frames, and exit happens once it drops below zero, so a
            // value of N waits N + 1 frames.
            exitCountdown--;
            if (exitCountdown < 0) exitGame();
            return;
        }
        if (saveFailed) {
            // Dismissing the page sets saveRetried, so later failed writes no longer interrupt
            // play.
            if (isFired(131088) != 0) {
                saveFailed = false;
                saveRetried = true;
                resetSoftKeys();
                needsRepaint = true;
            }
            return;
        }
        // The scene set by setScene is applied at the start of a frame, before the scene updates,
        // and keepCurrent is used up here.
        if (nextScene != null) {
            if (keepCurrent) {
                keepCurrent = false;
            } else {
                currentScene = null;
            }
            currentScene = nextScene;
            nextScene = null;
            needsRepaint = true;
        }
        handleCheatCodes();
        if (currentScene != null) {
            if (nextScene == null) {
                currentScene.update();
            }
        }
        updateFps();
    }

    /**
     * Only records the scene; update() applies it at the start of the next frame, and drawFrame
     * draws it in the meantime.
     */
    public static void setScene(PlaybackCallback newScene, boolean keepLastState) {
        keepCurrent = keepLastState;
        nextScene = newScene;
        System.gc();
    }

    /**
     * Writes the settings, progress, high scores and profile text as one record in a fixed order
     * that loadGame reads back field by field. It returns writeRecord's status: 0 on success, and
     * -1, -2 or -3 on failure. It also returns 0 when it skips writing for demo mode, disabled
     * saving or a false newGame, or when serialising throws.
     */
    public static int saveGame() {
        int ret = 0;
        if (!LevelGame.newGame) {
            return 0;
        }
        if (!saveEnabled) {
            return 0;
        }
        if (IxteTec2.demoMode) {
            return 0;
        }
        java.io.ByteArrayOutputStream out = null;
        java.io.DataOutputStream dataOut = null;
        try {
            out = new java.io.ByteArrayOutputStream();
            (dataOut = new DataOutputStream(out)).writeInt(bonusUnlocked ? 1 : 0);
            dataOut.writeInt(language);
            dataOut.writeInt(soundLevel);
            dataOut.writeInt(LevelGame.levelIndex);
            dataOut.writeInt(LevelGame.bestLevel);
            // expertMode is written twice, once as a boolean here and once as an int below, and
            // loadGame reads both in the same positions.
            dataOut.writeBoolean(LevelGame.expertMode);
            dataOut.writeInt(LevelGame.lives);
            dataOut.writeInt(LevelGame.stageIndex);
            dataOut.writeInt(LevelGame.score);
            dataOut.writeInt(LevelGame.moves);
            dataOut.writeInt(LevelGame.bestStage);
            dataOut.writeInt(LevelGame.expertMode ? 1 : 0);
            dataOut.writeInt(LevelGame.bonusCount);
            int i;
            for (i = 0; i < 5; i++) dataOut.writeInt(slotScores[i]);
            for (i = 0; i < 5; i++) dataOut.writeUTF(slotNames[i].toString());
            dataOut.writeUTF(profileText.toString());
            ret = writeRecord("save.dat", out);
        } catch(java.io.IOException io) {
        } finally {
            // Each close has its own try inside the loop, so a failure closing one stream does not
            // skip the other.
            for (int i = 0; i < 2; i++) try {
                switch(i) {
                    case 0:
                        if (out != null) {
                            out.close();
                            out = null;
                        }
                        continue;
                    case 1:
                        if (dataOut != null) {
                            dataOut.close();
                            dataOut = null;
                        }
                        continue;
                }
            } catch(java.io.IOException ignored) {
            }

        }
        return ret;
    }

    /**
     * Demo mode never reads storage and sets fixed starting values. Otherwise the record is read
     * in the order saveGame wrote it, or defaults are set and hasSave is cleared when there is no
     * record.
     */
    public static void loadGame() {
        if (IxteTec2.demoMode) {
            bonusUnlocked = false;
            language = 0;
            soundLevel = 4;
            LevelGame.levelIndex = 0;
            LevelGame.lives = 0;
            LevelGame.stageIndex = 0;
            LevelGame.bestLevel = 0;
            LevelGame.score = 0;
            LevelGame.nextRankScore = 50000;
            LevelGame.moves = 5;
            LevelGame.expertMode = false;
            LevelGame.bonusCount = 0;
            return;
        }
        java.io.ByteArrayInputStream bin = null;
        try {
            if ((bin = readRecord("save.dat")) != null) {
                // hasSave is set before parsing, so a record cut short keeps it true with only the
                // fields before the failure updated.
                hasSave = true;
                DataInputStream dis2;
                bonusUnlocked = (dis2 = new DataInputStream(bin)).readInt() != 0;
                language = dis2.readInt();
                soundLevel = dis2.readInt();
                LevelGame.levelIndex = dis2.readInt();
                LevelGame.bestLevel = dis2.readInt();
                LevelGame.expertMode = dis2.readBoolean();
                LevelGame.lives = dis2.readInt();
                LevelGame.stageIndex = dis2.readInt();
                LevelGame.score = dis2.readInt();
                LevelGame.moves = dis2.readInt();
                // Rounds the score up to the next multiple of 50000, keeping exact multiples:
                // 73000 gives 100000, 100000 stays 100000 and 0 stays 0.
                LevelGame.nextRankScore = LevelGame.score % 50000 != 0 ? (LevelGame.score / 50000 + 1) * 50000 : (LevelGame.score / 50000) * 50000;
                LevelGame.bestStage = dis2.readInt();
                // The int copy of expertMode is read last, so it decides the final value.
                LevelGame.expertMode = dis2.readInt() != 0;
                LevelGame.bonusCount = dis2.readInt();
                int i;
                for (i = 0; i < 5; i++) slotScores[i] = dis2.readInt();
                for (i = 0; i < 5; i++) {
                    slotNames[i].setLength(0);
                    slotNames[i].append(dis2.readUTF());
                }
                profileText.setLength(0);
                profileText.append(dis2.readUTF());
            } else {
                hasSave = false;
                bonusUnlocked = false;
                language = 0;
                soundLevel = 4;
                LevelGame.levelIndex = 0;
                LevelGame.lives = 0;
                LevelGame.bestLevel = 0;
                LevelGame.stageIndex = 0;
                LevelGame.score = 0;
                LevelGame.nextRankScore = 50000;
                LevelGame.moves = 5;
                LevelGame.expertMode = false;
                LevelGame.bonusCount = 0;
            }
        } catch(java.io.IOException io) {
        } finally {
            for (int i = 0; i < 2; i++) try {
                switch(i) {
                    case 0:
                        if (bin != null) {
                            bin.close();
                            bin = null;
                        }
                        continue;
                }
            } catch(java.io.IOException ignored) {
            }

        }
    }

    /**
     * Opens the named store, creating it if needed, and returns record 1 as a stream. It returns
     * null when the store cannot be opened, record 1 is absent, reading fails or closing fails.
     */
    public static java.io.ByteArrayInputStream readRecord(String name) {
        RecordStore recordstore = null;
        java.io.ByteArrayInputStream bis = null;
        boolean read = false;
        try {
            recordstore = RecordStore.openRecordStore(name, true);
        } catch(RecordStoreException ignored) {
        }
        try {
            bis = new java.io.ByteArrayInputStream(recordstore.getRecord(1));
            read = true;
        } catch(RecordStoreException ignored) {
        } catch(java.lang.Exception ignored) {
        } finally {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                    recordstore = null;
                }
            } catch(java.lang.Exception ignored) {
                // a store that fails to close counts as a failed read
                read = false;
            }
        }
        if (read) return bis;
        else return null;
    }

    /**
     * Overwrites record 1, or adds it when the store has no record 1 yet. Results are 0 on
     * success, -1 when the add gives another id or a general failure occurs, -2 when adding fails
     * otherwise and -3 when the store is full.
     */
    public static int writeRecord(String name, java.io.ByteArrayOutputStream bos) {
        RecordStore recordstore = null;
        int i = 0;
        try {
            recordstore = RecordStore.openRecordStore(name, true);
            recordstore.setRecord(1, bos.toByteArray(), 0, bos.size());
        } catch(InvalidRecordIDException ignored) {
            try {
                // A freshly created store gives its first added record id 1, which the next save
                // then overwrites with setRecord.
                int j = recordstore.addRecord(bos.toByteArray(), 0, bos.size());
                if (j != 1) i = -1;
            } catch(RecordStoreFullException ignoredFull) {
                i = -3;
            } catch(java.lang.Exception ignoredOther) {
                i = -2;
            }
        } catch(RecordStoreFullException ignored) {
            i = -3;
        } catch(java.lang.Exception ignored) {
            i = -1;
        }
        finally {
            if (recordstore != null) try {
                recordstore.closeRecordStore();
            } catch(java.lang.Exception ignored) {
            }
        }
        System.gc();
        // Any failure before the first dismissal puts up the save error page with its soft key.
        if (i != 0) {
            if (!saveRetried) {
                setSoftKey(3, 0);
                saveFailed = true;
            }
        }
        return i;
    }

    /**
     * Turns the bytes of one packed resource entry into 16-bit little-endian values, so the bytes
     * 0x34, 0x12 give 0x1234; an odd last byte is dropped.
     */
    public static short[] loadShortResource(String path, int index) {
        byte bytes[] = readResourceBytes(path, index);
        short values[] = new short[bytes.length >> 1];
        for(int j = 0; j < values.length; j++) values[j] = (short)((short)(bytes[j << 1] & 0xff) | (short)((bytes[(j << 1) + 1] & 0xff) << 8));

        return values;
    }

    /**
     * Reads entry index from a packed resource. The reader skips a 4-byte header and index 4-byte
     * offsets, then reads that entry's big-endian offset and skips that many more bytes. It then
     * reads a 4-byte big-endian length followed by that many data bytes. For index 2 it skips 12
     * bytes and reads the offset from bytes 12 to 15. Any exception gives null.
     */
    private static byte[] readResourceBytes(String resourceFilename, int index) {
        byte[] results = null;
        byte[] buf = new byte[4096];
        InputStream in = null;

        int readPos = 0;
        int readCount = 0;
        int skipsize = 0;

        try {

            in = midlet.getClass().getResourceAsStream(resourceFilename);

            // skip the count and the offsets of the preceding entries
            skipsize = ((index) << 2) + 4;
            // A single read may return fewer bytes than asked, so the skip repeats until the full
            // count is consumed.
            while (skipsize > 0)
                skipsize -= in.read(buf, 0, skipsize < buf.length ? skipsize : buf.length);

            skipsize = (in.read() & 0xff) << 24;
            skipsize |= (in.read() & 0xff) << 16;
            skipsize |= (in.read() & 0xff) << 8;
            skipsize |= (in.read() & 0xff << 0);

            // skip to the entry's data
            while (skipsize > 0)
                skipsize -= in.read(buf, 0, skipsize < buf.length ? skipsize : buf.length);

            // read size
            readPos = (in.read() & 0xff) << 24;
            readPos |= (in.read() & 0xff) << 16;
            readPos |= (in.read() & 0xff) << 8;
            readPos |= (in.read() & 0xff << 0);

            results = new byte[readPos];

            readPos = 0;
            readCount = 1;
            // Reads until the array is full or a read returns no bytes.
            while ((readPos < results.length) && (readCount > 0)) {
                readCount = in.read(results, readPos, results.length - readPos);
                readPos += readCount;
            }
            System.gc();

        } catch (java.lang.Exception e0) {
            results = null;
            System.gc();
        } finally {
            try {
                if (in != null) {
                    in.close();
                    System.gc();
                }

            } catch (java.io.IOException e) {}
        }
        return results;
    }

    /**
     * Returns the stored name, or null when no record can be read.
     */
    public static StringBuffer readPlayerName() {
        ByteArrayInputStream bin = null;
        StringBuffer name = null;
        try {
            if ((bin = readRecord("pcsname")) != null) {
                final DataInputStream dis = new DataInputStream(bin);
                name = new StringBuffer();
                name.append(dis.readUTF());
            }
        } catch(IOException io) {
        } finally {
            for (int i = 0; i < 2; i++) try {
                switch(i) {
                    case 0:
                        if (bin != null) {
                            bin.close();
                            bin = null;
                        }
                        continue;
                }
            } catch(IOException ignored) {
            }

        }
        return name;
    }

    /**
     * Stores an empty string as the name; code 3000 in handleCheatCodes reaches it.
     */
    private static void resetPlayerName() {
        ByteArrayOutputStream out = null;
        DataOutputStream dataOut = null;
        try {
            out = new ByteArrayOutputStream(30);
            (dataOut = new DataOutputStream(out)).writeUTF("");
            writeRecord("pcsname", out);
        } catch(IOException io) {
        } finally {
            for (int i = 0; i < 2; i++) try {
                switch(i) {
                    case 0:
                        if (out != null) {
                            out.close();
                            out = null;
                        }
                        continue;
                    case 1:
                        if (dataOut != null) {
                            dataOut.close();
                            dataOut = null;
                        }
                        continue;
                }
            } catch(IOException ignored) {
            }

        }
    }

    /**
     * A null buffer writes a record with no bytes at all instead of an empty string.
     */
    public static void writePlayerName(StringBuffer buffer) {
        ByteArrayOutputStream out = null;
        DataOutputStream dataOut = null;
        try {
            out = new ByteArrayOutputStream(30);
            dataOut = new DataOutputStream(out);
            if (buffer != null) dataOut.writeUTF(buffer.toString());
            writeRecord("pcsname", out);
        } catch(IOException io) {
        } finally {
            for (int i = 0; i < 2; i++) try {
                switch(i) {
                    case 0:
                        if (out != null) {
                            out.close();
                            out = null;
                        }
                        continue;
                    case 1:
                        if (dataOut != null) {
                            dataOut.close();
                            dataOut = null;
                        }
                    default:
                        continue;
                }
            } catch(IOException ignored) {
            }

        }
    }

    /**
     * Fills the high-score table with descending scores and names from strings 103 to 107 and sets
     * the profile text from string 144. It needs mainFont's strings, which update() loads just
     * before calling it.
     */
    private static void initDefaults() {
        LevelGame.moves = 3;
        LevelGame.score = 0;
        LevelGame.nextRankScore = 50000;
        slotScores[0] = 10000;
        slotScores[1] = 8000;
        slotScores[2] = 5000;
        slotScores[3] = 2000;
        slotScores[4] = 1000;
        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 15; j++)
                slotNames[i].setLength(0);

        slotNames[0].append(mainFont.getString(103));
        slotNames[1].append(mainFont.getString(104));
        slotNames[2].append(mainFont.getString(105));
        slotNames[3].append(mainFont.getString(106));
        slotNames[4].append(mainFont.getString(107));
        profileText.setLength(0);
        profileText.append(mainFont.getString(144));
    }

    /**
     * The three show methods differ only in the font and in the alignment flags, which default to
     * 4.
     */
    public static void showText(int x, int y, int width, int height, StringBuffer buffer, boolean advance, boolean prompt, boolean showClose) {
        layoutText(mainFont, x, y, width, height, buffer, advance, prompt, showClose, 4);
    }

    public static void showTextInFont(BitmapFont font, int x, int y, int width, int height, StringBuffer buffer, boolean advance, boolean prompt, boolean showClose) {
        layoutText(font, x, y, width, height, buffer, advance, prompt, showClose, 4);
    }

    public static void showTextWithStyle(int x, int y, int width, int height, StringBuffer buffer, boolean advance, boolean prompt, boolean showClose, int align) {
        layoutText(mainFont, x, y, width, height, buffer, advance, prompt, showClose, align);
    }

    /**
     * Copies the text into storyText unless it is already that buffer, resets to page 0 and works
     * out the page area and the soft keys. pageStatus 0 means more pages follow and 1 means this
     * is the last page.
     */
    private static void layoutText(BitmapFont font, int x, int y, int w, int h, StringBuffer buffer, boolean advance, boolean prompt, boolean showClose, int align) {
        activeFont = font;
        if (buffer != storyText) {
            storyText.setLength(0);
            storyText.append(buffer.toString());
        }
        textEnd = 0;
        pageIndex = 0;
        textStyle = align;
        promptOnOpen = prompt;
        showCloseHint = showClose;
        autoAdvance = advance;
        textBoxX = x;
        textBoxY = y;
        textBoxWidth = w;
        textBoxHeight = h;
        // The stored promptOnOpen keeps the caller's value; only the local prompt that sets the
        // soft key below is dropped.
        if (autoAdvance) prompt = false;
        textPosX = x + textPadding;
        textXEnd = x + w - textPadding;
        activeFont.maxWidth = textXEnd;
        // With height 100, padding 4 and line height 12, this gives 92 / 12 = 7 lines using 84 px,
        // and the next line centres them 8 px below y.
        linesPerPage = (h - textPadding * 2) / activeFont.lineHeight;
        textPosY = y + (h - linesPerPage * activeFont.lineHeight >> 1);
        activeFont.maxLines = linesPerPage;
        // fitLength returns -1 when no page follows the given one, so the text fits on the first
        // page.
        if (activeFont.fitLength(textPosX, storyText, pageIndex + 1) == -1) {
            pageStatus = 1;
        } else {
            pageStatus = 0;
        }
        KeyCanvas.setSoftKey(-1, 1);
        KeyCanvas.setSoftKey(-1, 0);
        if (pageStatus == 0) {
            if (showClose) KeyCanvas.setSoftKey(47, 0);
            if (autoAdvance) KeyCanvas.setSoftKey(145, 1);
        } else {
            autoAdvance = false;
            if (showClose) KeyCanvas.setSoftKey(3, 0);
        }
        if (prompt) KeyCanvas.setSoftKey(0, 1);
        needsRepaint = true;
    }

    public static void updateText() {
        handlePageInput(true, true);
    }

    /**
     * Handles one action per call. A forward key moves to the next page unless on the last page.
     * The confirm key on the last page, or the skip key while autoAdvance is set, sets pageStatus
     * to 2. The back key returns a page while past the first. Soft keys are updated to match.
     */
    public static void handlePageInput(boolean softKeyPages, boolean firePages) {
        activeFont.setString(4, version);
        activeFont.maxWidth = textXEnd;
        activeFont.maxLines = linesPerPage;
        if (((softKeyPages && isFired(131072) != 0) || (firePages && isFired(16) != 0) || isFired(2) != 0) && pageStatus != 1) {
            needsRepaint = true;
            pageIndex++;
            // textEnd becomes the end of the text shown up to the new page, and paintText uses it
            // as the draw limit.
            textEnd = activeFont.fitLength(textPosX, storyText, pageIndex);
            if (activeFont.fitLength(textPosX, storyText, pageIndex + 1) == -1) {
                pageStatus = 1;
                if (softKeyPages) KeyCanvas.setSoftKey(3, 0);
                if (autoAdvance) KeyCanvas.setSoftKey(-1, 1);
            } else {
                pageStatus = 0;
                if (softKeyPages) KeyCanvas.setSoftKey(47, 0);
                if (autoAdvance) KeyCanvas.setSoftKey(145, 1);
            }
        } else if ((isFired(131088) != 0 && pageStatus == 1) || (autoAdvance && pageStatus != 1 && isFired(262144) != 0)) {
            pageStatus = 2;
        } else if (isFired(1) != 0 && pageIndex > 0) {
            needsRepaint = true;
            pageStatus = 0;
            if (softKeyPages) KeyCanvas.setSoftKey(47, 0);
            if (autoAdvance) KeyCanvas.setSoftKey(145, 1);
            pageIndex--;
            textEnd = activeFont.fitLength(textPosX, storyText, pageIndex);
        }
    }

    /**
     * Draws the current page with the box's alignment and the next and previous arrows. It
     * restores the font's flags and width afterwards, but not its line limit.
     */
    public static void paintText(ScaledGraphics graphics) {
        int savedWidth = activeFont.maxWidth;
        int savedFlags = activeFont.flags;
        activeFont.flags = textStyle;
        activeFont.maxWidth = textXEnd;
        activeFont.maxLines = linesPerPage;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int x = textPosX;
        // With alignment bit 1 set, drawing starts at the middle of the text area.
        if ((activeFont.flags & 1) != 0) x += textXEnd - textPosX >> 1;
        activeFont.drawBufferWith(graphics, x, textPosY, storyText, textEnd);
        if (pageStatus != 1 && sprites[nextArrowIndex] != null) {
            final int arrowX = textXEnd + textPadding - sprites[nextArrowIndex].halfWidth;
            final int arrowY = textPosY + activeFont.lineHeight * linesPerPage;
            graphics.drawBitmap(sprites[nextArrowIndex], arrowX, arrowY, 20);
        }
        if (pageIndex > 0 && sprites[prevArrowIndex] != null) graphics.drawBitmap(sprites[prevArrowIndex], textXEnd + textPadding - sprites[prevArrowIndex].halfWidth, textPosY - textPadding, 20);
        activeFont.flags = savedFlags;
        activeFont.maxWidth = savedWidth;
    }

    /**
     * Does nothing outside the loading screen and blanks any soft keys, then draws the splash and
     * progress through the sprite queue.
     */
    public static void drawLoading(ScaledGraphics graphics) {
        if (!loadingScreen) return;
        if (getSoftKey(0) != -1 || getSoftKey(1) != -1) resetSoftKeys();
        if (sprites[38] != null) {
            final PngImage image = sprites[38];
            graphics.drawBitmap(image, screenWidth - image.halfWidth >> 1, screenHeight - image.halfHeight >> 1, 20);
        }
        drawProgressBar(graphics, spriteQueue.length, spriteLoadIndex);
    }

    /**
     * The bar is 100 px wide and centred, so at width 176 it starts at x 38. Its filled width is
     * done * 100 / total; with done 3 of 11 that is 27 px.
     */
    private static void drawProgressBar(ScaledGraphics graphics, int total, int done) {
        int barY = screenHeight - 15;
        int barX = screenWidth - 100 >> 1;
        int barWidth = (done * 100) / total;
        graphics.setColor(0);
        graphics.fillRect(barX - 2, barY, 103, 6);
        graphics.setColor(progressColor);
        graphics.drawFrame(barX - 2, barY, 103, 6);
        if (mainFont != null) {
            mainFont.drawAligned(graphics, (screenWidth >> 1) - (mainFont.getStringWidth(117) >> 1), barY - mainFont.lineHeight - 1, 117);
        }
        for (int x = barX; x < barX + barWidth; x++) {
            // Each column gets a colour that grows lighter with x, with each channel capped at
            // 255.
            graphics.setColor(Math.min(100 + x, 255), Math.min(21 + x, 255), Math.min(15 + x, 255));
            graphics.drawThickLine(x, barY + 2, x, barY + 4);
        }
    }

    /**
     * Returns false only when the platform property starts with one particular prefix; a missing
     * property throws NullPointerException, which is caught and leaves true.
     */
    private static boolean supportsCatalogUrl() {
        boolean supported = true;
        try {
            String platform = System.getProperty("microedition.platform");

            if (platform.startsWith("Nokia6600/3")) supported = false;
        } catch (NullPointerException e) {
        } catch (IllegalArgumentException e) {}
        return supported;
    }

    /**
     * Forced dimensions from the properties are kept and only unforced ones follow the canvas.
     */
    private static void setScreenSize(int width, int height) {
        if (!widthForced) screenWidth = width;
        if (!heightForced) screenHeight = height;
    }

    /**
     * While the loading screen shows, each call loads one queued sprite and advances the index, so
     * progress can be drawn between frames. Otherwise the whole queue loads in one call. An
     * exception stops loading and leaves spritesReady false.
     */
    public static void loadSpritesStep() {
        if (spriteQueue == null) return;
        if (spritesLoading) {
            try {
                if (loadingScreen) {
                    if (spriteQueue[spriteLoadIndex] < 79 && sprites[spriteQueue[spriteLoadIndex]] == null) loadSprite(spriteQueue[spriteLoadIndex]);
                    ++spriteLoadIndex;
                    if (spriteLoadIndex >= spriteQueue.length) {
                        spritesLoading = false;
                        spritesReady = true;
                        loadingScreen = false;
                    }
                } else {
                    for (int i = 0; i < spriteQueue.length; ++i)
                        if (spriteQueue[i] < 79 && sprites[spriteQueue[i]] == null) loadSprite(spriteQueue[i]);
                    spritesLoading = false;
                    spritesReady = true;
                }
            } catch (Exception e) {
                spritesLoading = false;
                spritesReady = false;
            }
        }
    }

    public static void loadSprite(int index) {
        if (index < 79 && sprites[index] == null) sprites[index] = createSprite(index);
    }

    /**
     * Only resets the queue state; sprites load on later loadSpritesStep calls.
     */
    public static void queueSprites(short[] sequence) {
        spriteQueue = sequence;
        spritesReady = false;
        spriteLoadIndex = 0;
        spritesLoading = true;
    }

    /**
     * Queue entries of 79 or more count as loaded, since loadSprite never loads them.
     */
    public static boolean spritesLoaded(short[] sequence) {
        for (int i = 0; i < sequence.length; ++i)
            if (sequence[i] < 79 && sprites[sequence[i]] == null) return false;
        return true;
    }

    /**
     * Tries the named image path first and then the entry with the same index in the packed image
     * resource; null when both fail.
     */
    private static PngImage createSprite(int index) {
        try {
            return PngImage.fromResource(ImageResources.imagePaths[index]);
        } catch (Exception ex) {
            try {
                byte[] imageData = readResourceBytes("/img.bin", index);
                return PngImage.fromBytes(imageData, 0, imageData.length);
            } catch (Exception ex2) {
                return null;
            }
        }
    }

    private static int defaultWidth() {
        return 176;
    }

    private static int defaultHeight() {
        return 208;
    }

    /**
     * The canvas size is halved before it becomes the logical screen size.
     */
    public final void sizeChanged(int width, int height) {
        setScreenSize(width / 2, height / 2);
    }

    public final void paint(Graphics graphics) {
        // A new ScaledGraphics wraps each paint call's Graphics.
        drawFrame(new ScaledGraphics(graphics));
    }

    private StringBuffer memoryText = new StringBuffer();
    private long fpsWindowStart;
    private int frameCount;
    private int fpsValue;
    private int lastFps;
    private StringBuffer fpsStringBuffer = new StringBuffer();
    /**
     * Set elsewhere; once true, update() only counts exitCountdown down and then exits.
     */
    public boolean countingDown;
    public int exitCountdown;
    public static PlaybackCallback currentScene;
    public static PlaybackCallback nextScene;
    /**
     * Consumed by update() when it applies nextScene.
     */
    public static boolean keepCurrent;
    public static BitmapFont mainFont;
    public static BitmapFont storyFont;
    public static BitmapFont numberFont;
    private static BitmapFont activeFont;
    public static boolean loaded;
    public static StringBuffer profileText;
    public static long hideTime;
    public static boolean wasHidden;
    public static boolean showingMessage;
    public static boolean showingTitle;
    public static int scrollLine;
    public static String scrollMessage;
    public static boolean showingScroll;
    public boolean resumeDelay = false;
    public static boolean cheatClearBoard;
    public static boolean cheatNoMoves;
    public static boolean cheatToggleClock;
    public static boolean cheatBonus;
    public static boolean cheatTimeUp;
    /**
     * Stage of the staged load in update(); drawFrame also shows it as progress out of 11.
     */
    public int loadStep = 0;
    public static StringBuffer[] slotNames;
    public static int[] slotScores;
    public static boolean hasSave;
    public static int pendingScore;
    public static boolean dialogOpen;
    public static int soundLevel;
    public static int language;
    public static StringBuffer storyText;
    /**
     * End position in storyText up to which paintText draws, set by handlePageInput through
     * fitLength.
     */
    private static int textEnd;
    private static int linesPerPage;
    public static int pageIndex;
    public static int textStyle;
    /**
     * 0 when more pages follow, 1 on the last page and 2 once the box has been closed or skipped.
     */
    public static int pageStatus;
    public static int textPadding;
    public static int textPosX;
    public static int textPosY;
    public static int textXEnd;
    public static int nextArrowIndex;
    public static int prevArrowIndex;
    public static boolean autoAdvance;
    public static boolean promptOnOpen;
    public static boolean showCloseHint;
    public static int textBoxX;
    public static int textBoxY;
    public static int textBoxWidth;
    public static int textBoxHeight;
    /**
     * Indexed by sprite id, with null meaning not loaded yet.
     */
    public static PngImage[] sprites;
    public static int spriteLoadIndex;
    public static boolean spritesLoading;
    public static boolean spritesReady;
    public static short[] spriteQueue;
    public static int progressColor;
    public static boolean loadingScreen;
}

/*
 * Gathers platform key events into bitmasks that game code polls once per frame. keyPressed and
 * keyReleased only OR bits into pressedBits and releasedBits as events arrive; latchKeys then
 * moves them into firedBits and heldBits, so isFired sees a press for one latch cycle and isHeld
 * sees it until its release is latched. Several codes set two bits, and a digit key can share a
 * low bit with a negative code: 56 sets 0x8002 and -2 sets 0x200002, both containing 0x2. It also
 * keeps string indexes for two soft-key labels, drawn with the main font, and opens URLs through
 * the MIDlet.
 */
package ixtetec;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;

public abstract class KeyCanvas extends Canvas {
    public static KeyCanvas instance;
    /**
     * Bits of keys pressed since the last latchKeys call; cleared by each latch.
     */
    public static int pressedBits;
    /**
     * Bits pressed in some latched frame whose release has not yet been latched.
     */
    public static int heldBits;
    /**
     * Bits pressed during the most recently latched frame only.
     */
    public static int firedBits;
    /**
     * Bits of keys released since the last latch; latchKeys removes them from heldBits, then
     * clears them.
     */
    public static int releasedBits;
    /**
     * Index into the main font's strings for this label; -1 means no label is drawn.
     */
    private static int leftSoftKey  = -1;
    private static int rightSoftKey = -1;
    /**
     * When set, the left and right soft-key codes trade bits (131072 and 262144), and setSoftKey
     * and getSoftKey trade slots.
     */
    public static boolean softKeysSwapped;

    public KeyCanvas() {
        this.setFullScreenMode(true);
    }

    /**
     * Presses are merged into heldBits before releases are masked out, so a tap between two
     * latches still fires. Example: key 53 pressed and released in one frame gives firedBits
     * 0x1010 while heldBits loses 0x1010.
     */
    public static final void latchKeys() {
        int currentFrame = pressedBits;
        firedBits = currentFrame;
        heldBits = (heldBits | currentFrame) & ~releasedBits;
        releasedBits = 0;
        pressedBits = 0;
    }

    /**
     * Returns the matching bits, not a boolean; callers compare with zero, and a mask of several
     * bits is nonzero if any is held.
     */
    public static final int isHeld(int code) {
        return heldBits & code;
    }

    public static final int isFired(int code) {
        return firedBits & code;
    }

    @Override
    public void keyPressed(int keyCode) {
        // Codes -6 and 6 map to the left soft slot bit 131072, codes -7 and 6's partner 7 to
        // 262144, both reversed when softKeysSwapped is set.
        switch (keyCode) {
            case -6: 
            case 6: {
                if (softKeysSwapped) {
                    pressedBits |= 262144;
                    break;
                }
                pressedBits |= 131072;
                break;
            }

            case -7: 
            case 7: {
                if (softKeysSwapped) {
                    pressedBits |= 131072;
                    break;
                }
                pressedBits |= 262144;
                break;
            }

            // Code -11 is handled exactly like -7.
            case -11: {
                if (softKeysSwapped) {
                    pressedBits |= 131072;
                    break;
                }
                pressedBits |= 262144;
                break;
            }

            case 57: {
                pressedBits |= 65536;
                break;
            }
            // Digits 2, 4, 5, 6 and 8 each set their digit bit plus a low bit (1, 4, 0x10, 8, 2)
            // that codes -1 to -5 also set, so either key satisfies a test on the low bit.
            case 56: {
                pressedBits |= 0x8002;
                break;
            }
            case 55: {
                pressedBits |= 16384;
                break;
            }
            case 54: {
                pressedBits |= 0x2008;
                break;
            }
            case 53: {
                pressedBits |= 0x1010;
                break;
            }
            case 52: {
                pressedBits |= 0x804;
                break;
            }
            case 51: {
                pressedBits |= 1024;
                break;
            }
            case 50: {
                pressedBits |= 0x201;
                break;
            }
            case 49: {
                pressedBits |= 256;
                break;
            }
            case 48: {
                pressedBits |= 64;
                break;
            }
            case 42: {
                pressedBits |= 32;
                break;
            }
            case 35: {
                pressedBits |= 128;
                break;
            }
            // Codes -1 to -5 each set one high bit from 0x100000 up to 0x10000000 plus a shared
            // low bit; any other code adds nothing.
            default: {
                if (keyCode == -1) {
                    pressedBits |= 0x100001;
                    break;
                }
                if (keyCode == -2) {
                    pressedBits |= 0x200002;
                    break;
                }
                if (keyCode == -3) {
                    pressedBits |= 0x400004;
                    break;
                }
                if (keyCode == -4) {
                    pressedBits |= 0x800008;
                    break;
                }
                if (keyCode != -5) break;
                pressedBits |= 0x10000010;
            }
        }
    }

    @Override
    public void keyReleased(int keyCode) {
        // Uses the same mapping as keyPressed, so latching a release clears exactly the bits its
        // press set.
        switch (keyCode) {
            case -6: 
            case 6: {
                if (softKeysSwapped) {
                    releasedBits |= 262144;
                    break;
                }
                releasedBits |= 131072;
                break;
            }

            case -7: 
            case 7: {
                if (softKeysSwapped) {
                    releasedBits |= 131072;
                    break;
                }
                releasedBits |= 262144;
                break;
            }

            case -11: {
                if (softKeysSwapped) {
                    releasedBits |= 131072;
                    break;
                }
                releasedBits |= 262144;
                break;
            }

            case 57: {
                releasedBits |= 65536;
                break;
            }
            case 56: {
                releasedBits |= 0x8002;
                break;
            }
            case 55: {
                releasedBits |= 16384;
                break;
            }
            case 54: {
                releasedBits |= 0x2008;
                break;
            }
            case 53: {
                releasedBits |= 0x1010;
                break;
            }
            case 52: {
                releasedBits |= 0x804;
                break;
            }
            case 51: {
                releasedBits |= 1024;
                break;
            }
            case 50: {
                releasedBits |= 0x201;
                break;
            }
            case 49: {
                releasedBits |= 256;
                break;
            }
            case 48: {
                releasedBits |= 64;
                break;
            }
            case 42: {
                releasedBits |= 32;
                break;
            }
            case 35: {
                releasedBits |= 128;
                break;
            }
            default: {
                if (keyCode == -1) {
                    releasedBits |= 0x100001;
                    break;
                }
                if (keyCode == -2) {
                    releasedBits |= 0x200002;
                    break;
                }
                if (keyCode == -3) {
                    releasedBits |= 0x400004;
                    break;
                }
                if (keyCode == -4) {
                    releasedBits |= 0x800008;
                    break;
                }
                if (keyCode != -5) break;
                releasedBits |= 0x10000010;
            }
        }
    }

    /**
     * Drops pending and latched state, so no earlier press or release shows up at the next latch.
     */
    public static void clearKeys() {
        pressedBits = 0;
        heldBits = 0;
        firedBits = 0;
        releasedBits = 0;
    }

    /**
     * Digits 1 to 9 use bits 256 shifted left by digit minus one, and 0 uses 64; the first fired
     * digit in the order 1..9, 0 wins, and -1 means none.
     */
    public static final int getDigitPressed() {
        if (KeyCanvas.isFired(256) != 0) {
            return 1;
        }
        if (KeyCanvas.isFired(512) != 0) {
            return 2;
        }
        if (KeyCanvas.isFired(1024) != 0) {
            return 3;
        }
        if (KeyCanvas.isFired(2048) != 0) {
            return 4;
        }
        if (KeyCanvas.isFired(4096) != 0) {
            return 5;
        }
        if (KeyCanvas.isFired(8192) != 0) {
            return 6;
        }
        if (KeyCanvas.isFired(16384) != 0) {
            return 7;
        }
        if (KeyCanvas.isFired(32768) != 0) {
            return 8;
        }
        if (KeyCanvas.isFired(65536) != 0) {
            return 9;
        }
        if (KeyCanvas.isFired(64) != 0) {
            return 0;
        }
        return -1;
    }

    /**
     * An id of -2 is stored as -1, which hides the label; a softKeyIndex other than 0 or 1 changes
     * neither slot.
     */
    public static void setSoftKey(int id, int softKeyIndex) {
        if (id == -2) {
            id = -1;
        }
        if (!softKeysSwapped && softKeyIndex == 0 || softKeysSwapped && softKeyIndex == 1) {
            leftSoftKey = id;
        } else if (!softKeysSwapped && softKeyIndex == 1 || softKeysSwapped && softKeyIndex == 0) {
            rightSoftKey = id;
        }
    }

    public static void drawSoftKeys(ScaledGraphics g) {
        // The clip is reset to the whole screen so the labels are not cut by a clip left from
        // earlier drawing.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (leftSoftKey != -1) {
            MainCanvas.mainFont.drawAligned(g, 2, MainCanvas.screenHeight - MainCanvas.mainFont.lineHeight + 3, leftSoftKey);
        }
        if (rightSoftKey != -1) {
            // The right label is right-aligned 2 pixels from the edge using its measured width;
            // both labels sit at screenHeight minus lineHeight plus 3.
            MainCanvas.mainFont.drawAligned(g, MainCanvas.screenWidth - MainCanvas.mainFont.getStringWidth(KeyCanvas.rightSoftKey) - 2, MainCanvas.screenHeight - MainCanvas.mainFont.lineHeight + 3, rightSoftKey);
        }
    }

    public static void resetSoftKeys() {
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    /**
     * Mirrors setSoftKey's slot choice; an index other than 0 or 1 returns -1.
     */
    public static int getSoftKey(int softKeyIndex) {
        if (!softKeysSwapped && softKeyIndex == 0 || softKeysSwapped && softKeyIndex == 1) {
            return leftSoftKey;
        }
        if (!softKeysSwapped && softKeyIndex == 1 || softKeysSwapped && softKeyIndex == 0) {
            return rightSoftKey;
        }
        return -1;
    }

    public static int openUrl(String url) {
        // This compares references, not contents, so only the Constants.noUrl object itself is
        // skipped.
        if (url == Constants.noUrl) {
            return 0;
        }
        try {
            // Returns 2 when platformRequest reports that the MIDlet must exit before the request
            // is served, 1 when it does not, and 0 on any exception.
            if (!MainCanvas.midlet.platformRequest(url)) return 1;
            return 2;
        }
        catch (ConnectionNotFoundException cnfe) {
            return 0;
        }
        catch (Exception exception) {
            return 0;
        }
    }
}

/*
 * Turns a pressed key code into bits OR'ed into two static masks. keyMask has bits for directions,
 * actions, keypad keys and soft keys; keyMask2 has only the four direction bits. Bits build up
 * until clearKeyMask or clearKeyMask2 resets them, and callers poll them with getKeyState and
 * getKeyState2. handleKey runs a game-action switch and then a raw key-code switch, so a keypad
 * digit mapped to a direction sets both the direction bit and the digit's own bit.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyHandler {
  private static GameCanvas canvas;
  public static int keyMask;
  public static int keyMask2;

  public KeyHandler(GameCanvas canvas) {
    this.canvas = canvas;
  }

  public final void handleKey(int keyCode) {
    // The canvas is stored statically by the constructor, so a KeyHandler must be created before
    // handleKey is called.
    int gameAction = canvas.getGameAction(keyCode);
    
    // Key -10 is not mapped to a game action
    if(keyCode == -10) gameAction = 0;

	switch(gameAction) {
	  case 0:
		break;
	  case Canvas.UP:
		keyMask |= 0x00000001;
		keyMask2 |= 0x01;
		// A direction that comes from a non-digit key also sets a high bit, so callers can tell
		// the two sources apart. The UP arrow gives 0x00100001, while keypad 2 gives 0x00000201
		// through both switches.
		if(keyCode != Canvas.KEY_NUM2)
		  keyMask |= 0x00100000;
		break;
	  case Canvas.LEFT:
		keyMask |= 0x00000004;
		keyMask2 |= 0x04;
		if(keyCode != Canvas.KEY_NUM4)
		  keyMask |= 0x00400000;
		break;
	  case Canvas.RIGHT:
		keyMask |= 0x00000008;
		keyMask2 |= 0x08;
		if(keyCode != Canvas.KEY_NUM6)
		  keyMask |= 0x00800000;
		break;
	  case Canvas.DOWN:
		keyMask |= 0x00000002;
		keyMask2 |= 0x02;
		if(keyCode != Canvas.KEY_NUM8)
		  keyMask |= 0x00200000;
		break;
	  case Canvas.FIRE:
		keyMask |= 0x00000010;
		if(keyCode != Canvas.KEY_NUM5)
		  keyMask |= 0x10000000;
		break;
	  case Canvas.GAME_A:
		keyMask |= 0x01000000;
		break;
	  case Canvas.GAME_B:
		keyMask |= 0x02000000;
		break;
	  case Canvas.GAME_C:
	    keyMask |= 0x04000000;
		break;
	  case Canvas.GAME_D:
		keyMask |= 0x08000000;
		break;
	}
    switch(keyCode) {
	  case Canvas.KEY_NUM2:
		keyMask |= 0x00000201;
		keyMask2 |= 0x01;
		break;
	  case Canvas.KEY_NUM4:
		keyMask |= 0x00000804;
		keyMask2 |= 0x04;
		break;
	  case Canvas.KEY_NUM5:
		keyMask |= 0x00001010;
		break;
	  case Canvas.KEY_NUM6:
		keyMask |= 0x00002008;
		keyMask2 |= 0x08;
	    break;
	  case Canvas.KEY_NUM8:
		keyMask |= 0x00008002;
		keyMask2 |= 0x02;
	    break;
	  case Canvas.KEY_NUM0:
		keyMask |= 0x00000040;
		break;
	  case Canvas.KEY_NUM7:
		keyMask |= 0x00004000;
		break;
	  case Canvas.KEY_NUM9:
		keyMask |= 0x00010000;
		break;
	  case Canvas.KEY_NUM1:
		keyMask |= 0x00000100;
	    break;
	  case Canvas.KEY_NUM3:
		keyMask |= 0x00000400;
		break;
	  case Canvas.KEY_POUND:
		keyMask |= 0x00000080;
		break;
	  case Canvas.KEY_STAR:
		keyMask |= 0x00000020;
		break;
	  // Codes -6 and -7 go through the soft-key helpers, which respect GameCanvas.softkeySwap.
	  case -6:
	    setLeftSoftKey();
        break;
	  case -7:
	    setRightSoftKey();
        break;
	  case -11:
		keyMask |= 0x40000000;
	    break;
	  case -10:
		keyMask |= 0x20000000;
		break;
	  case -5:
		keyMask |= 0x00080000;
	    break;
	}
  }

  /**
   * softkeySwap exchanges which of the bits 0x00020000 and 0x00040000 this key sets.
   */
  private static void setLeftSoftKey() {
    if(GameCanvas.softkeySwap)
      keyMask |= 0x00040000;
	else
      keyMask |= 0x00020000;
  }

  private static void setRightSoftKey() {
    if(GameCanvas.softkeySwap)
      keyMask |= 0x00020000;
	else
      keyMask |= 0x00040000;
  }

  public static void clearKeyMask2() {
    keyMask2 = 0x00;
  }

  public static void clearKeyMask() {
    keyMask = 0x00;
  }

  /**
   * Returns the masked bits, not a boolean, so test the result against 0; passing several bits
   * matches if any one of them is set.
   */
  public static final int getKeyState(int key) {
    return keyMask & key;
  }

  public static final int getKeyState2(int key) {
    return keyMask2 & key;
  }
}

/*
 * Loads assets: images into fixed slots of one 100-slot ImageLibrary, sounds into a static
 * SoundPlayer, and level layouts from numbered ".dat" resources into Board.board. Each load method
 * targets fixed slot numbers, so slots must not overlap unless that is intended. The game strips
 * fill slots 1–44 (9, 9, 9 and 17 frames), and animations start at slot 89.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
  public ImageLibrary images = new ImageLibrary(100);
  public int animationFrames;
  public boolean loaded = false;
  public static SoundPlayer sounds;

  ResourceLoader() {}

  /**
   * Loops while createImage returns null; an exception ends the loop and the method returns null.
   */
  public static Image loadImageBlocking(String resourceName) {
	Image img = null;
	try {
	  do {
		img = Image.createImage(resourceName);
	  } while(img == null);
	} catch(Exception e) {}
	return img;
  }

  public final void loadMenuImages() {
    images.loadImage("/menubg.png", 78);
    images.loadImage("/arrowu.png", 73);
    images.loadImage("/arrowd.png", 74);
    images.loadImage("/arrowl.png", 87);
    images.loadImage("/arrowr.png", 88);
  }

  public final void loadTitleImage() {
	images.loadImage("/title.png", 64);
  }

  public final void loadStartImages() {
	try {
      // A 10 ms sleep separates the loads, giving other threads a turn between them.
      Thread.sleep(10);
      
      images.loadImage("/bh.png", 66);
      Thread.sleep(10);
      images.loadImage("/th.png", 65);
      Thread.sleep(10);
      images.loadImage("/bg.png", 77);
      Thread.sleep(10);
      
	  try {
		// This load has its own NullPointerException catch, so a failure here is swallowed without
		// reaching the outer catch.
		images.loadImage("/psd.png", 68);
      	Thread.sleep(10);
      } catch(NullPointerException e) {}
	} catch(Exception e) {}
  }

  public final void loadGameImages() {
    // Set before loading, so it stays true even if a later load throws and the outer catch
    // swallows it.
    loaded = true;
	try {
      Thread.sleep(10);
      
	  // Load the tile strips
      images.loadImageStrip("/bb.png", 1, 9);
      Thread.sleep(10);
      images.loadImageStrip("/chars.png", 10, 9);
      Thread.sleep(10);
      images.loadImageStrip("/cc.png", 19, 9);
      Thread.sleep(10);
      images.loadImageStrip("/others.png", 28, 17);
      Thread.sleep(10);
      
      images.loadImage("/brick.png", 46);
      images.loadImage("/down.png", 47);
      images.loadImage("/up.png",   48);
      images.loadImage("/dt.png", 49);
      images.loadImage("/copy.png",  50);
      images.loadImage("/ty.png",51);
      images.loadImage("/magnet.png", 59);
      Thread.sleep(10);
      images.loadImage("/swap.png", 55);
      Thread.sleep(10);
      images.loadImage("/wand.png", 58);
      Thread.sleep(10);
      images.loadImage("/cu.png",   63);
      Thread.sleep(10);
      
      // Reloads the arrows into the same slots 73 and 74 that loadMenuImages uses, replacing those
      // images.
      images.loadImage("/arrowu.png", 73);
      Thread.sleep(10);
      images.loadImage("/arrowd.png", 74);
	} catch(Exception e) {}
  }

  public final void loadAnimation(String strip, int size) {
    // Frames go in from slot 89, so size must be at most 11 to fit within 100 slots.
    images.loadImageStrip(strip, 89, size);
    animationFrames = size;
  }

  public final void loadIntroImages() {
    images.loadImage("/iplay.png", 60);
    images.loadImage("/iwin.png", 61);
  }

  public final void releaseIntroImages() {
    images.unloadImage(60);
    images.unloadImage(61);
    System.gc();
  }

  public final void loadBoardData(int num) {
    int value, z = 0, y = 0, x = 0;
    // 15 x 11 x 6 cells
    int extent = 990;
    // For example, num 3 gives "3.dat", resolved relative to this class.
    String filename = ""+num+".dat";
    InputStream input;
    
    try {
	  input = this.getClass().getResourceAsStream(filename);
	  // Read the board in reverse order
	  if(GameCanvas.isMirrored()) {
		// Mirrored fill starts at the far corner and counts x and y down, reversing each layer in
		// both axes; z still counts up.
		x = 14;
		y = 10;
		z = 0;
		for(int i = 0; i < extent; i++) {
		  // CR (13) and LF (10) do not count as cells; i-- keeps them from using up one of the 990
		  // reads.
		  if((value = input.read()) == 13 || value == 10) {
		    // Skip past whitespace
			i--;
			continue;
		  }
		  // This is true for bytes below '0', including -1 at end of stream; no cell is written,
		  // but the iteration still counts.
		  if(value - '0' <= -1 && value - '0' != 0) continue;

		  // Stores the digit's value, so '3' becomes 3.
		  Board.board[x][y][z] = (byte)(value - '0');
		  if(--x < 0) {
		    x = 14;
		    if(--y < 0) {
			  y = 10;
			  z++;
		    }
		  }
		}
	  } else {
		for(int i = 0; i < extent; i++) {
		  if((value = input.read()) == 13 || value == 10) {
		    // Skip past whitespace
			i--;
			continue;
		  }
		  if(value - '0' <= -1 && value - '0' != 0) continue;
	        
		  Board.board[x][y][z] = (byte)(value - '0');
		  if(++x > 14) {
		    x = 0;
		    if(++y > 10) {
			  y = 0;
			  z++;
		    }
		  }
		}
	  }
	  input.close();
    } catch(IOException e) {
	  System.err.println(e);	
    }
  }

  /**
   * Sounds are indexed in listing order from 0, so Select1 is 9 and Click is 13, within the
   * capacity of 14.
   */
  public static SoundPlayer loadSounds() {
	int j = 0;
	sounds = new SoundPlayer();
	sounds.setCapacity(14);
	sounds.loadSound(j++, "/BoardComplete1");
	sounds.loadSound(j++, "/Copy1");
	sounds.loadSound(j++, "/DownArrow1");
	sounds.loadSound(j++, "/Firecracker1");
	sounds.loadSound(j++, "/MagicWand1");
	sounds.loadSound(j++, "/Magnet1");
	sounds.loadSound(j++, "/MahJongMenu1");
	sounds.loadSound(j++, "/PairMatched1");
	sounds.loadSound(j++, "/PairMatched2");
	sounds.loadSound(j++, "/Select1");
	sounds.loadSound(j++, "/Swap1");
	sounds.loadSound(j++, "/Typhoon1");
	sounds.loadSound(j++, "/UpArrow1");
	sounds.loadSound(j++, "/Click");
	return sounds;
  }
}

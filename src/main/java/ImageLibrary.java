/*
 * Holds images by slot number, alongside a bounds array of four shorts per slot (x, y, width,
 * height). Several slots can therefore share one strip image and each draws only its own region.
 * loadImage gives a slot a whole image. loadImageStrip splits one image into equal-width frames
 * across consecutive slots. Both draw methods clip to the frame's size and shift the image left by
 * the frame's x offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLibrary {
  private Image[] images;
  private short[] bounds;
  private int count;

  public ImageLibrary(int size) {
    count = size;
    images = new Image[count];
    // count << 2 gives four shorts per slot; slot n's bounds start at n * 4.
    bounds = new short[count << 2];
  }

  public final void loadImage(String resourceName, int index) {
    // Checks only the upper bound; a negative index fails later on the array access.
    if(index >= count)
      throw new ArrayIndexOutOfBoundsException("Index "+index+" is too large for image library");
    
    Image img = null;
    try {
      img = Image.createImage(resourceName);
    } catch(Exception e) {
      System.err.println("Error loading image"+resourceName);
    }
    images[index] = img;

    // Store bounds information
    int j = index << 2;
    bounds[j++] = 0;
    bounds[j++] = 0;
    bounds[j++] = (short)img.getWidth();
    bounds[j]   = (short)img.getHeight();
  }

  public final void loadImageStrip(String resourceName, int startIndex, int stripSize) {
    if((startIndex + stripSize) > count)
      throw new ArrayIndexOutOfBoundsException("Index or size is too large for image library");
    
    Image img = null;
    try {
      img = Image.createImage(resourceName);
    } catch(Exception e) {
      System.err.println("Error loading image"+resourceName);
    }
    
    // Frame width uses integer division: a 180-pixel strip of 9 gives 20-pixel frames, and any
    // leftover columns are never drawn.
    int srcHeight = img.getHeight(),
        srcWidth  = img.getWidth(),
        tempWidth = srcWidth / stripSize,
        srcX = 0;
    
    // Store bounding information
    int j = startIndex << 2;
    for(int i = 0; i < stripSize; i++) {
      // Every slot in the strip refers to the same Image object and differs only in its bounds.
      images[startIndex + i] = img;
      bounds[j++] = (short)srcX;
      bounds[j++] = 0;
      bounds[j++] = (short)tempWidth;
      bounds[j++] = (short)srcHeight;

      srcX += tempWidth;
    }
    System.gc();
  }

  public final void unloadImage(int imageIndex) {
    if(images[imageIndex] != null) {
      // Drops only the image reference; the slot's bounds stay as they were.
      images[imageIndex] = null;
    }
    System.gc();
  }

  /**
   * setClip replaces any existing clip. For example, frame 3 of a 20-wide strip has srcX 60; drawn
   * at x=10, the image goes to -50, so columns 60–79 show in the clip at 10–29.
   */
  public final void drawImage(Graphics g, int imageIndex, int x, int y) {
	int i = imageIndex << 2;
	int srcX = bounds[i++];
	int srcY = bounds[i++];
	int srcW = bounds[i++];
	int srcH = bounds[i];

    // Establish clipping
    g.setClip(x, y, srcW, srcH);
    
    // Draw image
    g.drawImage(images[imageIndex], x - srcX, y - srcY, 0);
  }

  /**
   * Same as drawImage, but clipRect intersects with the current clip, so the frame is also cut to
   * whatever clip the caller already set.
   */
  public final void drawImageInClip(Graphics g, int imageIndex, int x, int y) {
	int i = imageIndex << 2;
	int srcX = bounds[i++];
	int srcY = bounds[i++];
	int srcW = bounds[i++];
	int srcH = bounds[i];

    // Establish clipping
    g.clipRect(x, y, srcW, srcH);
    
    // Draw image
    g.drawImage(images[imageIndex], x - srcX, y - srcY, 0);
  }

  public final int getImageWidth(int imageIndex) {
    return bounds[(imageIndex << 2) + 2];
  }

  public final int getImageHeight(int imageIndex) {
    return bounds[(imageIndex << 2) + 3];
  }
}

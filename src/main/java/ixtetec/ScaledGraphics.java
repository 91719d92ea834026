/*
 * Wraps a Graphics so callers draw in half-resolution coordinates. Positions and sizes are doubled
 * before they reach the real Graphics, and clip queries are halved back. Colors pass through
 * unchanged, and images are placed at doubled coordinates without being resized.
 */
package ixtetec;

import javax.microedition.lcdui.Graphics;

public final class ScaledGraphics {

    public Graphics graphics;

    public ScaledGraphics( Graphics graphics ) {
        this.graphics = graphics;
    }

    public final void drawBitmap( PngImage image, int x, int y, int anchor ) {
        graphics.drawImage( image.image, x << 1, y << 1, anchor );
    }

    /**
     * Draws the line four times, offset by one device pixel to the right, down, and both, so it
     * comes out two pixels thick, matching one logical pixel.
     */
    public final void drawThickLine( int x1, int y1, int x2, int y2 ) {
        graphics.drawLine( x1 << 1, y1 << 1, x2 << 1, y2 << 1 );
        graphics.drawLine( ( x1 << 1 ) + 1, y1 << 1, x2 * 2 + 1, y2 << 1 );
        graphics.drawLine( x1 << 1, ( y1 << 1 ) + 1, x2 << 1, y2 * 2 + 1 );
        graphics.drawLine( ( x1 << 1 ) + 1, ( y1 << 1 ) + 1, x2 * 2 + 1, y2 * 2 + 1 );
    }

    /**
     * The outline covers width+1 by height+1 logical pixels. For x 0, width 3 and height 2, rows 0
     * and 2 span columns 0 to 3, and the sides fill row 1.
     */
    public final void drawFrame( int x, int y, int width, int height ) {
        fillRect( x, y, width + 1, 1 );
        fillRect( x, y + height, width + 1, 1 );
        fillRect( x, y + 1, 1, height - 1 );
        fillRect( x + width, y + 1, 1, height - 1 );
    }

    public final void fillRect( int x, int y, int width, int height ) {
        graphics.fillRect( x << 1, y << 1, width << 1, height << 1 );
    }

    /**
     * Integer division drops an odd device pixel.
     */
    public final int getHeight() {
        return graphics.getClipHeight() / 2;
    }

    public final int getWidth() {
        return graphics.getClipWidth() / 2;
    }

    public final int getX() {
        return graphics.getClipX() / 2;
    }

    public final int getY() {
        return graphics.getClipY() / 2;
    }

    public final void setClip( int x, int y, int width, int height ) {
        graphics.setClip( x << 1, y << 1, width << 1, height << 1 );
    }

    public final void setColor( int color ) {
        graphics.setColor( color );
    }

    public final void setColor( int r, int g, int b ) {
        graphics.setColor( r, g, b );
    }

}

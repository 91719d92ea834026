/*
 * Declares an update hook and a render hook that draws onto a ScaledGraphics.
 */
package ixtetec;

public interface PlaybackCallback {

	void update();

	void render(ScaledGraphics g);
}

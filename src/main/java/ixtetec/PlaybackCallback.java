package ixtetec;

public interface PlaybackCallback {

	void onReset();

	void onEvent(ScaledGraphics g);
}

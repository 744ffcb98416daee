/*
 * Callback receiving a scroll view's new and previous scroll offsets.
 */
package your.torbedex.flashlight;

public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView,
			int x, int y, int oldx, int oldy);
}

/*
 * Checks that ObservableScrollView tells its listener each scroll with both the new and the
 * previous offsets.
 */
package your.torbedex.flashlight;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObservableScrollViewTest {

	@Test
	public void tellsItsListenerTheNewAndOldPosition() {
		Context context = RuntimeEnvironment.getApplication();
		ObservableScrollView scrollView = new ObservableScrollView(context);
		View child = new View(context);
		// A 500 px child in a 100 px view gives a scroll range of 400, so neither scrollTo is
		// clamped. The measure and layout calls below give the view that range.
		child.setMinimumHeight(500);
		scrollView.addView(child);
		final int[] seen = new int[4];
		scrollView.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView view, int x, int y, int oldx, int oldy) {
				seen[0] = x; seen[1] = y; seen[2] = oldx; seen[3] = oldy;
			}
		});
		scrollView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		scrollView.layout(0, 0, 100, 100);
		scrollView.scrollTo(0, 150);
		scrollView.scrollTo(0, 200);
		// seen keeps only the last call: y is 200 and the old y is 150.
		assertArrayEquals(new int[] { 0, 200, 0, 150 }, seen);
	}
}

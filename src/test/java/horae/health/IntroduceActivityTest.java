/*
 * Drives the introduction pages, held in a FlingGallery beside the llNav buttons, with the next
 * and previous buttons and with swipes dispatched through the activity. Each step checks which
 * image or text the page shows.
 */
package horae.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroduceActivityTest {
	private final IntroduceActivity activity = Robolectric.buildActivity(IntroduceActivity.class).setup().get();

	/** The page now shown: the gallery's one child, which holds either an image or a text. */
	private ViewGroup page() {
		ViewGroup gallery = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.llNav).getParent()).getChildAt(1);
		// The gallery replaces its child on each move, so exactly one page is attached.
		assertEquals(1, gallery.getChildCount());
		return (ViewGroup) gallery.getChildAt(0);
	}

	private int imageOnPage() {
		return shadowOf(((ImageView) page().getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	private void swipe(float fromX, float toX) {
		// Pending main-looper work runs before the touch sequence starts.
		shadowOf(activity.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// Sent through the activity, so the gallery gets them by interception, the path a real
		// swipe over a page takes.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void buttonsMoveThroughTenPagesOfImagesAndTexts() {
		assertEquals(R.drawable.main, imageOnPage());
		activity.findViewById(R.id.ibtn_next).performClick();
		assertNotNull(page().findViewById(R.id.svIntroduct1));
		activity.findViewById(R.id.ibtn_next).performClick();
		assertEquals(R.drawable.introduct1, imageOnPage());
		// Seven more clicks lead from page 2 to page 9, the last text page.
		for (int i = 0; i < 7; i++) {
			activity.findViewById(R.id.ibtn_next).performClick();
		}
		assertNotNull(page().findViewById(R.id.svIntroduct5));
		activity.findViewById(R.id.ibtn_pre).performClick();
		assertEquals(R.drawable.introduct4, imageOnPage());
	}

	@Test
	public void swipesMoveOnePageOnOrBack() {
		swipe(250, 50);
		assertNotNull(page().findViewById(R.id.svIntroduct1));
		swipe(50, 250);
		assertEquals(R.drawable.main, imageOnPage());
		// A 5-pixel move is below the swipe distance and moves nothing.
		swipe(150, 145);
		assertEquals(R.drawable.main, imageOnPage());
	}
}

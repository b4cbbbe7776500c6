package horae.health;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one page of its adapter at a time. moveNext and movePrevious turn one page on or back,
 * wrapping at either end, and so does a horizontal swipe handed in by onGalleryTouchEvent.
 */
public class FlingGallery extends FrameLayout {
	private Adapter mAdapter;
	private int mCurrentPosition;
	private float mDownX, mDownY;
	// A swipe shorter than this is taken for a tap.
	private final int mSwipeDistance;

	public FlingGallery(Context context) {
		super(context);
		mSwipeDistance = ViewConfiguration.get(context).getScaledPagingTouchSlop();
	}

	/** The gap kept on each side of a page. */
	public void setPaddingWidth(int paddingWidth) {
		setPadding(paddingWidth, 0, paddingWidth, 0);
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		mCurrentPosition = 0;
		showCurrentPage();
	}

	public void moveNext() {
		mCurrentPosition = (mCurrentPosition + 1) % mAdapter.getCount();
		showCurrentPage();
	}

	public void movePrevious() {
		mCurrentPosition = (mCurrentPosition + mAdapter.getCount() - 1) % mAdapter.getCount();
		showCurrentPage();
	}

	/**
	 * Remembers where a touch goes down and, when it goes up far enough away along the width, moves
	 * a page: a swipe to the left moves on, one to the right moves back.
	 */
	public boolean onGalleryTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - mDownX, dy = event.getY() - mDownY;
			if (Math.abs(dx) > mSwipeDistance && Math.abs(dx) > Math.abs(dy)) {
				if (dx < 0)
					moveNext();
				else
					movePrevious();
			}
			// An up seen both here and by the activity moves one page only.
			mDownX = Float.NaN;
			break;
		default:
			break;
		}
		return true;
	}

	/** Pages that take touches themselves, such as the scrolling text, still let a swipe through. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		onGalleryTouchEvent(event);
		return false;
	}

	private void showCurrentPage() {
		removeAllViews();
		addView(mAdapter.getView(mCurrentPosition, null, this));
	}
}

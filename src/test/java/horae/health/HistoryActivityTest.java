/*
 * Seeds users and results through DatabaseUtil, then drives the history screen: the user spinner,
 * each user's dated results, the check boxes that pick results to compare, and the flipper pages
 * for the chart and the text of the first picked result. The assertions use the seeded rows to
 * show which users are listed, how rows are ordered and how many can be picked.
 */
package horae.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import horae.health.util.DatabaseUtil;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
	private HistoryActivity activity;

	private void start() {
		DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication()).open();
		db.createUser("Ann", "F", "1990-1-2", "A");
		db.createUser("Bob", "M", "1980-3-4", "O");
		db.createUser("Cid", "M", "1970-5-6", "B");
		// Ann's results are inserted out of day order, so the newest-first order checked below is
		// not insertion order.
		db.createResult("Ann", "2026-1-2", "5", "0.0,100,100,100,100");
		db.createResult("Ann", "2026-1-4", "6", "100,0.0,100,100,100");
		db.createResult("Ann", "2026-1-1", "7", "100,100,0.0,100,100");
		db.createResult("Ann", "2026-1-3", "8", "100,100,100,0.0,100");
		// Bob gets no result, so only Ann and Cid should reach the spinner.
		db.createResult("Cid", "2026-2-1", "9", "100,100,100,100,0.0");
		db.close();
		activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// Idling runs the work the activity posted to the main looper before the tests look at the
		// views.
		shadowOf(activity.getMainLooper()).idle();
	}

	private ListView lvHistory() {
		return activity.findViewById(R.id.lvHistory);
	}

	private CheckBox check(int position) {
		ListView lv = lvHistory();
		// The box comes from a freshly built row, so the returned state is what the click left on
		// that view.
		CheckBox box = lv.getAdapter().getView(position, null, lv).findViewById(R.id.chkUserHistory);
		box.performClick();
		return box;
	}

	private int page() {
		return ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild();
	}

	@Test
	public void spinnerListsUsersWithResultsAndEachUsersResultsByDate() {
		start();
		Spinner users = activity.findViewById(R.id.spUserName);
		assertEquals(2, users.getAdapter().getCount());
		assertEquals("Ann", users.getAdapter().getItem(0));
		assertEquals("Cid", users.getAdapter().getItem(1));
		// The heading names the first user and that user's newest result day.
		assertEquals(activity.getString(R.string.title_newcheck, "Ann", "2026-1-4"),
				((TextView) activity.findViewById(R.id.tvUserNewHistory)).getText().toString());
		String[] dates = { "2026-1-4", "2026-1-3", "2026-1-2", "2026-1-1" };
		ListView lv = lvHistory();
		assertEquals(dates.length, lv.getAdapter().getCount());
		for (int i = 0; i < dates.length; i++) {
			TextView date = lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvUserHistory);
			assertEquals(dates[i], date.getText().toString());
		}

		users.setSelection(1);
		// Changing the spinner reloads the list once the main looper runs.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(1, lvHistory().getAdapter().getCount());
		assertEquals("2026-2-1", ((CheckResult) lvHistory().getAdapter().getItem(0)).getMAKEDATE());
	}

	@Test
	public void aFourthCheckIsRefusedAndConfirmNeedsACheck() {
		start();
		activity.findViewById(R.id.ibtnConfirm).performClick();
		assertEquals(activity.getString(R.string.title_selectCheck), ShadowToast.getTextOfLatestToast());
		assertEquals(0, page());
		// Three boxes can be checked; the fourth click is undone and msg_selectMaxCount is shown.
		for (int i = 0; i < 3; i++) {
			assertTrue(check(i).isChecked());
		}
		assertFalse(check(3).isChecked());
		assertEquals(activity.getString(R.string.msg_selectMaxCount), ShadowToast.getTextOfLatestToast());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void confirmDrawsTheCheckedResultsAndNextShowsTheFirstOnesText() {
		start();
		// After newest-first sorting, rows 1 and 3 are Ann's third and first day results, types 8
		// and 7.
		check(1);
		check(3);
		activity.findViewById(R.id.ibtnConfirm).performClick();
		assertEquals(1, page());
		assertTrue(((ImageView) activity.findViewById(R.id.ivResult)).getDrawable() instanceof BitmapDrawable);

		activity.findViewById(R.id.ibtnNext).performClick();
		assertEquals(2, page());
		assertEquals(activity.getString(R.string.title_check, "Ann", "2026-1-3"),
				((TextView) activity.findViewById(R.id.tvUserResult)).getText().toString());
		ListView lvResult = activity.findViewById(R.id.lvResult);
		assertEquals(1, lvResult.getAdapter().getCount());
		assertEquals("Golden is the weakest", ((Map<String, Object>) lvResult.getAdapter().getItem(0)).get("title"));
	}

	@Test
	public void withNoResultsAToastSaysSo() {
		// Nothing is seeded, so the database holds no results.
		activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		assertEquals(activity.getString(R.string.msg_historyIsNull), ShadowToast.getTextOfLatestToast());
	}
}

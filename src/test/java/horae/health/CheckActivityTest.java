/*
 * Drives the check screen through Robolectric: answers the twenty question rows through their
 * radio buttons, presses the check button, then walks the flipper pages from the chart to the
 * result text to the recipes. The tests check which result and recipe title each score pattern
 * leads to, and that an unanswered question stops the check. They also check that saving writes
 * one history row per user and day through DatabaseUtil.
 */
package horae.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import horae.health.util.DatabaseUtil;
import horae.health.util.ParseUtil;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckActivityTest {
	/**
	 * Ids of the three radio buttons inside each question row.
	 */
	private static final int YES = R.id.rbtnYes, NO = R.id.rbtnNo, OTHER = R.id.rbtnOther;

	/**
	 * Each test gets a fresh activity; resultTypeFollowsTheScores replaces it for every case.
	 */
	private CheckActivity activity = Robolectric.buildActivity(CheckActivity.class).setup().get();

	/**
	 * Answers the 20 questions of raw/questions, four for each element in the order wood, fire,
	 * earth, golden, water: each element answers its first `no` questions with no, the rest with
	 * the given answer.
	 */
	private void answer(int[] noCounts, int rest) {
		ListView lv = activity.findViewById(R.id.lvQuestions);
		assertEquals(20, lv.getAdapter().getCount());
		for (int i = 0; i < 20; i++) {
			// For noCounts {4, 4, 2, 4, 0}, rows 0 to 7, 8 to 9 and 12 to 15 answer no, and rows
			// 10 to 11 and 16 to 19 get rest: wood, fire and golden are all no, earth is half no
			// and water has none.
			int answer = i % 4 < noCounts[i / 4] ? NO : rest;
			// Each row view is built anew by getView and never attached, so the click only counts
			// if the row hands the answer on when clicked.
			lv.getAdapter().getView(i, null, lv).findViewById(answer).performClick();
		}
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private int page() {
		// Flipper pages as the tests walk them: 0 questions, 1 chart, 2 result text, 3 recipes.
		return ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild();
	}

	@SuppressWarnings("unchecked")
	private String title(int listId, int row) {
		ListView lv = activity.findViewById(listId);
		// Rows of the result and recipe lists are maps whose title key holds the shown title.
		return (String) ((Map<String, Object>) lv.getAdapter().getItem(row)).get("title");
	}

	@Test
	public void checkDrawsTheChartThenShowsResultAndRecipesOfTheType() {
		answer(new int[] { 4, 4, 2, 4, 0 }, YES);
		click(R.id.btnCheck);
		assertEquals(1, page());
		ImageView ivResult = activity.findViewById(R.id.ivResult);
		Bitmap chart = ((BitmapDrawable) ivResult.getDrawable()).getBitmap();
		Bitmap background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.resault);
		// The chart bitmap is expected to be 5 pixels wider and taller than the resault
		// background.
		assertEquals(background.getWidth() + 5, chart.getWidth());
		assertEquals(background.getHeight() + 5, chart.getHeight());

		click(R.id.ibtnNext);
		assertEquals(2, page());
		ListView lvResult = activity.findViewById(R.id.lvResult);
		// Water, the only element scoring 0, gives a single explanation row.
		assertEquals(1, lvResult.getAdapter().getCount());
		assertEquals("Water is the weakest", title(R.id.lvResult, 0));

		click(R.id.ibtnRecipes);
		assertEquals(3, page());
		assertEquals(activity.getString(R.string.title_type5),
				((TextView) activity.findViewById(R.id.tvRecipesTitle)).getText().toString());
		assertEquals(3, ((ListView) activity.findViewById(R.id.lvRecipes)).getAdapter().getCount());
		assertEquals("Black bean soup", title(R.id.lvRecipes, 0));
	}

	@Test
	public void resultTypeFollowsTheScores() {
		int[][] noCounts = { { 0, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0 }, { 3, 4, 4, 4, 4 }, { 4, 0, 4, 4, 0 },
				{ 4, 4, 0, 4, 4 }, { 0, 0, 0, 0, 0 } };
		int[] rest = { YES, YES, YES, YES, YES, OTHER };
		// all 0; all at most 25; all at least 75; a tie for the lowest takes the later element;
		// the lowest element; "other" answers leave every element out, so each scores 100.
		String[] results = { "All five elements are weak", "The five elements are low", "The five elements are strong",
				"Water is the weakest", "Earth is the weakest", "The five elements are strong" };
		int[] recipeTitles = { R.string.title_type1, R.string.title_type1, R.string.title_type1, R.string.title_type5,
				R.string.title_type3, R.string.title_type1 };
		for (int i = 0; i < results.length; i++) {
			// A new activity per case, so no answers from the previous case remain.
			activity = Robolectric.buildActivity(CheckActivity.class).setup().get();
			answer(noCounts[i], rest[i]);
			click(R.id.btnCheck);
			click(R.id.ibtnNext);
			assertEquals(results[i], title(R.id.lvResult, 0));
			click(R.id.ibtnRecipes);
			assertEquals(activity.getString(recipeTitles[i]),
					((TextView) activity.findViewById(R.id.tvRecipesTitle)).getText().toString());
		}
	}

	@Test
	public void checkWithAQuestionUnansweredNamesItAndScrollsToIt() {
		ListView lv = activity.findViewById(R.id.lvQuestions);
		for (int i = 0; i < 20; i++) {
			if (i != 6)
				lv.getAdapter().getView(i, null, lv).findViewById(YES).performClick();
		}
		click(R.id.btnCheck);
		// Row 6 is named Q7, counting from one.
		assertEquals("Q7 is not answered.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, page());
		// The scroll to the unanswered row happens only once the main looper is idled.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(6, lv.getFirstVisiblePosition());
	}

	@Test
	public void saveStoresTodaysResultForTheChosenUserAndOverwritesItTheSameDay() {
		answer(new int[] { 4, 4, 2, 4, 0 }, YES);
		click(R.id.btnCheck);
		click(R.id.ibtnNext);
		click(R.id.ibtnSave);
		// With no users in the database, saving only shows msg_usersIsNull.
		assertEquals(activity.getString(R.string.msg_usersIsNull), ShadowToast.getTextOfLatestToast());

		DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication()).open();
		db.createUser("Ann", "F", "1990-1-2", "A");
		db.createUser("Bob", "M", "1980-3-4", "O");
		click(R.id.ibtnSave);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is Bob, the second user created, so Ann must get no row.
		shadowOf(dialog).clickOnItem(1);
		String today = ParseUtil.DateToStr(Calendar.getInstance());
		// Wood, fire and golden, answered all no, score 100.0, earth at half no scores 50.0 and
		// water at all yes scores 0.0; water lowest gives type 9.
		assertResults(db, "Bob", today, "9", "100.0,100.0,50.0,100.0,0.0");

		click(R.id.ibtnPre1);
		// Two back presses lead from the result text page to the questions.
		click(R.id.ibtnPre);
		assertEquals(0, page());
		answer(new int[] { 4, 0, 4, 4, 4 }, YES);
		click(R.id.btnCheck);
		click(R.id.ibtnNext);
		click(R.id.ibtnSave);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		// Each save builds a new choice dialog rather than reusing the first.
		assertNotSame(dialog, second);
		shadowOf(second).clickOnItem(1);
		// Fire alone at 0.0 gives type 6, and that day's one row is replaced rather than a second
		// being added.
		assertResults(db, "Bob", today, "6", "100.0,0.0,100.0,100.0,100.0");
		assertEquals(0, db.fetchHistoryByName("Ann").getCount());
		db.close();
	}

	private void assertResults(DatabaseUtil db, String name, String date, String type, String scores) {
		Cursor cursor = db.fetchHistoryByName(name);
		assertEquals(1, cursor.getCount());
		assertTrue(cursor.moveToFirst());
		// Columns 2, 3 and 4 of fetchHistoryByName's rows hold the date, the result type and the
		// comma-joined scores.
		assertEquals(date, cursor.getString(2));
		assertEquals(type, cursor.getString(3));
		assertEquals(scores, cursor.getString(4));
	}
}

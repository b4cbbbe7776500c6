/*
 * Checks the main tab screen: five tabs in a fixed order with their labels, icons and activities,
 * and the About and exit dialogs opened from the options menu and from the back key. It also
 * checks that other keys still reach views inside the tab content.
 */
package horae.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	@Test
	public void opensFiveTabsInOrder() {
		// Tab index i must match tags[i], labels[i], icons[i] and activities[i].
		String[] tags = { MainActivity.TAB_INTRODUCE, MainActivity.TAB_CHECK, MainActivity.TAB_HISTORY,
				MainActivity.TAB_USER, MainActivity.TAB_TIPS };
		String[] labels = { "Introduce", "Check", "History", "User", "Tips" };
		int[] icons = { R.drawable.home, R.drawable.check, R.drawable.history, R.drawable.user, R.drawable.tips };
		Class<?>[] activities = { IntroduceActivity.class, CheckActivity.class, HistoryActivity.class,
				UsersActivity.class, TipsActivity.class };
		TabHost tabHost = activity.getTabHost();
		ShadowTabHost shadowTabHost = shadowOf(tabHost);
		for (int i = 0; i < tags.length; i++) {
			tabHost.setCurrentTab(i);
			assertEquals(tags[i], tabHost.getCurrentTabTag());
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowTabHost.getCurrentTabSpec());
			assertEquals(labels[i], spec.getIndicatorLabel());
			assertEquals(icons[i], shadowOf(spec.getIndicatorIcon()).getCreatedFromResId());
			// Tab content is an intent naming the tab's activity class.
			assertEquals(activities[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
	}

	@Test
	public void menuAboutOpensTheAboutDialog() {
		// Menu.FIRST is the About item and Menu.FIRST + 1 the exit item.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("About", shadowOf(dialog).getTitle().toString());
		// The dialog's custom view holds tvVersion, filled from the version string.
		TextView version = shadowOf(dialog).getView().findViewById(R.id.tvVersion);
		assertEquals(activity.getString(R.string.version), version.getText().toString());
	}

	@Test
	public void menuExitAndBackOpenTheExitDialogAndCancelClosesIt() {
		shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
		assertExitDialogClosesOnCancel();
		// The back key's down is consumed and leaves a showing exit dialog.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exitDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// The latest dialog is the same after the up, so the up opens no second one, and the
		// activity keeps running.
		assertSame(exitDialog, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());
		assertExitDialogClosesOnCancel();
	}

	private void assertExitDialogClosesOnCancel() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.msg_exit), shadowOf(dialog).getMessage().toString());
		// The negative button is cancel; dismissal is checked after idling the main looper.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void otherKeysReachTheFocusedViewInTheTabContent() {
		// Robolectric's TabHost starts no tab activity, so a field stands in the tab content for the
		// tab's own views.
		EditText search = new EditText(activity);
		((ViewGroup) activity.findViewById(android.R.id.tabcontent)).addView(search);
		// Idling lets the added field attach before it asks for focus.
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(search.requestFocus());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// The down and up of A give one typed a, so the events reach the focused field.
		assertEquals("a", search.getText().toString());
	}
}

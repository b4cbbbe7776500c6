package horae.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import horae.health.util.DatabaseUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UsersActivityTest {
	private final DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication()).open();
	private UsersActivity activity;
	private ListView lvUsers;

	private void start() {
		activity = Robolectric.buildActivity(UsersActivity.class).setup().get();
		lvUsers = activity.findViewById(R.id.lvUsers);
	}

	@After
	public void closeDb() {
		db.close();
	}

	private AlertDialog openUser(int position) {
		lvUsers.performItemClick(lvUsers.getAdapter().getView(position, null, lvUsers), position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(activity.getMainLooper()).idle();
	}

	private String[] user(String name) {
		Cursor c = db.fetchUser(name);
		if (c.getCount() == 0)
			return null;
		return new String[] { c.getString(2), c.getString(3), c.getString(4) };
	}

	@Test
	public void listsEveryUserAndSearchesByPartOfTheName() {
		db.createUser("Ann", "F", "1990-1-2", "A");
		db.createUser("Joanna", "F", "1985-6-7", "B");
		db.createUser("Bob", "M", "1980-3-4", "O");
		start();
		assertEquals(3, lvUsers.getAdapter().getCount());
		((EditText) activity.findViewById(R.id.etFindUser)).setText("nn");
		assertEquals(2, lvUsers.getAdapter().getCount());
		assertEquals("Joanna", ((java.util.Map<?, ?>) lvUsers.getAdapter().getItem(1)).get("name"));
	}

	@Test
	public void addButtonSavesANewUserAndABlankNameNothing() {
		start();
		activity.findViewById(R.id.ibtnAddUser).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtUserName)).setText(" Cid ");
		((RadioButton) dialog.findViewById(R.id.rdUserSexFemale)).setChecked(true);
		((DatePicker) dialog.findViewById(R.id.dpUserBirthday)).updateDate(2000, 4, 6);
		((Spinner) dialog.findViewById(R.id.spUserBloodType)).setSelection(3);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("F 2000-5-6 AB", String.join(" ", user("Cid")));
		assertEquals(1, lvUsers.getAdapter().getCount());

		activity.findViewById(R.id.ibtnAddUser).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtUserName)).setText("   ");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, db.fetchAllUsers().getCount());
	}

	@Test
	public void tappingAUserOpensItFilledInAndPostSavesTheChanges() {
		db.createUser("Ann", "F", "1990-1-2", "B");
		start();
		AlertDialog dialog = openUser(0);
		assertEquals("Ann", ((EditText) dialog.findViewById(R.id.edtUserName)).getText().toString());
		assertTrue(((RadioButton) dialog.findViewById(R.id.rdUserSexFemale)).isChecked());
		DatePicker birthday = dialog.findViewById(R.id.dpUserBirthday);
		assertEquals("1990 0 2", birthday.getYear() + " " + birthday.getMonth() + " " + birthday.getDayOfMonth());
		Spinner bloodType = dialog.findViewById(R.id.spUserBloodType);
		assertEquals("B", bloodType.getSelectedItem());
		((RadioButton) dialog.findViewById(R.id.rdUserSexMale)).setChecked(true);
		bloodType.setSelection(2);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("M 1990-1-2 O", String.join(" ", user("Ann")));
		assertEquals(1, db.fetchAllUsers().getCount());
	}

	@Test
	public void deleteRemovesTheUserAndTheUsersResults() {
		db.createUser("Ann", "F", "1990-1-2", "A");
		db.createUser("Bob", "M", "1980-3-4", "O");
		db.createResult("Ann", "2026-1-1", "5", "0.0,100,100,100,100");
		db.createResult("Bob", "2026-1-1", "6", "100,0.0,100,100,100");
		start();
		press(openUser(0), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(null, user("Ann"));
		assertEquals(0, db.fetchHistoryByName("Ann").getCount());
		assertEquals(1, db.fetchHistoryByName("Bob").getCount());
		assertEquals(1, lvUsers.getAdapter().getCount());
	}
}

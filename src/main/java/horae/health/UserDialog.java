package horae.health;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import horae.health.util.DatabaseUtil;
import horae.health.util.ParseUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the add/edit user dialog. A null map means add mode; a non-null map means edit mode with
 * prefilled fields and a Delete button.
 */
public class UserDialog extends AlertDialog.Builder {
	private Context mContext;
	private Map<String, Object> mMapUser;
	/**
	 * Static, so one listener is shared by every dialog. It must be set before Post with a
	 * non-blank name, or Delete, is pressed.
	 */
	private static IListener mListener; 
	private EditText etUserName;
	private RadioButton rdUserSexFemale;
	private RadioButton rdUserSexMale;
	private DatePicker dpUserBirthday;
	private Spinner spUserBloodType;
	private Calendar c;
	private String[] bloodTypes = { "A", "B", "O", "AB" };
	private ArrayAdapter<String> adapter;
	
	public UserDialog(Context context, View layout, Map<String, Object> mapUser) {
		super(context);
		this.mContext = context;
		this.mMapUser = mapUser;
		// initDialog must run before the map can be created by the spinner listener, because it
		// decides on the Delete button. initData needs the widgets, so it runs after initWidget.
		initDialog(layout);
		initWidget(layout);
		// modify mode
		if (mMapUser != null)
		{
			initData();
		}
	}
	/**
	 * this a setting function of listener
	 * @param listener - the final result of listener
	 */
	public static void setResultListener(IListener listener) {
		mListener = listener;
	}
	/**
	 * initial data to set data
	 */
	private void initData() {
		// user name
		etUserName.setText(mMapUser.get("name").toString());
		// sex
		if (mMapUser.get("sex").toString().equals("F")) {
			rdUserSexFemale.setChecked(true);
		}
		else {
			rdUserSexMale.setChecked(true);
		}
		// birthday
		Calendar c1 = ParseUtil.strToDate(mMapUser.get("birthday").toString());
		// Calendar.MONTH and DatePicker months are both zero-based, so the month passes through
		// unchanged.
		dpUserBirthday.updateDate(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DATE));
		// blood type
		int position = 0;
		for (int i = 0; i < bloodTypes.length; i++) {
			if (bloodTypes[i].equals(mMapUser.get("bloodType").toString())) {
				position = i;
				break;
			}
		}
		spUserBloodType.setSelection(position);
	}
	/**
	 * initial widget
	 */
	private void initWidget(View view) {
		// user name
		etUserName = (EditText) view.findViewById(R.id.edtUserName);
		// sex
		rdUserSexFemale = (RadioButton) view.findViewById(R.id.rdUserSexFemale);
		rdUserSexMale = (RadioButton) view.findViewById(R.id.rdUserSexMale);
		// birthday
		dpUserBirthday = (DatePicker) view.findViewById(R.id.dpUserBirthday);
	    // c starts at today and changes only through the picker's listener. Post saves c.
	    c = Calendar.getInstance();
	    dpUserBirthday.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 
		    new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
					c.set(year, monthOfYear, dayOfMonth);
				}
			});
		// blood type
		spUserBloodType = (Spinner) view.findViewById(R.id.spUserBloodType);
    	adapter = new ArrayAdapter<String>(mContext,android.R.layout.simple_spinner_item, bloodTypes);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spUserBloodType.setAdapter(adapter);
    	spUserBloodType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// In add mode the first selection creates the map. This does not add a Delete
				// button, since the buttons are already set.
				if (mMapUser == null) {
					mMapUser = new HashMap<String, Object>();
				}
				mMapUser.put("bloodType", bloodTypes[position]);	// blood type
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	/**
	 * initial dialog
	 */
	private void initDialog(View layout) {
		setView(layout);
		this.setIcon(android.R.drawable.ic_dialog_dialer);
		setPositiveButton(layout.getResources().getString(R.string.btn_post), new PostButtonListener());
		setNegativeButton(layout.getResources().getString(R.string.btn_cancel), null);
		// modify mode
		if (mMapUser != null) {
			setNeutralButton(layout.getResources().getString(R.string.btn_delete), new DelButtonListener());	
		}
	}
	
	/**
	 * Post button think the event of action
	 */
	private class PostButtonListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mMapUser == null) {
				mMapUser = new HashMap<String, Object>();
			}
			mMapUser.put("name", etUserName.getText().toString());	// user name
			if (rdUserSexFemale.isChecked()) {	// sex
				mMapUser.put("sex", "F");	// female : F
			}
			else {
				mMapUser.put("sex", "M");	// male : M
			}
			mMapUser.put("birthday", ParseUtil.DateToStr(c));	// birthday
			// Reads the spinner again, so the saved value never depends on the selection listener
			// having fired.
			mMapUser.put("bloodType", bloodTypes[spUserBloodType.getSelectedItemPosition()]);	// blood type
			
			saveData();	// save to database
			
		}
		/**
		 * save data into database
		 */
		private void saveData() {
			// A blank or whitespace-only name saves nothing and does not notify the listener.
			String userName = mMapUser.get("name").toString().trim();
			if (!userName.equals("")) {
				DatabaseUtil dbUtil = new DatabaseUtil(mContext);
				dbUtil.open();
				// verify data is exist?
				boolean isExistUser = false; 
				Cursor mCursor = dbUtil.fetchUser(userName);
				if (mCursor != null && mCursor.getCount() > 0) {
					isExistUser = true;
				}
				mCursor.close();
				// insert or update data
				if (!isExistUser) {
					dbUtil.createUser(userName,
							mMapUser.get("sex").toString(), 
							mMapUser.get("birthday").toString(),
							mMapUser.get("bloodType").toString());
				}
				else {
					dbUtil.updateUser(userName,
							mMapUser.get("sex").toString(), 
							mMapUser.get("birthday").toString(),
							mMapUser.get("bloodType").toString());
				}
				dbUtil.close();
				// send flag to list
				mListener.getUpdateFlag(true);	
			}
		}
	}
	/**
	 * Delete button think the event of action
	 */
	private class DelButtonListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// This listener is only attached in edit mode, where the map is present.
			if (mMapUser != null) {
				String userName = mMapUser.get("name").toString().trim();
				DatabaseUtil dbUtil = new DatabaseUtil(mContext);
				dbUtil.open();
				// verify data is exist?
				Cursor mCursor = dbUtil.fetchUser(userName);
				if (mCursor != null && mCursor.getCount() > 0) {
					// The listener is notified even when no matching user was found.
					dbUtil.deleteUser(userName);
				}
				mCursor.close();
				dbUtil.close();
				// send flag to list
				mListener.getUpdateFlag(true);
			}
		}
	}
	  
}

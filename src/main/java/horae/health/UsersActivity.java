/*
 * Lists the users stored in the database, narrows the list as the search box changes, and opens a
 * user dialog to edit a tapped row or to add a new user. initWidget wires the views. refreshUsers
 * builds a fresh adapter over the rows from getData, which opens a DatabaseUtil, copies each
 * cursor row into a map and closes everything before returning. Each edit in the search box
 * re-queries by name. The dialogs report back through ResultUIListener, which reloads the list
 * only when its flag says data changed.
 */
package horae.health;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import horae.health.util.DatabaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsersActivity extends Activity {

	// 资源申明
	private ListView lvUsers;
	private EditText etFindUser;
	private ImageButton ibtnAddUser;

	// 初始化入口
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.users);

		initWidget();
	}

	// 主界面元素初始化
	private void initWidget() {

		lvUsers = (ListView) findViewById(R.id.lvUsers);
		// lvUsers must be assigned before this call. Passing null lists every user.
		refreshUsers(null);
		lvUsers.setOnItemClickListener(new ItemClickListener());

		etFindUser = (EditText) findViewById(R.id.etFindUser);
		etFindUser.addTextChangedListener(new TextChange());

		ibtnAddUser = (ImageButton) findViewById(R.id.ibtnAddUser);
		ibtnAddUser.setOnClickListener(new ButtonListener());
	}

	// 刷新用户列表
	@SuppressWarnings("deprecation")
	private void refreshUsers(String userName) {

		// The key array and the view-id array pair up by position: "id" fills tvId and so on,
		// ending with "image" filling ivUser.
		SimpleAdapter adapter = new SimpleAdapter(this, getData(userName),
				R.layout.usersitem, new String[] { "id", "name", "sex",
						"birthday", "bloodType", "image" }, new int[] {
						R.id.tvId, R.id.tvName, R.id.tvSex, R.id.tvBirthday,
						R.id.tvBloodType, R.id.ivUser });
		lvUsers.setAdapter(adapter);
	}

	// 查询用户
	private List<Map<String, Object>> getData(String userName) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		DatabaseUtil dbUtil = new DatabaseUtil(getApplicationContext());

		dbUtil.open();

		Cursor cursor;
		// Null means no filter. An empty string from a cleared search box still takes the name
		// query, but its pattern "%%" matches every row because name is not null.
		if (userName != null)
			cursor = dbUtil.fetchUsersByName(userName);
		else
			cursor = dbUtil.fetchAllUsers();

		if (cursor != null) {
			while (cursor.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				// Column indexes follow the projection order of both fetch methods: _id, name,
				// sex, birthday, bloodType.
				map.put("id", cursor.getString(0));
				map.put("name", cursor.getString(1));
				map.put("sex", cursor.getString(2));
				map.put("birthday", cursor.getString(3));
				map.put("bloodType", cursor.getString(4));
				// Every row shows the same edit icon resource; no image is stored per user.
				map.put("image", R.drawable.edituser);

				list.add(map);
			}
			cursor.close();
		}
		// The cursor is closed before this point. Only the maps built from it reach the adapter,
		// so the adapter does not depend on the database staying open.
		dbUtil.close();

		return list;
	}

	// 用户列表点击事件响应类
	private class ItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0,// The AdapterView where the
													// click happened
				View arg1,// The view within the AdapterView that was clicked
				int arg2, // The position of the view in the adapter
				long arg3// The row id of the item that was clicked

		) {
			if (arg2 >= 0) {
				@SuppressWarnings("unchecked")
				Map<String, Object> mapUser = (Map<String, Object>) arg0
						.getItemAtPosition(arg2);

				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.user,
						(ViewGroup) findViewById(R.id.llUser));

				UserDialog usrDialog = new UserDialog(UsersActivity.this,
						layout, mapUser);
				usrDialog.setTitle(layout.getResources().getString(
						R.string.title_editUser));
				usrDialog.setResultListener(new ResultUIListener());
				usrDialog.create().show();
			}
		}
	}

	// 用户列表上方按钮点击事件响应类
	private class ButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.user,
					(ViewGroup) findViewById(R.id.llUser));

			// Null takes the place of the row map that the item click passes.
			UserDialog usrDialog = new UserDialog(UsersActivity.this, layout,
					null);
			usrDialog.setTitle(layout.getResources().getString(
					R.string.title_addUser));
			usrDialog.setResultListener(new ResultUIListener());
			usrDialog.create().show();
		}

	}

	// 根据 Update 标志判断是否重新刷新用户列表
	// 从而避免不必要的重新查询数据库
	class ResultUIListener implements IListener {

		/**
		 * Left empty; this screen reacts only to the update flag.
		 */
		public void getUserHistory(String userName, String makeDate) {
		}

		public void getUpdateFlag(boolean isUpdate) {
			if (isUpdate) {
				// With an empty box the list reloads directly. Otherwise clearing the text fires
				// onTextChanged, which calls refreshUsers(""). Either way the list reloads once
				// and the filter is dropped.
				if (etFindUser.getText().toString().equals(""))
					refreshUsers(null);
				else
					etFindUser.setText("");
			}

		}
	}

	// 搜索用户
	private class TextChange implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every keystroke re-runs the database query with the whole current text.
			refreshUsers(s.toString());
		}
	}
}

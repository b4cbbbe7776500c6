/*
 * Builds the app's main screen: a tab bar whose five tabs each host a separate activity, plus an
 * options menu with About and Exit. onCreate must set the theme and window feature before the
 * layout is loaded, then initTabHost fills the TabHost from that layout. Both the Exit menu item
 * and the Back key open the same exit dialog, whose confirm button shows the home screen and then
 * ends the whole process.
 */
package horae.health;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * 主窗体
 */
public class MainActivity extends TabActivity {
	/**
	 * Assigned only in initTabHost, after setContentView has loaded the layout that contains the
	 * TabHost.
	 */
	private TabHost tabHost;
	// "关于我们"菜单
	private static final int AboutMenu = Menu.FIRST;
	// "退出"菜单
	private static final int ExitMenu = Menu.FIRST + 1;
	//导航项
	public static final String TAB_INTRODUCE = "tabIntroduce";
	/**
	 * Each tag names one tab spec in initTabHost and lets a tab be selected by tag instead of by
	 * position.
	 */
	public static final String TAB_CHECK = "tabCheck";
	public static final String TAB_HISTORY = "tabHistory";
	public static final String TAB_USER = "tabUser";
	public static final String TAB_TIPS = "tabTips";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and setContentView so the views created from the layout use
		// this theme.
		this.setTheme(android.R.style.Theme_Light); // 设为白色背景

		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added, so this call has to stay
		// ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// 初始化导航项
		initTabHost();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids given here are the values onOptionsItemSelected switches on.
		menu.add(Menu.NONE, AboutMenu, Menu.NONE,
				getResources().getString(R.string.btn_about)).setIcon(
				R.drawable.about);
		menu.add(Menu.NONE, ExitMenu, Menu.NONE,
				getResources().getString(R.string.btn_exit)).setIcon(
				R.drawable.exit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case AboutMenu:
			openAboutDialog(); // 打开关于对话框
			break;
		case ExitMenu:
			openExitDialog(); // 打开退出对话框
			break;
		}

		// Returns true for any id, including ids not handled by the switch.
		return true;
	}

	/**
	 * 对屏幕按键进行处理
	 * */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		// Back is always consumed and only its down event opens the exit dialog, so it never closes
		// this activity directly.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			result = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				openExitDialog();
		} else {
			// Keys other than Back keep their default handling.
			result = super.dispatchKeyEvent(event);
		}
		return result;

	}

	/**
	 * 退出对话框
	 */
	private void openExitDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_hint))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(getResources().getString(R.string.msg_exit))
				.setPositiveButton(
						getResources().getString(R.string.btn_confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 返回桌面
								Intent intent = new Intent(Intent.ACTION_MAIN);
								// A home-category MAIN intent brings the launcher forward;
								// NEW_TASK starts it in its own task.
								intent.addCategory(Intent.CATEGORY_HOME);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// System.exit then ends the process, so the tab activities never
								// get their normal finish.
								startActivity(intent);
								// 结束进程
								System.exit(0);
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 取消
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * 关于对话框
	 */
	private void openAboutDialog() {
		LayoutInflater factory = getLayoutInflater();
		View dialogView = factory.inflate(R.layout.aboutus, (ViewGroup) findViewById(R.id.llUs));
		// A null listener on the positive button means it only closes the dialog.
		Dialog dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.btn_star)
				.setTitle(getResources().getString(R.string.btn_about))
				.setView(dialogView)
				.setPositiveButton(
						getResources().getString(R.string.btn_confirm), null)
				.create();
		dialog.show();
	}

	/**
	 * 初始化导航项
	 */
	private void initTabHost() {
		// Finds the TabHost in the main layout, so this must run after setContentView.
		tabHost = this.getTabHost();
		// 第一个导航项 介绍
		tabHost.addTab(tabHost
				.newTabSpec(TAB_INTRODUCE)
				.setIndicator(
						getResources().getString(R.string.tab_introduce),
						getResources().getDrawable(R.drawable.home))
				.setContent(new Intent(this, IntroduceActivity.class)));
		// 第二个导航项 检测
		tabHost.addTab(tabHost
				.newTabSpec(TAB_CHECK)
				.setIndicator(getResources().getString(R.string.tab_check),
						getResources().getDrawable(R.drawable.check))
				.setContent(new Intent(this, CheckActivity.class)));

		// 第三个导航项 历史
		tabHost.addTab(tabHost
				.newTabSpec(TAB_HISTORY)
				.setIndicator(getResources().getString(R.string.tab_history),
						getResources().getDrawable(R.drawable.history))
				.setContent(new Intent(this, HistoryActivity.class)));

		// 第四个导航项 用户
		tabHost.addTab(tabHost
				.newTabSpec(TAB_USER)
				.setIndicator(getResources().getString(R.string.tab_user),
						getResources().getDrawable(R.drawable.user))
				.setContent(new Intent(this, UsersActivity.class)));

		// 第五个导航项 tips
		tabHost.addTab(tabHost
				.newTabSpec(TAB_TIPS)
				.setIndicator(getResources().getString(R.string.tab_tips),
						getResources().getDrawable(R.drawable.tips))
				.setContent(new Intent(this, TipsActivity.class)));

		// 设定导航项标题文字大小
		for (int i = 0, j = tabHost.getTabWidget().getChildCount(); i < j; i++) {
			// Child i is the indicator of the i-th tab added above; android.R.id.title is the
			// TextView of the default text-and-icon indicator that setIndicator builds.
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);
			// setTextSize(float) uses sp units, so labels scale with the user's font setting.
			tv.setTextSize(12);
		}
	}

}

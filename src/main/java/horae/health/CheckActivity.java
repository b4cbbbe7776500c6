/*
 * Runs a yes/no questionnaire loaded from a raw XML resource and turns the answers into five
 * element scores. A ViewFlipper then steps through four pages: questions, a pentagon chart, result
 * texts and recipes. startCheck fills the shared result string that drawResult, getResultType and
 * saveResult later read, so the chart, result and save actions depend on a check having run first.
 * resultType, set when moving to the result page, picks the result entries, the recipe file and
 * the value that is saved. Results are stored per user and date through DatabaseUtil, with the
 * user chosen in a dialog.
 */
package horae.health;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import horae.health.util.DatabaseUtil;
import horae.health.util.ParseUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CheckActivity extends Activity {
	private ListView lvQuestions, lvResult, lvRecipes;
	private ImageView ivResult;
	private ImageButton btnCheck, btnPrevious, btnNext, ibtnPre1, ibtnRecipes,
			ibtnSave, ibtnPre2;
	private ViewFlipper mFlipper;
	private Context mContext;
	private Resources r;

	/**
	 * Question texts shown in the list; initQuestions clears and refills it on each resume.
	 */
	private List<String> qsTexts = new ArrayList<String>();
	private List<Question> questions;

	/**
	 * Five comma-separated scores in the order wood, fire, earth, golden, water, each from 0 to
	 * 100, rebuilt by startCheck.
	 */
	private StringBuffer result = new StringBuffer();
	/**
	 * Type from getResultType; chooses the result entries, the recipe file and the type value
	 * saved with the result.
	 */
	private int resultType;

	private MyListAdapter adapter;

	private TextView tvRecipesTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check);
		initWidget();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Questions and the adapter are rebuilt on every resume, so any answers chosen before are
		// reset to unanswered.
		initQuestions();
		// mContext must be set before setAdapter because getView inflates rows with it; r is read
		// later by drawResult.
		mContext = getApplicationContext();

		r = getResources();

		adapter = new MyListAdapter(qsTexts);
		lvQuestions.setAdapter(adapter);
	}

	/**
	 * Parses every entry from the results resource and shows in lvResult only those whose type
	 * equals the given one, mapping title, subtitle and content to the three text views of each
	 * row.
	 */
	private void getResult(int type) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		Result obj = null;
		List<Result> listResult = new ArrayList<Result>();
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			ResultHandler xmlHandler = new ResultHandler(listResult);
			xr.setContentHandler(xmlHandler);

			xr.parse(new InputSource(getResources().openRawResource(
					R.raw.results)));
			for (Iterator<Result> iter = listResult.iterator(); iter.hasNext();) {
				obj = (Result) listResult.iterator();
			}

			listResult.add(obj);
		} catch (Exception e) {
		}

		List<Map<String, Object>> mapDatas = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < listResult.size(); i++) {
			if (listResult.get(i).getType() == type) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", listResult.get(i).getTitle());
				map.put("subTitle", listResult.get(i).getSubTitle());
				map.put("content", listResult.get(i).getContent());
				mapDatas.add(map);
			}
		}

		SimpleAdapter listAdapter = new SimpleAdapter(this, mapDatas,
				R.layout.resultitems, new String[] { "title", "subTitle",
						"content" },
				new int[] { R.id.tvTitle, R.id.tvSubTitle, R.id.tvContent });
		lvResult.setAdapter(listAdapter);
	}

	/**
	 * Picks one of five recipe resources and its matching heading from the type, then lists every
	 * parsed recipe's title and content.
	 */
	private void getRecipes(int type) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		Recipes obj = null;
		List<Recipes> listRecipes = new ArrayList<Recipes>();
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			RecipesHandler xmlHandler = new RecipesHandler(listRecipes);
			xr.setContentHandler(xmlHandler);
			// Default kept for every type the switch does not list, such as 5 (wood lowest) or 1
			// to 3; types 6 to 9 map to recipes2 to recipes5.
			int recipesId = R.raw.recipes1;
			tvRecipesTitle.setText(R.string.title_type1);
			switch (type) {
			case 6:
				recipesId = R.raw.recipes2;
				tvRecipesTitle.setText(R.string.title_type2);
				break;
			case 7:
				recipesId = R.raw.recipes3;
				tvRecipesTitle.setText(R.string.title_type3);
				break;
			case 8:
				recipesId = R.raw.recipes4;
				tvRecipesTitle.setText(R.string.title_type4);
				break;
			case 9:
				recipesId = R.raw.recipes5;
				tvRecipesTitle.setText(R.string.title_type5);
				break;
			}
			xr.parse(new InputSource(getResources()
					.openRawResource(recipesId)));
			for (Iterator<Recipes> iter = listRecipes.iterator(); iter
					.hasNext();) {
				obj = (Recipes) listRecipes.iterator();
			}

			listRecipes.add(obj);
		} catch (Exception e) {
		}

		// Every parsed entry is listed with no type filter; the type acts only through which file
		// was parsed.
		List<Map<String, Object>> mapDatas = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < listRecipes.size(); i++) {

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", listRecipes.get(i).getTitle());
			map.put("content", listRecipes.get(i).getContent());
			mapDatas.add(map);
		}

		SimpleAdapter listAdapter = new SimpleAdapter(this, mapDatas,
				R.layout.recipesitems, new String[] { "title", "content" },
				new int[] { R.id.tvTitle, R.id.tvContent });
		lvRecipes.setAdapter(listAdapter);
	}

	/**
	 * Each button gets its own ButtonListener instance, but all of them dispatch by view id in the
	 * same switch.
	 */
	private void initWidget() {
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);

		lvQuestions = (ListView) findViewById(R.id.lvQuestions);

		btnCheck = (ImageButton) findViewById(R.id.btnCheck);
		btnCheck.setOnClickListener(new ButtonListener());

		btnPrevious = (ImageButton) findViewById(R.id.ibtnPre);
		btnPrevious.setOnClickListener(new ButtonListener());

		btnNext = (ImageButton) findViewById(R.id.ibtnNext);
		btnNext.setOnClickListener(new ButtonListener());

		ivResult = (ImageView) findViewById(R.id.ivResult);

		ibtnPre1 = (ImageButton) findViewById(R.id.ibtnPre1);
		ibtnPre1.setOnClickListener(new ButtonListener());

		ibtnRecipes = (ImageButton) findViewById(R.id.ibtnRecipes);
		ibtnRecipes.setOnClickListener(new ButtonListener());

		ibtnSave = (ImageButton) findViewById(R.id.ibtnSave);
		ibtnSave.setOnClickListener(new ButtonListener());

		lvResult = (ListView) findViewById(R.id.lvResult);

		ibtnPre2 = (ImageButton) findViewById(R.id.ibtnPre2);
		ibtnPre2.setOnClickListener(new ButtonListener());

		lvRecipes = (ListView) findViewById(R.id.lvRecipes);

		tvRecipesTitle = (TextView) findViewById(R.id.tvRecipesTitle);
	}

	/**
	 * Flipper pages run questions, chart, results, recipes; back buttons show the previous page,
	 * and forward actions prepare the next page's content before showing it.
	 */
	private class ButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 开始检测
			case R.id.btnCheck:
				startCheck();
				break;
			// 结果页上一页
			case R.id.ibtnPre:
				mFlipper.showPrevious();
				break;
			// 下一页
			case R.id.ibtnNext:
				// The type is computed here, before getRecipes or saveResult read resultType; this
				// relies on startCheck having filled result.
				resultType = getResultType();
				getResult(resultType);
				mFlipper.showNext();
				break;

			// 结果页上一页
			case R.id.ibtnPre1:
				mFlipper.showPrevious();
				break;
			// 保存
			case R.id.ibtnSave:
				showSelectUser();
				break;
			// 推荐
			case R.id.ibtnRecipes:
				getRecipes(resultType);
				mFlipper.showNext();
				break;

			case R.id.ibtnPre2:
				mFlipper.showPrevious();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Classifies the five scores: all zero gives 1, all at most 25 gives 2, all at least 75 gives
	 * 3, and otherwise 5 plus the index of the lowest score. The checks run in that order, so the
	 * first match wins.
	 */
	private int getResultType() {
		String[] str = result.toString().split(",");
		int wood, fire, earth, golden, water;
		wood = ParseUtil.doubleStrToInt(str[0]);
		fire = ParseUtil.doubleStrToInt(str[1]);
		earth = ParseUtil.doubleStrToInt(str[2]);
		golden = ParseUtil.doubleStrToInt(str[3]);
		water = ParseUtil.doubleStrToInt(str[4]);

		int type = 0;
		if (wood + fire + earth + golden + water == 0) {
			type = 1;
		} else if (wood <= 25 && fire <= 25 && earth <= 25 && golden <= 25
				&& water <= 25) {
			type = 2;
		} else if (wood >= 75 && fire >= 75 && earth >= 75 && golden >= 75
				&& water >= 75) {
			type = 3;
		} else if (wood == 100 && fire == 100 && earth == 100 && golden == 100
				&& water == 100) {
			type = 4;
		} else {
			// The >= comparison lets a later element win a tie. Example: scores 80,40,60,90,70
			// move to index 1 at i=1 and no later score is lower, giving type 6.
			int minType = 0; // 0-wood 1-fire 2-earth 3-golden 4-water
			for (int i = 1; i < 5; i++) {
				minType = ParseUtil.doubleStrToInt(str[minType]) >= ParseUtil
						.doubleStrToInt(str[i]) ? i : minType;
			}
			type = 5 + minType;

		}

		return type;
	}

	/**
	 * Parses the questions resource into questions; startCheck uses each question's type, 1 to 5,
	 * as an index into its five counters.
	 */
	private void initQuestions() {
		SAXParserFactory spf = SAXParserFactory.newInstance();

		Question obj = null;
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			questions = new ArrayList<Question>();
			QuestionHandler xmlHandler = new QuestionHandler(questions);
			xr.setContentHandler(xmlHandler);

			xr.parse(new InputSource(getResources().openRawResource(
					R.raw.questions)));

			for (Iterator<Question> iter = questions.iterator(); iter.hasNext();) {
				obj = (Question) questions.iterator();
			}

			questions.add(obj);
		} catch (Exception e) {
		}

		// Cleared first because onResume calls this repeatedly and the same list object is reused
		// by the adapter.
		qsTexts.clear();
		for (int i = 0; i < questions.size(); i++) {
			qsTexts.add(questions.get(i).getText());
		}
	}

	/**
	 * Stores resultType and result for an existing user under the current date string; when a row
	 * for that user and date already exists it goes through updateResult, otherwise createResult.
	 */
	private void saveResult(String userName) {
		DatabaseUtil dbUtil = new DatabaseUtil(getApplicationContext());
		dbUtil.open();
		Cursor uCursor = dbUtil.fetchUser(userName);
		if (uCursor != null && uCursor.getCount() != 0) {
			uCursor.close();
			Calendar c = Calendar.getInstance();
			String makeDate = ParseUtil.DateToStr(c);
			Cursor rCursor = dbUtil.fetchResultByNameAndMakeDate(userName,
					makeDate);
			if (rCursor != null && rCursor.getCount() > 0) {
				dbUtil.updateResult(userName, makeDate,
						String.valueOf(resultType), result.toString());
			} else {
				dbUtil.createResult(userName, makeDate,
						String.valueOf(resultType), result.toString());
			}
			rCursor.close();
			dbUtil.close();
		} else {
			// An unknown name shows a message and reopens the selection dialog.
			uCursor.close();
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.msg_userIsNotExist),
					Toast.LENGTH_SHORT).show();
			showSelectUser();
		}
	}

	/**
	 * Shows a single-choice list of all user names with the first preselected; tapping a name
	 * saves at once and closes the dialog. With no users only a message is shown.
	 */
	private void showSelectUser() {
		List<String> usersNameLst = getUsersName();
		if (usersNameLst.size() == 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.msg_usersIsNull),
					Toast.LENGTH_SHORT).show();
		} else {
			final String[] usersName = usersNameLst.toArray(new String[0]);
			new AlertDialog.Builder(CheckActivity.this)
					.setTitle(
							getResources()
									.getString(R.string.title_selectUser))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setSingleChoiceItems(usersName, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									saveResult(usersName[which]);
									dialog.dismiss();
								}
							}).show();
		}
	}

	/**
	 * Takes column 1 of every row from fetchAllUsers as the user name.
	 */
	private List<String> getUsersName() {
		List<String> usersName = new ArrayList<String>();

		DatabaseUtil dbUtil = new DatabaseUtil(getApplicationContext());
		dbUtil.open();
		Cursor cursor = dbUtil.fetchAllUsers();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				usersName.add(cursor.getString(1));
			}
			cursor.close();

		}
		dbUtil.close();

		return usersName;
	}

	/**
	 * Scores the answers per element. mChecked holds 0 for unanswered, 1 for yes, 2 for no and 3
	 * for any other choice; the first unanswered question stops the check, shows its number and
	 * scrolls to it.
	 */
	private void startCheck() {
		int[] nums = new int[5];
		int[] rsts = new int[5];

		for (int i = 0; i < adapter.mChecked.size(); i++) {
			if (adapter.mChecked.get(i) == 0) {
				Toast.makeText(
						getApplicationContext(),
						"Q" + String.valueOf(i + 1)
								+ getResources().getString(
										R.string.msg_answerIsNull),
						Toast.LENGTH_SHORT).show();
				lvQuestions.setSelection(i);
				return;
			}

			// Answer 3 is left out of both the count and the sum.
			if (adapter.mChecked.get(i) == 3) {
				continue;
			}

			// Yes adds 0 and no adds 1, so each score is the share of no answers. Example: four
			// wood questions answered yes, no, no, no give 3/4, appended as 75.0.
			nums[questions.get(i).getType() - 1]++;
			rsts[questions.get(i).getType() - 1] += adapter.mChecked.get(i) - 1;
		}

		result.delete(0, result.length());
		for (int i = 0; i < nums.length; i++) {
			// An element with no counted answers scores 100.
			if (nums[i] == 0) {
				result.append("100,");
			} else {
				double rst = (double) rsts[i] / nums[i];
				result.append(rst * 100);
				result.append(",");
			}
		}
		// Drops the trailing comma so the split yields exactly five parts.
		result.deleteCharAt(result.length() - 1);

		drawResult();

		mFlipper.showNext();
	}

	/**
	 * Draws the scores as a half-transparent blue pentagon over the chart image, on a bitmap 5
	 * pixels larger each way with the image offset by 5. Each vertex moves along its own direction
	 * by its score; for example, wood 100 puts the top vertex at y 276-138=138 before scaling.
	 */
	private void drawResult() {
		Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.resault);
		int width = bmp.getWidth(), height = bmp.getHeight();
		Bitmap newb = Bitmap.createBitmap(width + 5, height + 5,
				Bitmap.Config.ARGB_4444);

		Canvas canvasTemp = new Canvas(newb);
		canvasTemp.drawColor(Color.TRANSPARENT);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int displayWidth = dm.widthPixels;

		// Coordinates are laid out for a 480-pixel-wide display and scaled by the actual width;
		// using the same factor on both axes keeps the shape.
		double xRate = displayWidth / 480.0, yRate = xRate;

		Paint p = new Paint();
		canvasTemp.drawBitmap(bmp, 5, 5, p);

		Paint mPaint = new Paint();
		Path path = new Path();

		String[] str = result.toString().split(",");
		int wood, fire, earth, golden, water;
		wood = ParseUtil.doubleStrToInt(str[0]);
		fire = ParseUtil.doubleStrToInt(str[1]);
		earth = ParseUtil.doubleStrToInt(str[2]);
		golden = ParseUtil.doubleStrToInt(str[3]);
		water = ParseUtil.doubleStrToInt(str[4]);

		path.moveTo((float) (278 * xRate), (float) ((276 - wood * 1.38) * yRate));
		path.lineTo((float) ((332 + fire * 1.33) * xRate),
				(float) ((315 - fire * 0.41) * yRate));
		path.lineTo((float) ((310 + earth * 0.85) * xRate),
				(float) ((378 + earth * 1.12) * yRate));
		path.lineTo((float) ((245 - golden * 0.80) * xRate),
				(float) ((378 + golden * 1.12) * yRate));
		path.lineTo((float) ((226 - water * 1.31) * xRate),
				(float) ((315 - water * 0.41) * yRate));
		path.close();

		mPaint.setColor(Color.BLUE);
		mPaint.setAntiAlias(true);
		// Alpha 127 of 255 lets the chart image show through the fill.
		mPaint.setAlpha(127);
		mPaint.setStyle(Paint.Style.FILL);
		canvasTemp.drawPath(path, mPaint);

		ivResult.setImageBitmap(newb);
	}

	/**
	 * Row views stored as the row's tag so a cached row can be refilled without new lookups.
	 */
	static class ViewHolder {
		TextView tvQuestion;
		RadioGroup rgrpAnswer;
	}

	/**
	 * Adapter for the question list that also records each question's answer in mChecked, one
	 * entry per question, starting at 0.
	 */
	class MyListAdapter extends BaseAdapter {
		/**
		 * Caches one row view per position and ignores convertView, so each row keeps its own
		 * RadioGroup and its selection when scrolled out and back.
		 */
		private HashMap<Integer, View> map = new HashMap<Integer, View>();
		private List<String> listQuestion = new ArrayList<String>();
		public List<Integer> mChecked;

		public MyListAdapter(List<String> list) {
			listQuestion = list;
			mChecked = new ArrayList<Integer>();

			for (int i = 0; i < list.size(); i++) {
				mChecked.add(0);
			}
		}

		public int getCount() {
			return listQuestion.size();
		}

		public Object getItem(int position) {
			return listQuestion.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			View v = null;

			if (map.get(position) == null) {
				LayoutInflater factory = LayoutInflater.from(mContext);
				v = factory.inflate(R.layout.questionitems, null);

				holder = new ViewHolder();
				holder.tvQuestion = (TextView) v.findViewById(R.id.tvQuestion);
				holder.rgrpAnswer = (RadioGroup) v
						.findViewById(R.id.rgrpAnswer);
				final int p = position;
				map.put(position, v);

				holder.rgrpAnswer
						.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group,
									int checkedId) {
								RadioButton rb = (RadioButton) group
										.findViewById(checkedId);

								// Yes stores 1 and no stores 2; any other checked button in the
								// group stores 3.
								if (checkedId == R.id.rbtnYes
										&& rb.isChecked()) {
									mChecked.set(p, 1);
								} else if (checkedId == R.id.rbtnNo
										&& rb.isChecked()) {
									mChecked.set(p, 2);
								} else {
									mChecked.set(p, 3);
								}
							}
						});

				v.setTag(holder);
			} else {
				v = map.get(position);
				holder = (ViewHolder) v.getTag();
			}

			// The text is set on every call, for cached and newly inflated rows alike.
			holder.tvQuestion.setText(listQuestion.get(position).toString());

			return v;
		}
	}
}

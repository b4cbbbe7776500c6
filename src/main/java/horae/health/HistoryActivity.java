/*
 * Lets a user review stored check histories. onResume lists in a spinner each user for whom the
 * database reports history, and picking a user loads that user's records into a checkbox list.
 * Confirm draws up to three checked records as translucent pentagons with a dated legend over a
 * background image. Next then shows text results from a raw XML resource that match the first
 * checked record's type. A ViewFlipper switches between these pages, and the fields
 * mCompareResultLst, mSelectedResultLst, canvasTemp and newb carry state between the handlers, so
 * a spinner selection must load records before Confirm, and Confirm must select some before Next.
 */
package horae.health;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import horae.health.util.DatabaseUtil;
import horae.health.util.ParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** user history check class */
public class HistoryActivity extends Activity {
	
	private ViewFlipper mFlipper;
	private TextView tvUserHistory;
	private Spinner spUserName;
	private ListView lvHistory;
	private ImageButton ibtnConfirm;
	private ImageButton ibtnPre;
	private ImageButton ibtnNext;
	private ImageView ivResult;
	private TextView tvUserNewHistory;
	private ImageButton ibtnPre1;
	private ListView lvResult;
	private ImageButton ibtnSave;
	private ImageButton ibtnRecipes;
	private TextView tvUserResult;
	
	private Resources r;
	// histories by inputting user name.
	private List<CheckResult> mCompareResultLst = null;
	// when comparing results, user select for comparing
	private List<CheckResult> mSelectedResultLst = null;
	private Canvas canvasTemp;
    private Bitmap newb;
	
	/**
	 * One fill colour per selected record, chosen by selection order; its three entries match the
	 * three-box cap enforced in HisListAdapter.
	 */
	private int[] colors = new int[] {Color.RED, Color.BLUE, Color.GREEN};   

	private Context mContext;
	
	/** called when user open the HistoryActivity */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        mContext = getApplicationContext();
        r = getResources();
        
        initWidget();
    }
	
	/** called when app resume from pause state */
	@Override
	public void onResume() {
		super.onResume();
		
		// Stays hidden until a spinner selection finds at least one record for the chosen user.
		tvUserNewHistory.setVisibility(View.GONE);
		
		initData();
	}
	
	/**
	 * Rebuilds newb on each call so polygons from an earlier Confirm do not remain; it must run
	 * before drawResult, which draws on canvasTemp.
	 */
	private void initCanvas() {
		Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.resault);

        int width = bmp.getWidth();

        int height = bmp.getHeight();

        // The bitmap is 5 px larger in each dimension than the background image, because the
        // background is drawn at offset 5,5.
        newb = Bitmap.createBitmap( width+5, height+5, Config.ARGB_4444 );

        canvasTemp = new Canvas(newb);

        canvasTemp.drawColor(Color.TRANSPARENT);

        Paint p = new Paint();

        canvasTemp.drawBitmap(bmp, 5, 5, p);
	}

	private List<String> getUsers() {
		List<String> list = new ArrayList<String>();
		
		DatabaseUtil dbUtil = new DatabaseUtil(mContext);
		dbUtil.open();

		Cursor cursor = dbUtil.fetchAllUsers();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 1 of the user cursor holds the name, and only names for which hasHistory
				// returns true reach the spinner.
				if (hasHistory(cursor.getString(1)))
					list.add(cursor.getString(1));
			}
			cursor.close();
		}
		dbUtil.close();
		
		return list;
	}
	
	/**
	 * Returns true only when the name's history cursor has a first row and that row's column 0
	 * holds a positive integer; an empty cursor yields false. Both the cursor and the database
	 * handle are closed on each return path.
	 */
	private boolean hasHistory(String name) {
		
		DatabaseUtil dbUtil = new DatabaseUtil(getApplicationContext());
		dbUtil.open();

		//Fetch the history records of the user.
		Cursor curUser = dbUtil.fetchHistoryByName(name);
		
		if (curUser.moveToNext()) {
			//get the histories' count by user name.
			int numHistories = curUser.getInt(0);
			
			if (numHistories > 0) {
				curUser.close();
				dbUtil.close();
				return true;
			}
		}
		curUser.close();
		
		dbUtil.close();
		
		return false;
	}
	
	/** 
	 * draw the result image by converting the result.
	 * 
	 * @param result result string.
	 * @param color image color.
	 * @param index index of the result.
	 * @param makeDate result make date.
	 */
	private void drawResult(String result, int color, int index, String makeDate) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
        int displayWidth = dm.widthPixels;
        
        // Coordinates below are laid out for a 480-pixel-wide screen and scaled by the real width;
        // a 720-pixel display gives xRate 1.5, and yRate reuses it so the shape keeps its
        // proportions.
        double xRate = displayWidth* 1.0 / 480;
        double yRate = xRate;
        
		Paint mPaint = new Paint();
	    Path path = new Path();
	    // The result string must hold at least five comma-separated numbers, one per pentagon
	    // vertex, each turned into an int by ParseUtil.doubleStrToInt.
	    String[] points = result.split(",");
	    
	    int point1 = ParseUtil.doubleStrToInt(points[0]);
	    int point2 = ParseUtil.doubleStrToInt(points[1]);
	    int point3 = ParseUtil.doubleStrToInt(points[2]);
	    int point4 = ParseUtil.doubleStrToInt(points[3]);
	    int point5 = ParseUtil.doubleStrToInt(points[4]);
	    
	    // Each value pushes its vertex outward from a fixed base point along its own direction; a
	    // zero puts vertex one at (278, 276) before scaling, while point1 = 100 lifts it to y =
	    // 276 - 138 = 138, which a 720-pixel screen scales to (417, 207).
	    path.moveTo((float) (278 * xRate), (float) ((276 - point1 * 1.38) * yRate));
	    path.lineTo((float) ((332 + point2 * 1.33) * xRate), (float) ((315 - point2 * 0.41) *yRate));
        path.lineTo((float) ((310 + point3 * 0.85) * xRate), (float) ((378 + point3 * 1.12) * yRate));
	    path.lineTo((float) ((245 - point4 * 0.8) * xRate), (float) ((378 + point4 * 1.12) * yRate));
	    path.lineTo((float) ((226 - point5 * 1.31) * xRate), (float) ((315 - point5 * 0.41) * yRate));
	    path.close(); // 使这些点构成封闭的多边形
	    mPaint.setColor(color);
	    mPaint.setAntiAlias(true);
	    // setAlpha must follow setColor, because setColor replaces the whole ARGB value including
	    // alpha; 127 lets overlapping polygons show through each other.
	    mPaint.setAlpha(127);
	    mPaint.setStyle(Style.FILL);
	    canvasTemp.drawPath(path, mPaint); // 绘制路径
	    
	    Paint mTxtPaint = new Paint();
	    mTxtPaint.setTextSize(20);
	    mTxtPaint.setColor(color);
	    
	    // The legend is not scaled, and each entry sits 30 pixels below the previous one: index 0
	    // draws a 20-pixel swatch from y 5 to 25 with its date baseline at 22, and index 1 draws
	    // from 35 to 55 with its baseline at 52. The swatch reuses mPaint, so it is half
	    // transparent like the polygon.
	    canvasTemp.drawRect(10, index * 30 + 5, 30, index * 30 + 25, mPaint);
	    
	    canvasTemp.drawText(makeDate, 35, index * 30 + 22, mTxtPaint);
        
        // Set again after each drawn record, so the view shows the bitmap with this layer
        // included.
        ivResult.setImageBitmap(newb); //显示新的图片
	}
	
	/** init components in this app */
	private void initWidget() {
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		tvUserNewHistory = (TextView) findViewById(R.id.tvUserNewHistory);
		ibtnConfirm = (ImageButton) findViewById(R.id.ibtnConfirm);
		ibtnConfirm.setOnClickListener(new ButtonListener());
		spUserName = (Spinner) findViewById(R.id.spUserName);
		lvHistory = (ListView) findViewById(R.id.lvHistory);
		tvUserHistory = (TextView) findViewById(R.id.tvUserHistory);
		tvUserHistory.setVisibility(View.INVISIBLE);
		
		ibtnPre = (ImageButton) findViewById(R.id.ibtnPre);
		ibtnPre.setOnClickListener(new ButtonListener());

		ibtnNext = (ImageButton) findViewById(R.id.ibtnNext);
		ibtnNext.setOnClickListener(new ButtonListener());
		
		ivResult = (ImageView) findViewById(R.id.ivResult);
		tvUserResult = (TextView) findViewById(R.id.tvUserResult);
		tvUserResult.setVisibility(View.VISIBLE);
		
		ibtnPre1 = (ImageButton) findViewById(R.id.ibtnPre1);
		ibtnPre1.setOnClickListener(new ButtonListener());
		
		ibtnSave = (ImageButton) findViewById(R.id.ibtnSave);
		// The Save and Recipes buttons stay hidden on this screen.
		ibtnSave.setVisibility(View.GONE);
		
		ibtnRecipes = (ImageButton) findViewById(R.id.ibtnRecipes);
		ibtnRecipes.setVisibility(View.GONE);
		
		lvResult = (ListView) findViewById(R.id.lvResult);
	}

	/** call func:getUsers for geting all the user name, 
	 * and then display in the front page of history checking class */
	private void initData() {
		
		List<String> userList = getUsers();
		
		// When no user has history, only a toast appears and the spinner keeps whatever adapter it
		// already had.
		if (userList.size() == 0) {
			Toast.makeText(mContext, getResources().getString(R.string.msg_historyIsNull), Toast.LENGTH_SHORT).show();
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, userList); 
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spUserName.setAdapter(adapter);
			spUserName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				// Each selection replaces mCompareResultLst with the chosen user's records; if
				// none come back, the list view keeps its previous adapter and the tip stays as it
				// was.
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					String curUserName = (String) arg0.getSelectedItem();
	
					getHistories(curUserName);
					
					//if there is no new data, do not show tips
					if (mCompareResultLst.size() != 0) {
						// The first record from the cursor supplies the date shown in the tip.
						String newHistory = String.format(getResources().getString(R.string.title_newcheck), curUserName, mCompareResultLst.get(0).getMAKEDATE());
						tvUserNewHistory.setText(newHistory);
						
						tvUserNewHistory.setVisibility(View.VISIBLE);
						
						// A new adapter starts with every checkbox cleared, since its mChecked
						// begins all false.
						HisListAdapter adapter = new HisListAdapter(mCompareResultLst);
						lvHistory.setAdapter(adapter);
					}
				}
	
				public void onNothingSelected(AdapterView<?> arg0) {
				}    
			});
		}
	}

	/** get user histories by user name
	 * 
	 * @param curUserName result maker name
	 */
	private void getHistories(String curUserName) {
		// A fresh list on each call, filled in cursor order from columns 1 to 4: user name, date,
		// result type and result string.
		mCompareResultLst = new ArrayList<CheckResult>();
		
		DatabaseUtil dbUtil = new DatabaseUtil(mContext);
		dbUtil.open();
		
		Cursor cursor = dbUtil.fetchHistoryByName(curUserName);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CheckResult chkRlt = new CheckResult();
				chkRlt.setUserName(cursor.getString(1));
				chkRlt.setMAKEDATE(cursor.getString(2));
				chkRlt.setResultType(cursor.getString(3));
				chkRlt.setResult(cursor.getString(4));
				
				mCompareResultLst.add(chkRlt);
			}
			cursor.close();
		}
		
		dbUtil.close();
	}
	
	/** get image result and draw on Canvas. */
	private void getImageResult() {
		// mSelectedResultLst is recreated even when no adapter exists, so Confirm then sees an
		// empty selection and shows the toast instead of flipping.
		HisListAdapter adapter = (HisListAdapter)lvHistory.getAdapter();
		mSelectedResultLst = new ArrayList<CheckResult>();
		 
		if (adapter != null) {
			//init Canvas
			initCanvas();

			int index = 0;
			// mChecked position i lines up with mCompareResultLst entry i because the adapter was
			// built from that list. index counts only checked entries, so checks at positions 1
			// and 4 draw them in red at legend row 0 and blue at row 1.
			for(int i = 0; i < adapter.mChecked.size(); i++ ) {
				if (adapter.mChecked.get(i) == true) {
					mSelectedResultLst.add(mCompareResultLst.get(i));
					
					drawResult(mCompareResultLst.get(i).getResult(), colors[index], index, mCompareResultLst.get(i).getMAKEDATE());
					index++;
				}
			}
		}
	}

	/** get user result by result type.
	 * 
	 * @param type
	 */
	private void getResult(int type) {
		// Parses R.raw.results with SAX, letting ResultHandler fill listResult. It keeps the
		// entries whose getType equals type and binds their title, subTitle and content to the
		// three TextViews of each resultitems row. Exceptions are swallowed, so the list shows
		// whatever the handler had collected.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		Result result = null;
		List<Result> listResult = new ArrayList<Result>();		
		try {
			// create a XMLReader from SAXParser
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			// create a SaxResultHandler
			ResultHandler saxResultHandler = new ResultHandler(listResult); 
			// store handler to XMLReader
			xmlReader.setContentHandler(saxResultHandler); 
			// read xml
			xmlReader.parse(new InputSource(getResources().openRawResource(R.raw.results)));
			 
			for(Iterator<Result> iterator = listResult.iterator(); iterator.hasNext(); ) {
				 result = (Result) listResult.iterator();
			}
			listResult.add(result);
		}
		catch(Exception e) {
		}
		
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> map;
		
		for (int i = 0; i < listResult.size(); i++) {
			if (listResult.get(i).getType() == type) {
				map = new HashMap<String, Object>();
				
				map.put("title", listResult.get(i).getTitle());
				map.put("subTitle", listResult.get(i).getSubTitle());
				map.put("content", listResult.get(i).getContent());
				
				results.add(map);
			}
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this,
												results,
												R.layout.resultitems,
												new String[] { "title", "subTitle", "content" },
												new int[] { R.id.tvTitle, R.id.tvSubTitle, R.id.tvContent });

		lvResult.setAdapter(adapter);
	}
	
	private class ButtonListener implements OnClickListener
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.ibtnPre: // return to last UI
				mFlipper.showPrevious();
				// Re-reads the users and resets the spinner's adapter on the way back.
				initData();
				break;
			case R.id.ibtnNext: // go to next UI
				// Uses the first selected record only: its result type, which must parse as a
				// decimal integer, picks the text entries, and its name and date fill the title.
				getResult(Integer.valueOf(mSelectedResultLst.get(0).getResultType()));
				
				String newHistory = String.format(getResources().getString(R.string.title_check), mSelectedResultLst.get(0).getUserName(), mSelectedResultLst.get(0).getMAKEDATE());
				tvUserResult.setText(newHistory);
				
				mFlipper.showNext();
				break;
			case R.id.ibtnPre1: // return to last UI
				mFlipper.showPrevious();
				break;
			case R.id.ibtnConfirm: // show the selected results
				getImageResult();
				
				// Flips forward only when at least one record was checked and drawn.
				if (mSelectedResultLst.size() > 0)
				{
					mFlipper.showNext();
				} else {
					Toast.makeText(mContext, getResources().getString(R.string.title_selectCheck), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	}

	/** This class stands for result adapter */
	class HisListAdapter extends BaseAdapter {

		/**
		 * map caches one inflated row per position, so convertView is never reused and each row
		 * keeps its own checkbox listener and state.
		 */
		private List<CheckResult> listHistory = new ArrayList<CheckResult>();
		private HashMap<Integer,View> map = new HashMap<Integer,View>();
		/**
		 * One flag per record, all false at construction and written only by the checkbox
		 * listener.
		 */
		public List<Boolean> mChecked;
		
		public HisListAdapter(List<CheckResult> list) {
			listHistory = list;

			//init the checked history
			mChecked = new ArrayList<Boolean>();
			for (int i = 0; i < list.size(); i++)
				mChecked.add(false);
		}

		public int getCount() {
			return listHistory.size();
		}

		public Object getItem(int position) {
			return listHistory.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final View view;
			ViewHolder holder;
			
			final int p = position;
			if (map.get(position) == null)
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				//historyitems.xml is the listitem's layout
				view = inflater.inflate(R.layout.historyitems, null);
				holder = new ViewHolder();

				//find the component in the layout file
				holder.tvUserHistory = (TextView) view.findViewById(R.id.tvUserHistory);
				holder.chkUserHistory = (CheckBox) view.findViewById(R.id.chkUserHistory);
				
				map.put(position, view);

				// set the checkbox click event
			    holder.chkUserHistory.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						// getCheckCount still excludes this box, because mChecked is updated only
						// in the else branch. With three already checked, a fourth click sees 3,
						// unchecks the box and shows a toast. Unchecking is always recorded.
						if(cb.isChecked() && getCheckCount() >= 3) {
							// The max count of checked boxes is 3.
							cb.setChecked(false);
							
							Toast.makeText(mContext, getResources().getString(R.string.msg_selectMaxCount), Toast.LENGTH_SHORT).show();
						} else {
							mChecked.set(p, cb.isChecked());
						}
						
					}
				});   
			    
				view.setTag(holder);
			}else{
				view = map.get(position);
				holder = (ViewHolder) view.getTag();
			}
			
			// set data in the listitem's components
			holder.tvUserHistory.setText ( listHistory.get(position).getMAKEDATE() );
			return view;
		}

		/**
		 * Counts the true flags; the checkbox listener compares this count against the cap of
		 * three.
		 */
		private int getCheckCount() {
			int checkedCount = 0;
			for (int i = 0; i < mChecked.size(); i++) {
				if (mChecked.get(i) == true)
					checkedCount++;
			}
			
		   return checkedCount;
		}
		
	}

	/** This class for storing components in the listitem */
	static class ViewHolder {
		TextView tvUserHistory;
		CheckBox chkUserHistory;
	}
	
}

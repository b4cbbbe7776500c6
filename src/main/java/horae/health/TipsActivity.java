/*
 * Shows a list of health tips and, on a second ViewFlipper page, the details of one tip, loading
 * the list from a cached Tips.json file or from a web service that is queried page by page. All
 * loaders share two structures: the list aTips and the map tipsDetailMap. The map is keyed by tip
 * number with null values and serves as a set, so a tip already loaded is never added twice.
 * Refresh puts the newest tips at the top of the list and load-more adds tips at the bottom. Only
 * the refresh reply is written back to the cache file. The network calls are asynchronous, and
 * each callback parses a JSON array, re-binds the list and hides whichever progress bar the
 * loading field currently points at.
 */
package horae.health;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import horae.health.util.HttpConnectionUtil;
import horae.health.util.ImageLoaderUtil;
import horae.health.util.StorageFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsActivity extends Activity {
	// get from internet
	private static String getTipsUrl = "http://api.example//getTips.php";	
	private static String getTipsDetailUrl = "http://api.example//getTipsDetail.php";	
	private static String getImgUrl = "http://api.example//image/";
	private static int listNum = 15;	// number of tips per request
	// widget
	private ViewFlipper mFlipper;
	private ListView lvTips;
	private ImageButton btnRefresh;
	private ImageButton btnReturn;
	private ImageView ivDetailIcon;
	private TextView tvDetailType;
	private TextView tvDetailDateTime;
	private TextView tvDetailTitle;
	private TextView tvMemo;
	private ImageView ivPic;
	private TextView tvDetailKey;
	// list
	private List<Tips> aTips = new ArrayList<Tips>();
	// layout
	private LinearLayout loading;
	/**
	 * Set once in onCreate. The network callbacks build new local adapters over the same aTips
	 * list instead of reusing this one, so after the first reply this field no longer matches the
	 * adapter on screen.
	 */
	private MyListAdapter adapter;
	/**
	 * The application context, which the adapter uses only to get a layout inflater.
	 */
	private Context mContext;
	private Button loadMoreButton;
	/**
	 * Inflated once and reused as the list footer. Callers remove it before adding it again so the
	 * list never holds two copies.
	 */
	private View loadMoreView;
	// map
	private Map<String, String> tipsDetailMap = new HashMap<String, String>();
	// config
	private int[] iconTypes = {R.drawable.type1,R.drawable.type2,R.drawable.type3, R.drawable.type4,R.drawable.type5,R.drawable.type6,R.drawable.tipsicon};
	/**
	 * Indexed directly by the tip type, so the type must lie in 0 to 6, as in the adapter's copies.
	 */
	private int[] types = {R.string.type0,R.string.type1,R.string.type2,R.string.type3,R.string.type4,R.string.type5,R.string.title_noData};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tipsviewflipper);
		mContext = this.getApplicationContext();
		// initWidget must come first because initData uses lvTips, mFlipper and loadMoreView, and
		// it may start a fetch whose callback uses them too.
		initWidget();
		initData();
		// The adapter keeps a reference to aTips itself, not a copy, so tips that initData added
		// are shown.
		adapter = new MyListAdapter(aTips);
		lvTips.setAdapter(adapter);
	}
	
	/**
	 * Adds nothing beyond the framework's own handling.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	private void initWidget() {
		// flipper
		mFlipper = (ViewFlipper) findViewById(R.id.vfTips);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new ButtonListener());
		
		lvTips = (ListView)findViewById(R.id.lvTips);
		lvTips.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				showDetail(position);
			}
		});
		btnReturn = (ImageButton) findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(new ButtonListener());
		
		ivDetailIcon = (ImageView) findViewById(R.id.ivDetailIcon);
		tvDetailType = (TextView) findViewById(R.id.tvDetailType);
		tvDetailDateTime = (TextView) findViewById(R.id.tvDetailDateTime);
		tvDetailTitle = (TextView) findViewById(R.id.tvDetailTitle);
		tvMemo = (TextView) findViewById(R.id.tvMemo);
		ivPic = (ImageView) findViewById(R.id.ivPic);
		tvDetailKey = (TextView) findViewById(R.id.tvDetailKey);
		
		// load progress bar
		loading = (LinearLayout) findViewById(R.id.llloading);	
		// Starts hidden. Later the field is reassigned to the llloading inside whichever flipper
		// child is showing, so one field controls the progress bar of each page in turn.
		loading.setVisibility(View.GONE);
		// add foot for load more button.
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.btnLoadMore);
		loadMoreButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// This label stays until the finally block of the fetch callback restores the
				// "more" text.
				loadMoreButton.setText(getResources().getText(R.string.title_loadingData));
				// Verify network is available
				if (checkNetwork()) {
					// With 15 tips loaded, the offset sent is 14. Any tip in the reply whose
					// number is already in tipsDetailMap is skipped by the callback, so an overlap
					// adds no duplicates.
					refreshDataForInternet(aTips.size() - 1);
				}
				else {
					loadMoreButton.setText(getResources().getText(R.string.title_moreData));
					showMessage(R.string.msg_loseNetwork);
				}
			}
		});
	}
	/**
	 * initial data to set array of aTips
	 */
	private void initData(){

		StorageFileUtil sdUtil = new StorageFileUtil();
		try {
			// Both structures are cleared together so the set of known numbers always matches the
			// list.
			aTips.clear();
			tipsDetailMap.clear();
			// verify the file is existing in SD.
			String result = sdUtil.getTipsFile("Tips.json");
			// A null result means there is no cached file, so the tips are fetched instead. In
			// that case the footer is added later by the fetch callback, not here.
			if (result == null) {
				// Verify network is available
				if (checkNetwork()) {
					// At startup the list page is the current flipper child, so this shows the
					// list page's progress bar.
					loading = (LinearLayout) mFlipper.getCurrentView().findViewById(R.id.llloading);
					loading.setVisibility(View.VISIBLE);
					getNewDataForInternet();	// get data from internet
				}
				else {
					showMessage(R.string.msg_loseNetwork);
				}
			}
			else {
				lvTips.addFooterView(loadMoreView);
				// A malformed entry or a missing key throws a JSONException, which is caught
				// below. The tips parsed before that entry stay in the list.
				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
					Tips tips = new Tips();  	// define class
					tips.setNo(jsonObject2.getString("no"));
					tips.setType(jsonObject2.getInt("type"));
					tips.setTitle(jsonObject2.getString("title"));
					tips.setComment(jsonObject2.getString("comment"));
					tips.setMakeDT(jsonObject2.getString("makedt"));
					tips.setKeyWords(jsonObject2.getString("keywords"));
					// has image
					tips.setHasImage(jsonObject2.getInt("hasiamge"));
					aTips.add(tips);
					// The null value is deliberate: only the presence of the key matters to both
					// network callbacks.
					tipsDetailMap.put(jsonObject2.getString("no"), null);	// remember loaded no
				}
			}	
		} catch (JSONException e) {
			// ignore
		}
	}
	/**
	 * get tips detail data from internet
	 */
	private void getTipsDetailFromInternet(String no) {
		// The reply is a JSON array. Each element overwrites the memo and the picture, so when
		// there are several elements the last one is what the user sees.
		HttpConnectionUtil conn = new HttpConnectionUtil();
		Map<String, String> params = new HashMap<String, String>();
		params.put("no", no);	// no
		// async connect with get method
		conn.asyncConnect(getTipsDetailUrl, params, HttpConnectionUtil.HttpMethod.GET, new HttpConnectionUtil.HttpConnectionCallback() {  
			@Override  
			public void execute(String response) {
				try {
			        // List data		        
		        	JSONArray jsonArray = new JSONArray(response);
		        	// loop to show data.
		        	for (int i = 0; i < jsonArray.length(); i++) {
		        		JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
			        	tvMemo.setText(jsonObject.getString("memo"));
			        	tvMemo.setVisibility(View.VISIBLE);
			        	
						// get image from file
						String imgName = jsonObject.getString("pic");
		        		// If loadDrawable gives no bitmap right away, the default image is shown
		        		// until the image callback, if it fires, sets the loaded picture.
		        		Bitmap cacheImage = ImageLoaderUtil.loadDrawable(getImgUrl + imgName, new ImageLoaderUtil.ImageCallback() {
		    				@Override
		    				public void imageLoaded(Bitmap imageDrawable) {
		    					ivPic.setImageBitmap(imageDrawable);
		    				}
		    			});
		    			if (cacheImage == null) {
		    				ivPic.setImageResource(R.drawable.default_img);
		    			}
		    			else {
		    				ivPic.setImageBitmap(cacheImage);
		    			}
		    			ivPic.setVisibility(View.VISIBLE);
		        	}
		        }
				catch (JSONException e) {
		        	e.printStackTrace();
		        }
				finally {
					// Runs even after a parse error, so the detail page's progress bar, which
					// showDetail made visible, is always hidden once a reply arrives.
					loading.setVisibility(View.GONE);
				}				
			}  
		}); 
	}
	/**
	 * location is the list position of the tapped row. A tip without a number is ignored and the
	 * page does not flip.
	 */
	private void showDetail(int location) {
		Tips tips = aTips.get(location);
		if (tips.getNo() != null) {
			// type
			int type = tips.getType();
			// The same type value indexes both icon and label arrays, so one out-of-range type
			// fails both.
			ivDetailIcon.setImageResource(iconTypes[type]);
			tvDetailType.setText(getResources().getString(types[type]));
			// datetime
			String makeDt = tips.getMakeDT();
			tvDetailDateTime.setText(makeDt);
			// title
			String title = tips.getTitle();
			tvDetailTitle.setText(title);
			// keyword
			String keyWord = tips.getKeyWords();
			tvDetailKey.setText(keyWord);
			// memo
			tvMemo.setVisibility(View.GONE);
			ivPic.setVisibility(View.GONE);
			// The flip must happen before the lookup below, so that getCurrentView returns the
			// detail page and its own progress bar.
			mFlipper.showNext();
			// load progress bar
			loading = (LinearLayout) mFlipper.getCurrentView().findViewById(R.id.llloading);
			loading.setVisibility(View.VISIBLE);
			
			// Verify network is available
			if (checkNetwork()) {
				getTipsDetailFromInternet(tips.getNo());
			}
			else {
				// Without a network the progress bar stays visible until the Return button hides
				// it.
				showMessage(R.string.msg_loseNetwork);
			}
		}

	}
	/**
	 * get the newest data from internet
	 */
	private void getNewDataForInternet() {
		HttpConnectionUtil conn = new HttpConnectionUtil();
		Map<String, String> params = new HashMap<String, String>();
		// Offset 0 asks for the first page of results.
		params.put("offset", String.valueOf(0));	// offset
		params.put("listnum", String.valueOf(listNum));	// listnum
		// async connect with get method
		conn.asyncConnect(getTipsUrl, params, HttpConnectionUtil.HttpMethod.GET, new HttpConnectionUtil.HttpConnectionCallback() {  
			@Override  
			public void execute(String response) {
				try {
					JSONArray jsonArray = new JSONArray(response);
		        	// loop to show data.
		        	for (int i = jsonArray.length() - 1; i >= 0; i--) {
						JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
						Tips tips = new Tips();  	// define class
						String no = jsonObject2.getString("no");
						tips.setNo(no);
						tips.setType(jsonObject2.getInt("type"));
						tips.setTitle(jsonObject2.getString("title"));
						tips.setComment(jsonObject2.getString("comment"));
						tips.setMakeDT(jsonObject2.getString("makedt"));
						tips.setKeyWords(jsonObject2.getString("keywords"));
						// has image
						tips.setHasImage(jsonObject2.getInt("hasiamge"));
						// fetch new data by Tips.no
						if (!tipsDetailMap.containsKey(no)) {
							tipsDetailMap.put(no, null);	// add new no into hashMap
							aTips.add(0, tips);	// add first
						}
		        	}
		        	// refresh list
		        	lvTips.removeFooterView(loadMoreView);	// remove more button first		        	
		        	lvTips.addFooterView(loadMoreView);		// add more button again for list
		            // A fresh adapter is needed because MyListAdapter caches row views by
		            // position. After inserting at the top, the old cache would show stale rows.
		            MyListAdapter adapter = new MyListAdapter(aTips);
		        	lvTips.setAdapter(adapter);
					// save in SD card
					new StorageFileUtil().saveTipsFile("Tips.json", response);
		        }
				catch (Exception e) {
					Log.e("execute",e.getMessage(),e);
		        }
				finally {
					loading.setVisibility(View.GONE);
					// Restores the label that the load-more click replaced.
					loadMoreButton.setText(getResources().getText(R.string.title_moreData));
				}
			}
		});
	}
	/**
	 * refresh data from internet
	 */
	private void refreshDataForInternet(int offset) {
		HttpConnectionUtil conn = new HttpConnectionUtil();
		Map<String, String> params = new HashMap<String, String>();
		params.put("offset", String.valueOf(offset));	// offset
		params.put("listnum", String.valueOf(listNum));	// listnum
		// async connect with get method
		conn.asyncConnect(getTipsUrl, params, HttpConnectionUtil.HttpMethod.GET, new HttpConnectionUtil.HttpConnectionCallback() {  
			@Override  
			public void execute(String response) {
				try {
					JSONArray jsonArray = new JSONArray(response);
		        	// loop to show data.
					 for (int i = 0; i < jsonArray.length(); i++) { 
						JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
						Tips tips = new Tips();  	// define class
						String no = jsonObject2.getString("no");
						tips.setNo(no);
						tips.setType(jsonObject2.getInt("type"));
						tips.setTitle(jsonObject2.getString("title"));
						tips.setComment(jsonObject2.getString("comment"));
						tips.setMakeDT(jsonObject2.getString("makedt"));
						tips.setKeyWords(jsonObject2.getString("keywords"));
						// has image
						tips.setHasImage(jsonObject2.getInt("hasiamge"));
						// fetch new data by Tips.no
						if (!tipsDetailMap.containsKey(no)) {
							tipsDetailMap.put(no, null);	// add new no into hashMap
							aTips.add(tips);	// add next
						}
		        	}
		            // Re-binding discards the old adapter's per-position row cache so that the
		            // appended rows are built.
		            MyListAdapter adapter = new MyListAdapter(aTips);
		        	lvTips.setAdapter(adapter);
		        }
				catch (Exception e) {
					Log.e("execute",e.getMessage(),e);
		        }
				finally {
					loading.setVisibility(View.GONE);
					loadMoreButton.setText(getResources().getText(R.string.title_moreData));
				}
			}  
		});
	}
	/**
	 * Show message to screen
	 * @param messageId - context resources id
	 */
	private void showMessage(int messageId) {
		Toast.makeText(getApplicationContext(), getResources().getString(messageId), Toast.LENGTH_SHORT).show();
	}
	/**
	 * to check network is available
	 * @return true / false
	 */
	private boolean checkNetwork() {
		boolean result = false;
		ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo net = conn.getActiveNetworkInfo();
		if (net != null && net.isConnected()) {
			result = true;
		}
		return result;
	}

	/**
	 * One instance per button. The two buttons are told apart by view id.
	 */
	class ButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnRefresh:
				// Verify network is available
				if (checkNetwork()) {
					// Refresh is reachable from the list page, so this selects that page's
					// progress bar.
					loading = (LinearLayout) mFlipper.getCurrentView().findViewById(R.id.llloading);
					loading.setVisibility(View.VISIBLE);
					getNewDataForInternet();
					// refresh list
		        	lvTips.removeFooterView(loadMoreView);	// remove more button first		        	
		        	lvTips.addFooterView(loadMoreView);		// add more button again for list
				}
				else {
					showMessage(R.string.msg_loseNetwork);
				}
				break;
			case R.id.btnReturn:
				// Hides the detail page's bar before flipping back, since it stays visible while a
				// detail request is pending or after a no-network toast.
				loading.setVisibility(View.GONE);
				mFlipper.showPrevious();
				break;				
			}
		}
	}

	/**
	 * Keeps one inflated row per position for as long as the adapter lives and never uses
	 * convertView. When positions shift, the adapter must therefore be replaced, as the fetch
	 * callbacks do.
	 */
	class MyListAdapter extends BaseAdapter {
		/**
		 * Same contents as the activity's arrays, so list rows and the detail page map a type to
		 * the same icon and label.
		 */
		private int[] iconTypes = {R.drawable.type1,R.drawable.type2,R.drawable.type3, R.drawable.type4,R.drawable.type5,R.drawable.type6,R.drawable.tipsicon};
		private int[] types = {R.string.type0,R.string.type1,R.string.type2,R.string.type3,R.string.type4,R.string.type5,R.string.title_noData};
		/**
		 * Maps a list position to the row view built for it.
		 */
		private HashMap<Integer, View> map = new HashMap<Integer, View>();
		private List<Tips> tipsList = new ArrayList<Tips>();

		public MyListAdapter(List<Tips> list) {
			this.tipsList = list;
		}
		
		@Override
		public int getCount() {
			return tipsList.size();
		}

		@Override
		public Object getItem(int position) {
			return tipsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = null;
			// The first request for a position inflates and caches its row. Later requests reuse
			// that row and only refresh its data.
			if (map.get(position) == null) {
				LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = mInflater.inflate(R.layout.tipsitems, null);
				holder = initViewHolder(view);
				map.put(position, view);
				view.setTag(holder);
			} else {
				view = map.get(position);
				holder = (ViewHolder) view.getTag();
			}
			// Data is applied on every call, including for cached rows.
			setViewHolderData(holder, position);
			return view;
		}

		private ViewHolder initViewHolder(View view) {
			ViewHolder holder = new ViewHolder();
			holder.ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
			holder.tvType = (TextView) view.findViewById(R.id.tvType);
			holder.tvDateTime = (TextView) view.findViewById(R.id.tvDateTime);
			holder.ivhasImg = (ImageView) view.findViewById(R.id.ivhasImg);
			holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			holder.tvComment = (TextView) view.findViewById(R.id.tvComment);
			holder.tvLabel = (TextView) view.findViewById(R.id.tvLabel);
			holder.ivKey = (ImageView) view.findViewById(R.id.ivKey);
			return holder;
		}

		private void setViewHolderData(ViewHolder holder, int position) {
			// has image?
			if (tipsList.get(position).getHasImage() == 0) {
				holder.ivhasImg.setVisibility(View.INVISIBLE);
			}
			// type
			int type = tipsList.get(position).getType();
			holder.ivIcon.setImageResource(iconTypes[type]);
			holder.tvType.setText(getResources().getString(types[type]));
			// datetime
			String makeDt = tipsList.get(position).getMakeDT();
			if (makeDt == null) {
				holder.tvDateTime.setVisibility(View.GONE);
			}
			else {
				holder.tvDateTime.setText(makeDt);
			}
			// title
			String title = tipsList.get(position).getTitle();
			if (title == null) {
				holder.tvTitle.setVisibility(View.GONE);
			}
			else {
				holder.tvTitle.setText(title);
			}
			// comment
			String comment = tipsList.get(position).getComment();
			if (comment == null) {
				holder.tvComment.setVisibility(View.GONE);
			}
			else {
				holder.tvComment.setText(comment);
			}
			// keyword
			String keyWord = tipsList.get(position).getKeyWords();
			// A tip without keywords hides both the keyword text and its key icon.
			if (keyWord == null) {
				holder.tvLabel.setVisibility(View.GONE);
				holder.ivKey.setVisibility(View.GONE);
			}
			else {
				holder.tvLabel.setText(keyWord);
			}
		}
	}

	/**
	 * Holds a row's looked-up child views. It is stored as the row's tag so cached rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		ImageView ivIcon;
		ImageView ivKey;
		ImageView ivhasImg;
		TextView tvType;
		TextView tvDateTime;
		TextView tvTitle;
		TextView tvComment;
		TextView tvLabel;
	}
}

/*
 * Builds an introduction screen in code: a navigator bar with previous and next buttons sits above
 * a FlingGallery that fills the remaining height. The gallery's adapter holds ten labels but
 * renders each position as a GalleryViewItem. Even positions get a full-size image and odd ones an
 * inflated scrolling text page. Screen touches and both buttons are passed to the gallery.
 */
package horae.health;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

/** The app introduce activity */
public class IntroduceActivity extends Activity {
	
	/**
	 * Only the array's length matters: getView below ignores the labels, so the ten entries give
	 * ten pages.
	 */
	private final String[] mLabelArray = {"Image1", "View1", "Image2", "View2",	"Image3", "View3", "Image4", "View4", "Image5", "View5"};
	/**
	 * One image per even page, read at position/2, so five entries cover positions 0 to 8.
	 */
	private final int[] mImageArray = {R.drawable.main, R.drawable.introduct1, R.drawable.introduct2, 
			R.drawable.introduct3, R.drawable.introduct4};

	private FlingGallery mGallery;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch the activity receives goes to the gallery, and its return value reports
		// whether the event was consumed.
		return mGallery.onGalleryTouchEvent(event);
	}
	
	/** called when user open the IntroduceActivity */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(getApplicationContext());
		layout.setOrientation(LinearLayout.VERTICAL);
        
        //pre/next button
        LayoutInflater inflater = getLayoutInflater();
        
		View llNav = inflater.inflate(R.layout.navigator,(ViewGroup)findViewById(R.id.llNav));
		
		//pre button
		ImageButton imbtnPre = (ImageButton)llNav.findViewById(R.id.ibtn_pre);
		imbtnPre.setOnClickListener(new ButtonListener());
		
		//next button
		ImageButton imbtnNext = (ImageButton)llNav.findViewById(R.id.ibtn_next);
		imbtnNext.setOnClickListener(new ButtonListener());
		
        layout.addView(llNav, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        mGallery = new FlingGallery(this);
		mGallery.setPaddingWidth(5);
		// getView ignores convertView and builds a new page view on each call.
		mGallery.setAdapter(new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_list_item_1,mLabelArray){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return new GalleryViewItem(getApplicationContext(), position);							
			}
			
			
		});
        
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		layoutParams.setMargins(0, 0, 0, 0);
		// Weight 1 gives the gallery the height left over after the wrap-content navigator bar.
		layoutParams.weight=1;

		layout.addView(mGallery, layoutParams);				

		setContentView(layout);
    }
	
	private class GalleryViewItem extends TableLayout{
		private ImageView ivIntroduce;
		private ScrollView sl;
		
		public GalleryViewItem(Context context,int position) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			LayoutInflater inflater;
			// Even positions show an image over the shared background: position 0 shows main and
			// position 8 shows introduct4.
			if (position%2==0){
				ivIntroduce = new ImageView(context);
				ivIntroduce.setBackgroundResource(R.drawable.backgroud);
				ivIntroduce.setImageResource(mImageArray[position/2]);
				addView(ivIntroduce, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			}else{
				inflater = LayoutInflater.from(getApplicationContext());
				// Odd positions 1, 3, 5, 7 and 9 map to the introduct1 to introduct5 layouts; any
				// other odd position leaves the page empty.
				switch (position){
					case 1:
						sl=(ScrollView)inflater.inflate(R.layout.introduct1, null).findViewById(R.id.svIntroduct1);
						addView(sl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						break;
					case 3:
						sl=(ScrollView)inflater.inflate(R.layout.introduct2, null).findViewById(R.id.svIntroduct2);
						addView(sl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						break;
					case 5:
						sl=(ScrollView)inflater.inflate(R.layout.introduct3, null).findViewById(R.id.svIntroduct3);
						addView(sl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						break;
					case 7:
						sl=(ScrollView)inflater.inflate(R.layout.introduct4, null).findViewById(R.id.svIntroduct4);
						addView(sl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						break;
					case 9:
						sl=(ScrollView)inflater.inflate(R.layout.introduct5, null).findViewById(R.id.svIntroduct5);
						addView(sl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						break;
					default:
						break;
				}				
			}
			
		}
		
	}
	
	private class ButtonListener implements OnClickListener
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.ibtn_pre: // return to last page
				// Paging is left to the gallery's movePrevious and moveNext.
				mGallery.movePrevious();
				break;
			case R.id.ibtn_next: // go to the next page
				mGallery.moveNext();				
				break;			
			default:
				break;
			}
		}
	}
	
}

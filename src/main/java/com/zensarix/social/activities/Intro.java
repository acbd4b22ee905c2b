/*
 * Runs a three-page intro screen in which a ViewPager shows one image per page and the caption,
 * dot indicators and button are updated whenever a page is selected. The page-change listener sets
 * the shared flag mSignin, and the button's click handler reads it: on earlier pages a click moves
 * forward one page, and on the last page it opens MainActivity and closes this screen. Page swipes
 * are animated by DepthPageTransformer, and CustomPagerAdapter supplies the page views.
 */
package com.zensarix.social.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarix.social.R;
import com.zensarix.social.util.FontManager;

public class Intro extends Activity {
	
	ViewPager mPager;
	Button mNext;
	TextView mText;
	TextView mDots;
	/**
	 * Set true only while page index 2 is selected, by onPageSelected. The Next button reads it to
	 * choose between moving forward and opening MainActivity.
	 */
	boolean mSignin = false;
	/**
	 * One dot per page, with the array index matching the page position. The selected page's dot
	 * uses dot_grey and the others use dot_grey_small.
	 */
	ImageView[] mDotImages; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.newicon_256);
		setContentView(R.layout.intro);
		mText = (TextView) findViewById(R.id.intro_text);
		mText.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
		
		// The starting dots match what onPageSelected sets for position 0. The listener is
		// attached later in onCreate, so the first page's state has to be set directly here.
		mDotImages = new ImageView[3];
		mDotImages[0] = (ImageView) findViewById(R.id.intro_dot1);
		mDotImages[1] = (ImageView) findViewById(R.id.intro_dot2);
		mDotImages[2] = (ImageView) findViewById(R.id.intro_dot3);
		mDotImages[0].setImageResource(R.drawable.dot_grey);
		mDotImages[1].setImageResource(R.drawable.dot_grey_small);
		mDotImages[2].setImageResource(R.drawable.dot_grey_small);
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new CustomPagerAdapter(this));
		// Passing true makes the pager draw pages in reverse order, so the left page is drawn over
		// the right one. DepthPageTransformer depends on this because it keeps the right page in
		// place while shrinking it behind the incoming page.
		mPager.setPageTransformer(true, new DepthPageTransformer());

		mNext = (Button) findViewById(R.id.intro_next);
		mNext.setTypeface(FontManager.getInstance().getAvenirBlack());
		mNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mSignin is true only on the last page, so this branch runs only after the user
				// has reached page 2.
				if (mSignin) {
					Intent signin = new Intent(Intro.this, MainActivity.class);
					startActivity(signin);
					// Finishing removes the intro from the back stack, so pressing Back in
					// MainActivity does not return here.
					finish();
				} else {
					// The move is a smooth scroll. Landing on page 2 fires onPageSelected, which
					// sets mSignin so that the next click opens MainActivity.
					int position = mPager.getCurrentItem();
					if (position < 4) {
						mPager.setCurrentItem(position + 1, true);
					}
				}

			}

		});

		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// The button's label and mode depend only on whether the last page, index 2, is
				// selected.
				if (position == 2) {
					mNext.setText("Sign In");
					mSignin = true;
				} else {
					mNext.setText("Next");
					mSignin = false;
				}
				
				// Each position sets its own caption and marks its own dot as the large one;
				// positions other than 0 to 2 change neither.
				if (position == 0) {
					mText.setText("Create Secure Groups");
					mDotImages[0].setImageResource(R.drawable.dot_grey);
					mDotImages[1].setImageResource(R.drawable.dot_grey_small);
					mDotImages[2].setImageResource(R.drawable.dot_grey_small);
				} else if (position == 1) {
					mText.setText("Connect with Parents");
					mDotImages[0].setImageResource(R.drawable.dot_grey_small);
					mDotImages[1].setImageResource(R.drawable.dot_grey);
					mDotImages[2].setImageResource(R.drawable.dot_grey_small);
				} else if (position == 2) {
					mText.setText("Organise with Calendar");
					mDotImages[0].setImageResource(R.drawable.dot_grey_small);
					mDotImages[1].setImageResource(R.drawable.dot_grey_small);
					mDotImages[2].setImageResource(R.drawable.dot_grey);
				}

			}

		});

	}
	
	/**
	 * Supplies one page per entry in mResources. instantiateItem inflates pager_item, sets that
	 * page's image, adds the view to the container and returns the view itself as the page key.
	 * isViewFromObject and destroyItem cast that key to LinearLayout, so the root of pager_item
	 * must be a LinearLayout.
	 */
	class CustomPagerAdapter extends PagerAdapter {

	    Context mContext;
	    LayoutInflater mLayoutInflater;
	    
	    /**
	     * The array order sets the page order, and its length of 3 is the page count returned by
	     * getCount.
	     */
	    int[] mResources = { R.drawable.intro1, R.drawable.intro2, R.drawable.intro3 };
	    

	    public CustomPagerAdapter(Context context) {
	        mContext = context;
	        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public int getCount() {
	        return mResources.length;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // instantiateItem returns the page view as its key, so a reference comparison is
	        // enough to match a view to its key.
	        return view == ((LinearLayout) object);
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        // attachToRoot is false because the view is added to the container explicitly two
	        // lines below.
	        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
	        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
	        imageView.setImageResource(mResources[position]);
	        container.addView(itemView);
	        return itemView;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((LinearLayout) object);
	    }
	}

/**
 * Animates pages as they scroll. A page moving off to the left slides normally, while a page on
 * the right stays in place and fades and shrinks. Pages more than one width away are made fully
 * transparent.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
	    private static final float MIN_SCALE = 0.75f;

	    @Override
	    public void transformPage(View view, float position) {
	        // position is the page's offset from the centre in page widths: 0 is centred, -1 is
	        // one page to the left and 1 is one page to the right.
	        int pageWidth = view.getWidth();

	        if (position < -1) { // [-Infinity,-1)
	            // This page is way off-screen to the left.
	            view.setAlpha(0);

	        } else if (position <= 0) { // [-1,0]
	            // Use the default slide transition when moving to the left page
	            view.setAlpha(1);
	            // Translation and scale are reset because the same view may still carry values set
	            // in the (0,1] branch.
	            view.setTranslationX(0);
	            view.setScaleX(1);
	            view.setScaleY(1);

	        } else if (position <= 1) { // (0,1]
	            // Fade the page out.
	            view.setAlpha(1 - position);

	            // Counteract the default slide transition
	            view.setTranslationX(pageWidth * -position);

	            // Scale the page down (between MIN_SCALE and 1)
	            float scaleFactor = MIN_SCALE
	                    + (1 - MIN_SCALE) * (1 - Math.abs(position));
	            // At position 0.5, alpha is 0.5 and scaleFactor is 0.75 + 0.25 * 0.5 = 0.875.
	            // translationX is -0.5 * pageWidth, which cancels the pager's own half-page shift.
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);

	        } else { // (1,+Infinity]
	            // This page is way off-screen to the right.
	            view.setAlpha(0);
	        }
	    }
	}

}

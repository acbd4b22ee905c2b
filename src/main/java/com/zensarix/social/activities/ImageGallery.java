/*
 * Shows the images named in the "imagelist" extra as swipeable pages, tracks the page in view, and
 * offers menu actions to save the current image or all of them. Each save takes the file name from
 * the text after the last "/" and the download link from CooUtils.getImageLink. It then starts a
 * saveImage with those values.
 */
package com.zensarix.social.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zensarix.social.R;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.saveImage;

public class ImageGallery extends BaseActivity {
	Integer[] imageIDs = { R.drawable.intro1, R.drawable.intro2,
			R.drawable.intro3, R.drawable.introback, R.drawable.backrepeat };

	String[] mImages;

	/**
	 * Index of the page in view. The page listener updates it and Save Image reads it; it starts
	 * at the first page.
	 */
	int mSelected = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.imagegallery);
		setTitle("Coo Image Gallery");

		mImages = getIntent().getExtras().getStringArray("imagelist");

		ViewPager vp = (ViewPager) findViewById(R.id.gallery1);
		vp.setAdapter(new CustomPagerAdapter(this));

		vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mSelected = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	/**
	 * Provides one page per entry of mImages. Each page inflates imagegallery_item and loads its
	 * image into it.
	 */
	class CustomPagerAdapter extends PagerAdapter {

		Context mContext;
		LayoutInflater mLayoutInflater;

		public CustomPagerAdapter(Context context) {
			mContext = context;
			mLayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the inflated item views themselves, so an identity check is enough. The
			// cast expects the item layout's root to be a LinearLayout, as destroyItem does too.
			return view == ((LinearLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView = mLayoutInflater.inflate(R.layout.imagegallery_item,
					container, false);

			ImageView imageView = (ImageView) itemView
					.findViewById(R.id.imageView);
			// The view is added to the container before its image load starts, and the view itself
			// is returned as the page key.
			container.addView(itemView);
			CooUtils.showImageInView(mImages[position], imageView);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((LinearLayout) object);
		}
	}

	@Override
	public void newGCMreceived(String message) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.add("Save Image..");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		item = menu.add("Save All..");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are told apart by title, so these strings must match the ones added in
		// onCreateOptionsMenu.
		String action = (String) item.getTitle();
		if (action.equalsIgnoreCase("Save Image..")) {
			String name = mImages[mSelected];
			// When there is no "/", lastIndexOf gives -1 and the whole string becomes the name;
			// "a/b/pic.jpg" gives "pic.jpg".
			int index = name.lastIndexOf("/");
			String imagename = name.substring(index + 1);
			String imgurl = CooUtils.getImageLink(name);
			saveImage si = new saveImage(this, imgurl, imagename);
			si.start();
			Toast.makeText(this, "Saving to 'Coo' folder..", Toast.LENGTH_SHORT)
					.show();
		} else if (action.equalsIgnoreCase("Save All..")) {
			// urls and names are parallel arrays: index i of each belongs to mImages[i].
			int len = mImages.length;
			String[] urls = new String[len];
			String[] names = new String[len];

			for (int i = 0; i < len; i++) {
				String name = mImages[i];
				int index = name.lastIndexOf("/");
				String imagename = name.substring(index + 1);
				String imgurl = CooUtils.getImageLink(name);
				urls[i] = imgurl;
				names[i] = imagename;
			}

			saveImage si = new saveImage(this, urls, names);
			si.start();
			Toast.makeText(this, "Saving All Images to 'Coo' folder..",
					Toast.LENGTH_LONG).show();
			// The gallery closes right after starting the save of every image.
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

}

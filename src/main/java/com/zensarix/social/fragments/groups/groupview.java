/*
 * Builds one grid cell for a group: icon, bold name, unread count and, unless in choose-only mode,
 * a preview of the group's latest message with an activity line. Everything is read from the
 * database once, in the constructor, so a cell shows the state at the time it was made. Tapping
 * the preview opens the sponsor URL, the group's posts, or the latest message's post, using ids
 * saved into fields when the cell was built.
 */
package com.zensarix.social.fragments.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.message;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.FontManager;

public class groupview extends LinearLayout {

	group mGroup;
	TextView mGroupName;

	Activity mActivity;
	
	
	/**
	 * Ids from the latest message, copied here so the preview's click listener can use them after
	 * the constructor returns.
	 */
	int mLatestMessageUserID = 0;
	int mLatestGroupID = 0;
	int mLatestPostID = 0;
	int mLatestMessageID = 0;

	public groupview(Context context, group zGroup, boolean zChooseOnly, Activity zActivity) {
		super(context);

		mActivity = zActivity;
		
		LayoutInflater.from(context).inflate(R.layout.groupview, this);
		this.setFocusable(false);
		this.setSelected(false);

		mGroup = zGroup;

		ImageView iv = (ImageView) findViewById(R.id.groupview_image);
		CooUtils.showImageInView(mGroup.mIcon, iv);

		mGroupName = (TextView) findViewById(R.id.groupview_text);
		mGroupName.setTypeface(FontManager.getInstance().getAvenirMedium(),
				Typeface.BOLD);
		mGroupName.setText(mGroup.mName);

		// UNREAD COUNT
		TextView tvunread = (TextView) findViewById(R.id.groupview_unread);
		int unread = CooDatabase.getInstance()
				.getUnreadCountForGroup(mGroup.mGroupID);

		
		// The badge is hidden when there are no unread messages, so a zero count never shows.
		if (unread > 0) {
			tvunread.setText("" + unread);
		} else {
			tvunread.setVisibility(GONE);
		}

		// Active
		LinearLayout mess = (LinearLayout) findViewById(R.id.groupview_message);
		TextView status = (TextView) findViewById(R.id.groupview_status);
		status.setTypeface(FontManager.getInstance().getAvenirMedium());

		// Choose-only cells hide the preview, status and unread badge, leaving only the icon and
		// name.
		if (zChooseOnly) {

			mess.setVisibility(GONE);
			status.setVisibility(GONE);
			tvunread.setVisibility(GONE);

		} else {

			mess.setBackgroundResource(R.drawable.plainroundbordergrey);
			
			message latest = CooDatabase.getInstance().getLatestMessage(
					mGroup.mGroupID);

			if (latest != null) {
				
				mLatestMessageUserID = latest.mUserID;
				mLatestGroupID = latest.mGroupID;
				mLatestPostID = latest.mPostID;
			
				// -1 marks a message copied from a post: open the feed instead of the post
				if(latest.mCopiedFromPost){
					mLatestMessageID = -1;
				}else{
					mLatestMessageID = latest.mMessageID;
				}
				
				

				mess.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (mLatestGroupID == sponsorgroup.SPONSOR_GROUPID) {

							String url = CooApplication.getInstance()
									.getCurrentSponsor().mURL;
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(url));
							mActivity.startActivity(intent);
						} else {
						
						MainActivity main = CooApplication.getInstance().getMainActivity();
						
						group gg = CooDatabase.getInstance()
								.getGroup(mLatestGroupID);
						CooApplication.getInstance().setCurrentGroup(gg);
						
						// Only a real message uses mLatestPostID, opening that post's messages.
						// Copied messages open the group's posts.
						if(mLatestMessageID == -1){
							
							main.setMainView(MainActivity.FRAG_POSTS);
						}else{
							// A real message opens the post it belongs to, set as the current post
							// before the switch to the messages view.
							post pp = CooDatabase.getInstance()
									.getPost(mLatestPostID);
							CooApplication.getInstance().setCurrentPost(pp);
							
							main.setMainView(MainActivity.FRAG_MESSAGES);
						}
						}
					}
				});

			}

			TextView sender = (TextView) findViewById(R.id.messageline_name);
			sender.setTypeface(FontManager.getInstance().getAvenirRoman());

			TextView data = (TextView) findViewById(R.id.messageline_message);
			data.setTypeface(FontManager.getInstance().getAvenirRoman());

			ImageView up = (ImageView) findViewById(R.id.messageline_userpic);
			ImageView messpic = (ImageView) findViewById(R.id.messageline_pic);

			if (latest != null) {
				sender.setText(latest.mSenderName);

				// An empty picture string means no image: the sender picture is left alone, and a
				// message without a picture shows its text instead.
				if (!latest.mSenderPic.equals("")) {
					CooUtils.showImageInView(latest.mSenderPic, up);
				}

				if (!latest.mPicture.equals("")) {
					data.setVisibility(GONE);
					CooUtils.showImageInView(latest.mPicture, messpic);
				} else {
					data.setText(latest.mMessage);
					messpic.setVisibility(GONE);
				}
				

				// The sponsor cell shows the sponsor's tag line instead of an activity time,
				// centres its text and hides the sender picture.
				if (mGroup.mGroupID == sponsorgroup.SPONSOR_GROUPID) {

					sponsorgroup spg = CooApplication.getInstance()
							.getCurrentSponsor();
					status.setText(spg.mTagLine);
					sender.setGravity(Gravity.CENTER);
					data.setGravity(Gravity.CENTER);

					up.setVisibility(GONE);

				} else {
					// Groups with a latest message report time since last access; groups without
					// one report time since creation.
					status.setText("Active "
							+ getDurationAsTime(mGroup.mLastAccess));
				}
			} else {
				sender.setText("..awaiting..");
				data.setText("no posts yet..");
				status.setText("Active "
						+ getDurationAsTime(mGroup.mDateCreated));
				
				messpic.setVisibility(GONE);
			}
		}
	}

	public groupview(Context context, group zGroup, Activity zActivity) {
		this(context, zGroup, false, zActivity);
	}

	/**
	 * Turns a past time in milliseconds into a rough age string by splitting the elapsed time into
	 * whole days, then leftover hours and minutes, and reporting only the largest unit. For
	 * example 90 minutes gives "1 hrs ago", 20 seconds gives "1 mins ago" because minutes are
	 * raised to at least one, and 65 days gives "2 months ago", a month being counted as 30 days.
	 */
	public static String getDurationAsTime(long zMilli) {

		long diff = System.currentTimeMillis() - zMilli;

		int days = (int) (diff / (24 * 60 * 60 * 1000));

		int hours = (int) (diff - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60);
		int min = (int) (diff - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);

		String timer;

		if (days > 30) {

			int months = days / 30;

			timer = months + " months ago";

		} else if (days > 0) {

			timer = days + " days ago";

		} else if (hours > 0) {

			timer = hours + " hrs ago";

		} else {
			if (min < 1) {
				min = 1;
			}

			timer = min + " mins ago";
		}

		return timer;
	}

	public group getGroup() {
		return mGroup;
	}

}

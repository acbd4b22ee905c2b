/*
 * Row view for one post: it inflates the post layout, sets fonts, loads the post picture and
 * poster avatar, and fills a header with the poster name, post text, a date label and a comment
 * counter. The latest message and unread count come from CooDatabase. When a latest message
 * exists, an embedded block shows its sender, avatar and either its picture or its text. Posts
 * whose type is "calendar" also show an event block with a formatted date and times. Tapping the
 * poster area opens the poster's contact page, and tapping the image opens it enlarged.
 */
package com.zensarix.social.fragments.components;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarix.social.R;
import com.zensarix.social.contacts.contactmanager;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.message;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.fragments.groups.groupview;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.FontManager;
import com.zensarix.social.util.ImageViewDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class postsview extends LinearLayout
{
	post mPost;
	ImageView mImage;
	Activity mActivity;
	
	public postsview(final Activity context, post zPost)
	{
		super(context);
		
		mActivity = context;
		LayoutInflater.from(context).inflate(R.layout.postsview, this);
		
		mPost = zPost;
		
		LinearLayout lin = (LinearLayout)findViewById(R.id.postview_poster);
		// The poster's name and id are read from mPost at tap time.
		lin.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				contactmanager.startContactPage(mActivity, mPost.mPosterName, mPost.mUserID, "", "");
			}
		});
		
		TextView title = (TextView)findViewById(R.id.postview_title);
		title.setTypeface(FontManager.getInstance().getAvenirBook());
		
		TextView date = (TextView)findViewById(R.id.postview_date);
		date.setTypeface(FontManager.getInstance().getAvenirMedium());
		
		TextView poster = (TextView)findViewById(R.id.postview_postername);
		poster.setTypeface(FontManager.getInstance().getAvenirMedium());
		
		TextView count = (TextView)findViewById(R.id.postview_count);
		count.setTypeface(FontManager.getInstance().getAvenirMedium());

		findViewById(R.id.postview_greyline);
		
		mImage = (ImageView)findViewById(R.id.postview_image);
		CooUtils.showImageInView(mPost.mPicture, mImage);

		mImage.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
					ImageViewDialog id = new ImageViewDialog();
					// The dialog gets the drawable loaded at tap time.
					id.getImageDialog( mActivity, mImage.getDrawable() ).show();						
			}
		});
		
		poster.setText(mPost.mPosterName);
		title.setText(mPost.mDataString);

		ImageView iv = (ImageView)findViewById(R.id.postview_userpic);
		CooUtils.showImageInView(mPost.mPosterPic,iv);

		LinearLayout mess = (LinearLayout)findViewById(R.id.postview_message);

		TextView sender = (TextView)findViewById(R.id.messageline_name);
		sender.setTypeface(FontManager.getInstance().getAvenirMedium());
		
		TextView data = (TextView)findViewById(R.id.messageline_message);
		data.setTypeface(FontManager.getInstance().getAvenirBook());
		
		ImageView up = (ImageView)findViewById(R.id.messageline_userpic);
		ImageView messpic = (ImageView)findViewById(R.id.messageline_pic);
		
		// Null when the post has no messages, which selects the first branch below.
		message latest = CooDatabase.getInstance().getLatestMessageForPost(mPost.mPostID);
		
		// Only mUnread == 1 marks the post as new; any other value counts as read.
		boolean newpost = mPost.mUnread == 1;
		
		int newcol = Color.parseColor("#60C5BA");
		// Hidden up front; only the branch with a latest message shows it.
		mess.setVisibility(View.GONE);
		
		ImageView redstar = (ImageView)findViewById(R.id.newmessagestar);
		if( latest == null )
		{
			mess.setVisibility(View.GONE);
			// A new post shows "new" in the highlight colour; otherwise the age is measured from
			// the post's creation, since there is no message.
			if(newpost)
			{
				date.setText("new");
				date.setTextColor(newcol);
			}
			else
			{
				String dd = groupview.getDurationAsTime( mPost.mDateCreated ); 
				date.setText(dd);
			}
			
			// Example: 2 unread of 5 total gives " Comments (2/5)", while 0 unread gives "
			// Comments 5 "; the spaces are part of the label.
			int unread = CooDatabase.getInstance().getUnreadMessagesForPost(mPost.mPostID);
			if( unread > 0 )
			{
				// Passing null with a style switches to the default typeface in that style,
				// replacing the Avenir fonts set above.
				data.setTypeface(null, Typeface.BOLD);
				count.setTypeface(null, Typeface.BOLD);
				count.setText(" Comments (" + unread + "/" + mPost.mTotalMessages + ")");
				// The star is only ever made visible here; this view never hides it.
				redstar.setVisibility(View.VISIBLE);
			}
			else
			{
				data.setTypeface(null, Typeface.NORMAL);
				count.setTypeface(null, Typeface.NORMAL);
				count.setText(" Comments " + mPost.mTotalMessages + " ");
			}
		}
		else
		{
			mess.setVisibility(View.VISIBLE);
			// Same label rule, but a read post's age is measured from the latest message instead
			// of the post.
			if(newpost)
			{
				date.setText("new");
				date.setTextColor(newcol);
			}
			else
			{
				String dd = groupview.getDurationAsTime( latest.mDateCreated ); 
				date.setText(dd);
			}
			
			int unread = CooDatabase.getInstance().getUnreadMessagesForPost(mPost.mPostID);
			
			if( unread > 0 )
			{
				data.setTypeface(null, Typeface.BOLD);
				count.setTypeface(null, Typeface.BOLD);
				count.setText(" Comments (" + unread + "/" + mPost.mTotalMessages + ")");
				redstar.setVisibility(View.VISIBLE);
			}
			else
			{
				data.setTypeface(null, Typeface.NORMAL);
				count.setTypeface(null, Typeface.NORMAL);
				count.setText(" Comments " + mPost.mTotalMessages + " ");
			}
			
			// Fills the embedded message block from the latest message.
			sender.setText(latest.mSenderName);
			if( !latest.mSenderPic.equals("") )
				CooUtils.showImageInView(latest.mSenderPic, up);
			
			// A message with a picture shows the picture instead of its text; a text message hides
			// the picture view.
			if( !latest.mPicture.equals("") )
			{
				data.setVisibility(View.GONE);
				CooUtils.showImageInView( latest.mPicture, messpic);
			}
			else
			{
				data.setText(latest.mMessage);
				messpic.setVisibility(View.GONE);
			}
		}
		
		// "calendar" posts refer to an event by mTypeID.
		if( mPost.mType.equals("calendar") )
		{
			calendarevent event = CooDatabase.getInstance().getEvent(mPost.mTypeID);
			LinearLayout ev = (LinearLayout)findViewById(R.id.postview_event);
			ev.setVisibility(View.VISIBLE);
			TextView eventStart = (TextView)findViewById(R.id.event_start);
			eventStart.setTypeface(FontManager.getInstance().getAvenirRoman());
			TextView eventEnd = (TextView)findViewById(R.id.event_end);
			eventEnd.setTypeface(FontManager.getInstance().getAvenirRoman());
			TextView eventTitle = (TextView)findViewById(R.id.event_title);
			eventTitle.setTypeface(FontManager.getInstance().getAvenirBook());
			TextView eventLocation = (TextView)findViewById(R.id.event_location);
			eventLocation.setTypeface(FontManager.getInstance().getAvenirRoman());
			TextView caldate = (TextView)findViewById(R.id.postview_event_title);
			caldate.setVisibility(View.VISIBLE);
			
			// The event is not in the local database yet, so only a placeholder title with its id
			// is shown and the post title stays visible.
			if( event == null )
			{
				eventTitle.setText("Loading event.. [" + mPost.mTypeID + "]");
			}
			else
			{
				// Full weekday, two-digit day, month name and four-digit year of the event start,
				// in the default locale.
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy");
		        String start = dateFormat.format(new Date( event.mCalendarStart ));
		        caldate.setText(start);
		        
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		        // Unlike calendarview, only the all-day flag is checked, so a multi-day event
		        // shows its raw start and end times.
		        if( event.mAllDay == 1 )
				{
					eventStart.setText("All Day");
					eventEnd.setText("");
				}
				else
				{			
					eventStart.setText(sdf.format(new Date(event.mCalendarStart)));
					eventEnd.setText(sdf.format(new Date(event.mCalendarEnd)));
				}
				eventTitle.setText(event.mName);
				eventLocation.setText(event.mDescription);
				// Once the event block is filled, the post text is hidden.
				title.setVisibility(View.GONE);
			}
		}
	}
	
	public post getPost()
	{
		return mPost;
	}
}

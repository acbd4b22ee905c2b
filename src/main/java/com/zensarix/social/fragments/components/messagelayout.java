/*
 * Chat-message row: it inflates a left- or right-aligned layout, fills in the sender name, sender
 * picture, optional attached picture and optional text, and builds a delete-confirmation dialog up
 * front. Tapping the main container checks the current user against the message's author and the
 * group's moderators. The author or a moderator gets the dialog, whose Yes button passes the
 * message to DataApiManager.DeleteMessage. Anyone else is sent to the sender's contact page.
 * Tapping an attached picture opens it enlarged.
 */
package com.zensarix.social.fragments.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.contacts.contactmanager;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.message;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.FontManager;
import com.zensarix.social.util.ImageViewDialog;

public class messagelayout extends LinearLayout
{
	TextView mData, mName;
	Activity mActivity;
	ImageView mProfilePic, mMessagePic;
	message mMessage;
	AlertDialog mConfirmDelete;
	
	public messagelayout(final Activity zActivity, message zMessage, boolean zLeft)
	{
		super(zActivity);
		
		mMessage = zMessage;
		mActivity = zActivity;
		// zLeft selects the left-aligned layout, otherwise the right-aligned one.
		if( zLeft )
			LayoutInflater.from(mActivity).inflate(R.layout.messagelayoutleft, this);
		else
			LayoutInflater.from(mActivity).inflate(R.layout.messagelayoutright, this);
		
		mName = (TextView)findViewById(R.id.messageline_name);
		mName.setTypeface(FontManager.getInstance().getAvenirBook());
		mData = (TextView)findViewById(R.id.messageline_message);
		mData.setTypeface(FontManager.getInstance().getAvenirBook());
		mProfilePic = (ImageView)findViewById(R.id.messageline_userpic);
		
		mMessagePic = (ImageView)findViewById(R.id.message_pic);
		mName.setText(zMessage.mSenderName);
		
		// An empty string means no sender picture, and the image view is then left untouched.
		if( !zMessage.mSenderPic.equals("") )
			CooUtils.showImageInView(zMessage.mSenderPic, mProfilePic);
		
		// Without a picture, the view is removed from the layout (GONE) and gets no click
		// listener.
		if( zMessage.mPicture.equals("") )
			mMessagePic.setVisibility(View.GONE);
		else
		{
			CooUtils.showImageInView(zMessage.mPicture, mMessagePic);
			mMessagePic.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					ImageViewDialog id = new ImageViewDialog();
					// The dialog receives the drawable shown at tap time, so it shows whatever has
					// loaded so far.
					id.getImageDialog( mActivity, mMessagePic.getDrawable() ).show();						
				}
			});
		}
		
		// Picture-only messages hide the text view rather than showing an empty line.
		if( zMessage.mMessage.equals("") )
			mData.setVisibility(View.GONE);
		else
			mData.setText(zMessage.mMessage);
		
		// One listener serves both buttons by switching on which; No only lets the dialog close.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
		    public void onClick(DialogInterface dialog, int which)
			{
		        switch (which)
		        {
			        case DialogInterface.BUTTON_POSITIVE:
			        	DataApiManager.DeleteMessage(mMessage);
			            break;
	
		        	case DialogInterface.BUTTON_NEGATIVE:
			            //No button clicked
			            break;
		        }
		    }
		};				
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("Are you sure you wish to delete this message ?")
			.setPositiveButton("Yes", dialogClickListener)
			.setNegativeButton("No", dialogClickListener);
		// Built once per row and reused on every tap.
		mConfirmDelete = builder.create();				
		
		LinearLayout lin = (LinearLayout)findViewById(R.id.messageline_mainlinear);
		lin.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// The group is read from the database at tap time, so moderator status is checked
				// against current data.
				group gg = CooDatabase.getInstance().getGroup(mMessage.mGroupID);
				int userid =CooApplication.getInstance().getUserID();
				// Example: current user 7 tapping a message by user 7 sees the dialog, while user
				// 8, not a moderator, opens user 7's contact page.
				if( mMessage.mUserID == userid || gg.isModerator(userid) ) 
				{
					mConfirmDelete.show();
				}
				else
				{
					contactmanager.startContactPage(mActivity, mMessage.mSenderName, mMessage.mUserID, "", "");
				}			
			}
		});
	}
}

/*
 * Builds one cell of a user grid from the usergridview layout, in one of two modes chosen at
 * construction. In grey mode it shows only a plus image whose tap calls GreyButtonPressed(0) on
 * the listener, and it hides the picture and the toggle, leaving mUser, mName and mRemove null.
 * Otherwise it fills the picture, bold name and known-as label from the user and sets the toggle
 * from the user's mSelected flag. A toggle tap then writes the choice to the user object, the
 * database and the listener in that order, and the remove button reports the user's ID.
 */
package com.zensarix.social.fragments.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zensarix.social.R;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.FontManager;
import com.zensarix.social.util.imageview.RoundedImageView;

public class userview extends LinearLayout {

	TextView mName;
	Button mRemove;
	ToggleButton mSelected;
	/**
	 * Null in grey mode, so getUser returns null for the plus cell.
	 */
	user mUser;
	usercheckedlistener mContacts;
	boolean mIsGreyButton = false;
	
	public userview(Context context, user zUser, usercheckedlistener zContacts, boolean zGrey, boolean zColorOutline) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.usergridview, this);
		mContacts = zContacts;
		mIsGreyButton = zGrey;
		
		if (zGrey){
			ImageView iv = (ImageView) findViewById(R.id.usergrid_greyplus);
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContacts.GreyButtonPressed(0);
				}
			});
			ImageView iv1 = (ImageView) findViewById(R.id.usergrid_profilepic);
			iv1.setVisibility(View.GONE);	
			
			mSelected = (ToggleButton)findViewById(R.id.usergrid_selected);
			mSelected.setVisibility(View.GONE);
		}
		else {
			mUser = zUser;
			
			RoundedImageView riv = (RoundedImageView)findViewById(R.id.usergrid_profilepic);
	        CooUtils.showImageInView(mUser.mProfilePic, riv);
	        
			mName = (TextView)findViewById(R.id.usergrid_name);
			mName.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
			mName.setText(mUser.mFirstName+" "+mUser.mLastName);
			
			TextView known = (TextView)findViewById(R.id.usergrid_knownas);
			known.setTypeface(FontManager.getInstance().getAvenirBook());
			// Empty known-as text is replaced by the fixed "Coo Contact" label.
			if (!mUser.mKnownAs.equals(""))
				known.setText(mUser.mKnownAs);
			else
				known.setText("Coo Contact");
					
			mSelected = (ToggleButton)findViewById(R.id.usergrid_selected);
			mSelected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Keeps the in-memory user in step with the toggle (1 checked, 0 not) before
					// persisting, so a cell rebuilt from the same object restores the same state.
					if (mSelected.isChecked())
						mUser.mSelected = 1;
					else
						mUser.mSelected = 0;
					
					CooDatabase.getInstance().setUserSelected(mUser.mUserID,mSelected.isChecked());
					mContacts.userSelected(mSelected.isChecked(),mUser.mUserID,mUser.mFirstName);
				}
			});
			
			// Setting the checked state in code does not fire the OnClickListener set above, so
			// building the cell neither writes to the database nor notifies the listener.
			if (mUser.mSelected == 1)
				mSelected.setChecked(true);
			else
				mSelected.setChecked(false);
			
			mRemove = (Button)findViewById(R.id.usergrid_remove);
			mRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContacts.userRemoved(mUser.mUserID);
				}
			});
		}
	}
	
	/**
	 * In grey mode this is a toggle hidden with GONE, and getRemoveButton returns null because
	 * mRemove is only bound for a real user.
	 */
	public ToggleButton getToggleButton(){
		return mSelected;
	}
	public Button getRemoveButton(){
		return mRemove;
	}
	public user getUser(){
		return mUser;
	}
}

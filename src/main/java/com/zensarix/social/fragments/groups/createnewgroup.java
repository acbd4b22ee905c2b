/*
 * Edit screen for the group being created, whose data the application holds as getNewGroup.
 * onResume copies name, code and description into the fields, keeps the code read-only, and shows
 * either a just-picked icon or the stored one. onPause writes the trimmed fields back and starts
 * an updategroup thread that sends the text to the server and replaces the application's group
 * with the parsed reply. resetPicToFile takes a picked file URI, shows it and uploads it on a
 * background thread, and the add-members button clears user selection and sets the from-new flag
 * before switching views.
 */
package com.zensarix.social.fragments.groups;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.fragments.basefragment;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.FontManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class createnewgroup extends basefragment {

	EditText mGroupName;
	EditText mGroupCode;
	EditText mGroupDescription;
	ImageView mGroupIcon;
	Button mAddMembers;
	Button mSkip;
	
	LinearLayout mEventCreatorLayout;
	LinearLayout mMemberLay;
	LinearLayout mModeratorLay;
	
	boolean mHideAddMembers = false;
	/**
	 * URI of an icon picked but not yet accepted by the server; while non-empty, onResume shows it
	 * instead of the stored icon, and a parsable upload reply resets it to empty.
	 */
	String mNewIcon = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup zContainer, Bundle savedInstanceState) {
		View mainview = inflater.inflate(R.layout.groupcreate, zContainer, false);
		setFragmentTitle("Create Group");
	        
		mGroupName = (EditText)mainview.findViewById(R.id.creategroup_name);
		mGroupName.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
		mGroupName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		mGroupCode = (EditText)mainview.findViewById(R.id.creategroup_code);
		mGroupCode.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
		mGroupCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		mGroupDescription = (EditText)mainview.findViewById(R.id.creategroup_description);
		mGroupDescription.setTypeface(FontManager.getInstance().getAvenirBook());
		mGroupDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		mGroupIcon = (ImageView)mainview.findViewById(R.id.creategroup_pic);
		mGroupIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		        photoPickerIntent.setType("image/*");
		        getActivity().startActivityForResult(photoPickerIntent,MainActivity.RESULT_CREATEGROUP_ICON);
			}
		});
		
		mAddMembers = (Button)mainview.findViewById(R.id.creategroup_members);
		mAddMembers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears every earlier selection and the selected list, and sets the from-new
				// flag, so the add-members view starts with nobody chosen.
				mCooApp.setAllUserNotSelected();
				mCooApp.setSelectedUsers(new ArrayList<>());
				mCooApp.setAddMembersFromNew(true);
				
				getMainActivity().setMainView(MainActivity.FRAG_ADDMEMBERS);
			}
		});
		
		return mainview;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		getMainActivity().setKeyboardAdjust(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		mGroupName.setText(mCooApp.getNewGroup().mName);
		mGroupCode.setText(mCooApp.getNewGroup().mCode);
		mGroupDescription.setText(mCooApp.getNewGroup().mDescriptor);
		// Focus, clicks and the key listener are all removed so the shown code cannot be edited by
		// typing.
		mGroupCode.setFocusable(false);
		mGroupCode.setClickable(false);
		mGroupCode.setKeyListener(null); 
        
        String icon = mCooApp.getNewGroup().mIcon;
		// A pending picked icon wins over the stored one, so returning from the picker shows the
		// new image before its upload finishes.
		if (!mNewIcon.equals(""))
			ImageLoader.getInstance().displayImage(mNewIcon, mGroupIcon);
        else if(!icon.equals(""))
        	CooUtils.showImageInView(icon, mGroupIcon);
	}
	@Override
	public void onPause() {
		super.onPause();
		
		// Copies the fields into the shared group on the UI thread, so the edits are held even
		// before the server call made by the thread below.
		group gg = mCooApp.getNewGroup();
		gg.mName = mGroupName.getText().toString().trim();
		gg.mCode = mGroupCode.getText().toString().trim();
		gg.mDescriptor = mGroupDescription.getText().toString().trim();
		
		CooApplication.setRefresh();
		new updategroup();
	}
	
	/**
	 * Runs on a thread started by the constructor; it reads the EditText views again off the UI
	 * thread and repeats the copy made in onPause before sending.
	 */
	public class updategroup implements Runnable {
		
		public updategroup(){
    		Thread tt = new Thread(this);
    		tt.start();
    	}
		
		@Override
		public void run() {
			group gg = mCooApp.getNewGroup();
			gg.mName = mGroupName.getText().toString().trim();
			gg.mCode = mGroupCode.getText().toString().trim();
			gg.mDescriptor = mGroupDescription.getText().toString().trim();
			
			String resp = DataApiManager.UpdateGroupText(gg);
			try {
				JSONObject json = new JSONObject(resp);
				group ng = new group(json);
				// On success the server's version replaces the application's group, so the next
				// onResume shows server values; on a JSON error the local edits stay.
				mCooApp.setNewGroup(ng);
			} catch (JSONException e) {
				CooLogger.log("ERROR update group : "+e);
				ThreadSafeToast("ERROR updating group!");
			}
		}
		
	}
	
	@Override
	public void update(String zMessage) throws Exception {
	}

	public void resetPicToFile(String zImageFileUri) {
		try{
			mNewIcon = zImageFileUri;
			ImageLoader.getInstance().displayImage(zImageFileUri, mGroupIcon);
			
			Thread tt = new Thread(new Runnable(){
				@Override
				public void run() {
					String file = mNewIcon.substring(7);
					File img = new File(file);
					String ret = DataApiManager.UpdateGroupImage(mCooApp.getNewGroup().mGroupID, img);
					CooLogger.log("Update group icon response : "+ret);
					try {
						group gg = new group(new JSONObject(ret));
						mCooApp.setNewGroup(gg);
						
						// Cleared only after a parsable reply, so if parsing fails the picked
						// image is still shown on the next onResume.
						mNewIcon = "";
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			tt.start();
		}
		catch(Exception exc){
			CooLogger.log("ERROR set group icon : "+exc);
		}
	}
	
}

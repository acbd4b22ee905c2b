/*
 * Creates a group on a background thread for the app user, named either by the caller or after the
 * user's first name, with a random stock icon. If a user to add is set, it invites that user,
 * posts mNewPost into the new group, makes the group current and finishes the activity with result
 * 1. Otherwise it can switch the main screen to a page. A null reply from the group call shows an
 * error toast and stops.
 */
package com.zensarix.social.util.groups;

import android.app.Activity;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.http.DataApiManager;

import java.util.ArrayList;
import java.util.Random;

public class creategroup implements Runnable {

	Activity mActivity;
	/**
	 * -1 means no page jump; only values of zero or more switch the main screen.
	 */
	int mPageJump = -1;
	String mGroupName = "";
    public user mAdduser = null;
    public String mNewPost = "A new POST!";
    public creategroup(Activity zActivity)
    {
        mActivity = zActivity;
    }

    /**
     * Create a group and jump to the given page of the main screen
     * once it has been created
     * @param zPageJump
     */
    public creategroup(Activity zActivity,int zPageJump,String zGroupName)
	{
		mPageJump = zPageJump;
		mActivity = zActivity;
		mGroupName = zGroupName;
	}

	public void start()
	{
		Thread tt = new Thread(this);
		tt.start();
	}

	@Override
	public void run() {

		CooApplication capp = CooApplication.getInstance();
		//Add the new group
		group gg = new group();
		gg.mCreator = capp.getApplicationUser().mUserID; 
		// An empty name, as left by the one-argument constructor, yields the user's first name
		// plus "'s Group".
		if (mGroupName.equals(""))
		{
			gg.mName = capp.getApplicationUser().mFirstName + "'s Group";
		}
		else
		{
			gg.mName = mGroupName;
		}
		
		Random r = new Random();
		// nextInt(49) returns 0 to 48, so the icon number falls in 1 to 49.
		int rand = r.nextInt(49) + 1;
		gg.mIcon = "default/groupicons/" + rand + ".jpg";
		
		group ng = DataApiManager.AddNewGroup(gg);

		if (ng == null)
		{
			mActivity.runOnUiThread(new Runnable() {
				public void run()
				{
					Toast.makeText(mActivity, "Error creating group!", Toast.LENGTH_LONG).show();
				}
				});			
			return;
		}

        if (mAdduser != null)
        {
        	ArrayList<user> users = new ArrayList<user>();
        	users.add(mAdduser);

			capp.setAllUserNotSelected();

			// The invite list holds only mAdduser, not the app's selected users, which were marked
			// unselected just before.
			DataApiManager.JoinGroupMultiEmail(capp.getUserID(), users, ng.mName, ng.mCode, ng.mGroupID,false);
        	
        	post pp = new post();
        	pp.mGroupID = ng.mGroupID;
        	pp.mUserID = capp.getUserID();
        	pp.mDataString = mNewPost;
        	pp.mPicture = "";
        	pp.mType = "standard";
			pp.mPosterName = capp.getApplicationUser().mFirstName + " " + capp.getApplicationUser().mLastName;
			pp.mPosterPic = capp.getApplicationUser().mProfilePic;
			DataApiManager.AddNewPost(pp,false);

            capp.setCurrentGroup(ng);
            mActivity.setResult(1);
            mActivity.finish();


		}
		else
		{
			if (mPageJump >= 0)
			{
				capp.setNewGroup(ng);

				mActivity.runOnUiThread(new Runnable() {
					public void run()
					{
						// This cast needs the activity to be a MainActivity whenever a page jump
						// of zero or more was given.
						final MainActivity ma = (MainActivity)mActivity;
						ma.setMainView(mPageJump);
					}
					});

			}
		}


	}

}

/*
 * Creates a chat group on a background thread from the app user and the selected users, then opens
 * the posts page and invites those users. Call start to run it. Any failure, including a null
 * reply from the group call, ends in an error toast posted to the UI thread.
 */
package com.zensarix.social.util.groups;

import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.http.DataApiManager;

import java.util.ArrayList;
import java.util.Random;

public class chatnow implements Runnable {

	MainActivity mActivity;
	CooApplication mCooApp;
	
	public chatnow(CooApplication zCooApp,MainActivity zActivity)
	{
		mActivity = zActivity;
		mCooApp = zCooApp;
	}
	
	public void start()
	{
		Thread tt = new Thread(this);
		tt.start();
	}
	
	@Override
	public void run() {
		try {
			group gg = new group();
			gg.mCreator = mCooApp.getApplicationUser().mUserID;
			String name = mCooApp.getApplicationUser().mFirstName;
			ArrayList<user> users = mCooApp.getSelectedUsers();
			for (user uu : users)
			{
				// With first name X and selected users Y and Z, the name becomes "X, Y, Z Chat";
				// with no one selected it is "X Chat".
				name+=", " + uu.mFirstName;
			}
			name+=" Chat";
			gg.mName = name;
			Random r = new Random();
			// nextInt(49) gives 0 to 48, so the icon number runs from 1 to 49; for example 0
			// yields "default/groupicons/1.jpg".
			int rand = r.nextInt(49) + 1;
			gg.mIcon = "default/groupicons/" + rand + ".jpg";
			
			group ng = DataApiManager.AddNewGroup(gg);
			if (ng == null)
				throw new Exception("The group was not created");
			// The returned group is used from here on, and its name, code and ID feed the invite
			// call below.
			mCooApp.setCurrentGroup(ng);
			CooApplication.setRefresh();
			
			// The posts page is requested before members are invited.
			mActivity.runOnUiThread(new Runnable()
			{
				public void run() {
					mActivity.setMainView(MainActivity.FRAG_POSTS);
				}
			});

			
			DataApiManager.JoinGroupMultiEmail(mCooApp.getUserID(), mCooApp.getSelectedUsers(), ng.mName, ng.mCode, ng.mGroupID, true);

			mCooApp.setAllUserNotSelected();
			
		}
		catch ( Exception exc)
		{
			mActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(mActivity, "Error creating group!",Toast.LENGTH_LONG).show();
				}
			});
			exc.printStackTrace();
		}


		
	}

}

/*
 * Middle step of adding members to a group. The view is inflated once and reused, and update
 * refreshes the selected count and the prompt each time it runs, which includes every resume. The
 * selection lives in the application object. The view-group button sends invites to that
 * selection, clears it, makes the new group current and moves to the posts screen.
 */
package com.zensarix.social.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.FontManager;

import java.util.ArrayList;

/**
 * Step after group creation. It shows the selected count and offers sharing the join code as text,
 * picking Coo contacts (FRAG_ADDMEMBERS), or finishing.
 */
public class addmembersmiddle extends basefragment
{
// ------------------------------------------------------------------------

	boolean		mUsersAdded = false;
	TextView	mNumSelected;

	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup zContainer, Bundle savedInstanceState)
    {
    	// Later calls return the cached view, so the listeners below are attached only once.
    	if (mMainView != null) return(mMainView);
    	
        mMainView = inflater.inflate(R.layout.addmembersmiddle, zContainer, false);
        
        
        // Fonts
        TextView tv = (TextView) mMainView.findViewById(R.id.membermiddle_toptext);
        tv.setTypeface(FontManager.getInstance().getAvenirBook());
        
        tv = (TextView) mMainView.findViewById(R.id.membermiddle_nexttext);
        tv.setTypeface(FontManager.getInstance().getAvenirBook());
        
        tv = (TextView) mMainView.findViewById(R.id.membermiddle_sharetext);
        tv.setTypeface(FontManager.getInstance().getAvenirBook());
        
        tv = (TextView) mMainView.findViewById(R.id.membermiddle_cootext);
        tv.setTypeface(FontManager.getInstance().getAvenirBook());
        
        // Main stuff
        mNumSelected = (TextView) mMainView.findViewById(R.id.membermiddle_nummembers);     
        
        setFragmentTitle("Add Members");
        
        LinearLayout click = (LinearLayout) mMainView.findViewById(R.id.membermiddle_sharelay);
        click.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Builds a message with the new group's name and join code and sends it as plain
				// text with ACTION_SEND, so the system offers apps that share text.
				group gg = mCooApp.getNewGroup();
				String message = "Join the private group '" + gg.mName + "' on Coo.\n\n" +
								  "Download the app at www.company.example/app and use code " + gg.mCode + " to join me!";
			   
			    Intent sendIntent = new Intent();
			    sendIntent.setAction(Intent.ACTION_SEND);
			    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			    sendIntent.setType("text/plain");
			    startActivity(sendIntent);				
			}
		});
        
        
        click = (LinearLayout) mMainView.findViewById(R.id.membermiddle_coolay);
        click.setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				getMainActivity().setMainView(MainActivity.FRAG_ADDMEMBERS);
			}
		});
        
        
		Button vg = (Button) mMainView.findViewById(R.id.addmembersmiddle_viewgroup);
		vg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
        		// The selection is read before it is cleared. Invites go out only when someone is
        		// selected, but the new group becomes current either way.
        		ArrayList<user> sels = mCooApp.getSelectedUsers();
        		mCooApp.setSelectedUsers(new ArrayList<user>());
        		mCooApp.setAllUserNotSelected();
				
				if (sels.size() > 0)
				{
					DataApiManager.JoinGroupMultiEmail(mCooApp.getUserID(), sels, mCooApp.getNewGroup().mName, mCooApp.getNewGroup().mCode, mCooApp.getNewGroup().mGroupID, true);
				}
				
				mCooApp.setCurrentGroup(mCooApp.getNewGroup());
				
				CooApplication.setRefresh();
				
				((MainActivity) getActivity()).setMainView(MainActivity.FRAG_POSTS);
	        }
		});	        
        
        return(mMainView);
    }
   
   

    @Override
	public void update(String zMessage) throws Exception
	{
		ArrayList<user> sels = mCooApp.getSelectedUsers();
		int size = sels.size();
		// Only a count of exactly one gets the singular wording; for example, 0 gives "0 members
		// added.." and 3 gives "3 members added..".
		if (size == 1)
		{
			mNumSelected.setText("1 member added..");
		}
		else
		{
			mNumSelected.setText("" + size + " members added..");
		}
		
		TextView tv = (TextView) mMainView.findViewById(R.id.membermiddle_nexttext);
		// The prompt depends on whether the flow started from creating a new group.
		if (mCooApp.isAddMembersFromNew())
		{
			tv.setText("Your group is created. Now add members to it.");
		}
		else
		{
			tv.setText("Add more members to your group.");
		}		
	}
	

}

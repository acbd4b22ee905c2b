/*
 * Builds a two-column grid dialog of the stored groups, leaving out broadcast ones. A tap reports
 * the group's ID to a listener and then dismisses the dialog. The listener and the dialog sit in
 * fields that the click handler reads, so each call replaces them.
 */
package com.zensarix.social.util.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.fragments.groups.groupadapter;
import com.zensarix.social.fragments.groups.groupview;

public class groupchooser {

	public groupadapter mAdapter;
	GridView mGroupChooseGrid;
	groupchooselistener mListener;
	AlertDialog mChooser;
			
	public interface groupchooselistener
	{
		public void groupChosen(int groupid);
	}

	public AlertDialog getGroupChooser(Activity zActivity,final groupchooselistener zListen)
	{
		mListener = zListen;

		mAdapter = new groupadapter(zActivity, CooDatabase.getInstance().getAllgroupsNoBroadcast(),true);
    	mGroupChooseGrid = new GridView(zActivity);
    	mGroupChooseGrid.setNumColumns(2);
    	mGroupChooseGrid.setAdapter(mAdapter);
    	mGroupChooseGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				// The cast requires the adapter to supply groupview items as the grid cells.
				groupview gv = (groupview)v;
				
				// Pass the chosen group to the listener
				int groupid = gv.getGroup().mGroupID;

				mListener.groupChosen(groupid);
				mChooser.dismiss();

			}
    		
    	});
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(zActivity);
        builder.setTitle("Choose Group");
        builder.setView(mGroupChooseGrid);
        // mChooser is set here, before any tap can run the click handler that dismisses it.
        mChooser = builder.create();
        
        return mChooser;
	}

}

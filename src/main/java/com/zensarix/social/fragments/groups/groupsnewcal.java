/*
 * Shows a choose-only grid of non-broadcast groups and hands the tapped group's id on to the
 * new-event view.
 */
package com.zensarix.social.fragments.groups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.fragments.basefragment;

import java.util.ArrayList;

/**
 * Same picker as groupschoose, except that it only records the chosen group id and moves on to
 * the new-event view.
 */
public class groupsnewcal extends basefragment {

	GridView mGrid;
	groupadapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup zContainer,
			Bundle savedInstanceState) {

		View mainview = inflater.inflate(R.layout.groups, zContainer, false);

		setFragmentTitle("Choose Group");

		ArrayList<baseobjects> grps = CooDatabase.getInstance()
				.getAllgroupsNoBroadcast();

		mAdapter = new groupadapter(getActivity(), grps, true);

		mGrid = (GridView) mainview.findViewById(R.id.groups_grid);
		mGrid.setAdapter(mAdapter);

		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				groupview gv = (groupview) v;

				int groupid = gv.getGroup().mGroupID;

				// The id is stored on the application object rather than passed along with the
				// view switch.
				mCooApp.setChosenGroup(groupid);

				((MainActivity) getActivity()).setFromBack();
				((MainActivity) getActivity())
						.setMainView(MainActivity.FRAG_NEWCALEVENT);

			}
		});

		return mainview;
	}

	/**
	 * update does nothing; the grid is filled only when the view is created.
	 */
	@Override
	public void update(String zMessage) throws Exception {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
		// Clearing the menu after the base call leaves this picker with no action items.
		menu.clear();

	}

}

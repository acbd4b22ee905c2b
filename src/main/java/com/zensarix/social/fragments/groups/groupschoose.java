/*
 * Lets the user pick a group to add the currently selected contacts to. The grid is filled once
 * from the database's non-broadcast groups in choose-only mode, and a tap sends the selected
 * users, with the group's name, code and id, to DataApiManager.JoinGroupMultiEmail before
 * returning to the contacts view.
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
import android.widget.Toast;

import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.basefragment;
import com.zensarix.social.http.DataApiManager;

import java.util.ArrayList;

public class groupschoose extends basefragment {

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
				String groupname = gv.getGroup().mName;
				String groupcode = gv.getGroup().mCode;

				ArrayList<user> sels = mCooApp.getSelectedUsers();

				DataApiManager.JoinGroupMultiEmail(mCooApp.getUserID(), sels,
						groupname, groupcode, groupid, true);

				// The selection is cleared after the request call, so the contacts view opens with
				// nothing selected.
				mCooApp.setAllUserNotSelected();

				Toast.makeText(getActivity(), "Users added to Group!",
						Toast.LENGTH_LONG).show();

				((MainActivity) getActivity()).setMainView(MainActivity.FRAG_CONTACTS);

			}
		});

		return mainview;
	}

	/**
	 * The list is built only in onCreateView, so update messages leave it unchanged.
	 */
	@Override
	public void update(String zMessage) throws Exception {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		// Clearing the menu after the base call removes any items it added, so this picker shows
		// no actions.
		menu.clear();

	}

}

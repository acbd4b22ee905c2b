/*
 * Shows the user's groups in a grid, with an optional sponsor tile first, and lets the user open a
 * group, create one or join one by code. onCreateView builds the grid, its paging scroll listener
 * and the two input dialogs once, and the menu items only show those dialogs. update reloads the
 * grid from the database whenever the group refresh flag is set, and both the create and join
 * paths set that flag before starting their background work. Joining runs on its own thread and
 * reports back through ThreadSafeToast.
 */
package com.zensarix.social.fragments.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.fragments.basefragment;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.groups.creategroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class groups extends basefragment {

	GridView mGrid;
	groupadapter mAdapter;
	/**
	 * First visible position from the previous scroll callback, used to tell a downward scroll
	 * from an upward one.
	 */
	int myLastVisiblePos = 0;

	/**
	 * Paging throttle state: when the pager was last asked for more groups, and for which
	 * last-item position.
	 */
	long mLastPagerTime = 0;
	int mLastItem = -1;
	int mLastVis = 0;

	/**
	 * The dialogs and their input fields are built once in onCreateView and reused each time the
	 * menu shows them.
	 */
	AlertDialog mCreateGroup;
	AlertDialog mJoinGroup;
	EditText mJoinGroupCode;
	EditText mNewGroupName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup zContainer,
			Bundle savedInstanceState) {

		// The view is kept across calls, so the grid, listeners and dialogs are built only on the
		// first call for this fragment instance.
		if (mMainView != null) {
			return mMainView;
		}

		mMainView = inflater.inflate(R.layout.groups, zContainer, false);

		setFragmentTitle("Groups");

		mGrid = (GridView) mMainView.findViewById(R.id.groups_grid);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {

				groupview gv = (groupview) v;
				group gg = gv.getGroup();
				
				// The sponsor tile opens the sponsor's URL in a browser intent instead of a
				// group's posts.
				if (gg.mGroupID == sponsorgroup.SPONSOR_GROUPID) {

					String url = CooApplication.getInstance()
							.getCurrentSponsor().mURL;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					mActivity.startActivity(intent);
				} else {
				    
					// Any other group becomes the app's current group before the switch to the
					// posts view.
					mCooApp.setCurrentGroup(gg);
					((MainActivity) getActivity()).setMainView(MainActivity.FRAG_POSTS);

				}

			}

		});

		AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Paging fires only while scrolling down, when the visible window reaches the end
				// of the adapter and that end lies past position 15.
				if (firstVisibleItem > myLastVisiblePos) {
					int lastitem = firstVisibleItem + visibleItemCount;

					if (lastitem >= mAdapter.getCount() && lastitem > 15) {

						long timenow = System.currentTimeMillis();
						long timediff = timenow - mLastPagerTime;


						if (!mCooApp.isPagerRunning()) {

							// A request is skipped while a pager run is active, and a repeat for
							// the same last item is held back for 10 seconds; a second hit on item
							// 30 after 4 seconds is ignored, while reaching item 32 triggers at
							// once.
							if (mLastItem != lastitem || timediff  > 10 * 1000) {

								mLastItem = lastitem;
								mLastPagerTime = timenow;

								// The sponsor tile is not a real group, so the position passed on
								// is reduced by one when it sits at index 0; with the sponsor
								// shown and lastitem 21 the pager gets 20.
								mCooApp.doGroupsPager(mAdapter.getItem(0) instanceof sponsorgroup ? lastitem - 1 : lastitem);
							}

						}

					}
				}
				myLastVisiblePos = firstVisibleItem;

			}
		};
		mGrid.setOnScrollListener(scroll);

		mAdapter = new groupadapter(getActivity());
		mGrid.setAdapter(mAdapter);

		// Create Group
		mNewGroupName = new EditText(getMainActivity());
		mNewGroupName.setHint("Enter group name..");

		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		builder.setMessage("Create New Group :");
		builder.setView(mNewGroupName);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The field is cleared right after reading so the reused dialog opens empty next
				// time; a blank or whitespace-only name does nothing.
				String name = mNewGroupName.getText().toString().trim();
				mNewGroupName.setText("");

				if (!name.equals("")) {

					Toast.makeText(getActivity(), "Creating Group..",
							Toast.LENGTH_LONG).show();

					// Sets the refresh flag so the next update call reloads the grid from the
					// database.
					CooApplication.setRefresh();

					creategroup cg = new creategroup(getMainActivity(), MainActivity.FRAG_GROUPS, name);
					cg.start();

                  try{
                    // Scrolls back to the top of the grid; any exception here is ignored so it
                    // cannot stop the dialog callback.
                    mGrid.setSelection(0);
				  }catch(Exception e){}
                    
				}
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		mCreateGroup = builder.create();

		// Join Group Code
		mJoinGroupCode = new EditText(getMainActivity());
		mJoinGroupCode.setHint("Enter group code..");

		AlertDialog.Builder builder2 = new AlertDialog.Builder(
				getMainActivity());
		builder2.setMessage("Join Group :");
		builder2.setView(mJoinGroupCode);
		builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String code = mJoinGroupCode.getText().toString().trim();
				mJoinGroupCode.setText("");

				if (!code.equals("")) {

					Toast.makeText(getActivity(), "Joining Group..",
							Toast.LENGTH_LONG).show();

					CooApplication.setRefresh();

					// The constructor starts the background lookup itself, so nothing more needs
					// to be done with the object.
					new joingroup(code);

				}
			}
		});
		
		builder2.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		mJoinGroup = builder2.create();
		
		return mMainView;
	}

	@Override
	public void update(String zMessage) throws Exception {

		if (CooApplication.isRefresh(CooApplication.REFRESH_GROUP)) {

			CooLogger.log("REFRESG GROUPS!");

			ArrayList<baseobjects> grps = CooDatabase.getInstance()
					.getAllgroups();

			// The sponsor tile is put in front only when it is active and at least one real group
			// exists, so an empty list stays empty.
			if (grps.size() > 0) {

				if (mCooApp.getCurrentSponsor().mActive == 1) {
					grps.add(0, mCooApp.getCurrentSponsor());
				}

			}

			mAdapter.setObjects(grps);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);

		// One always-visible submenu holds both actions; onOptionsItemSelected matches these
		// titles, so renaming them here means changing it too.
		SubMenu newmember = menu.addSubMenu("Add Group").setIcon(
				R.drawable.bluecircle);
		newmember.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		newmember.add("Create Group");
		
		newmember.add("Join Group");
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean taken = true;

		String action = (String) item.getTitle();

		if (action.equalsIgnoreCase("create group")) {

			mCreateGroup.show();

		}else if (action.equalsIgnoreCase("join group")) {

			mJoinGroup.show();

		}else {
			// Any other item goes to the base fragment, whose result is returned.
			taken = super.onOptionsItemSelected(item);
		}
		return taken;
	}

	/**
	 * Looks up a group by its code and joins the current user to it, off the UI thread.
	 */
	public class joingroup implements Runnable {

		String mCode;

		public joingroup(String zCode) {

			mCode = zCode;
			Thread tt = new Thread(this);
			tt.start();
		}

		@Override
		public void run() {

			String gcode = DataApiManager.getGroupFromCodeURL(mCode);

			try {

				String resp = DataApiManager.doGETRequest(gcode);

				JSONArray jarray = new JSONArray(resp);

				// Only the first element of the response array is used; an empty array, bad JSON
				// or a failed request all end in the catch below.
				JSONObject json = jarray.getJSONObject(0);

				group gg = new group(json);
				// A parsed group with id 0 is treated as no match for the code.
				if (gg.mGroupID == 0) {

					ThreadSafeToast("Group " + mCode + " not found!");

				} else {

					ThreadSafeToast("Joining Group..");

					String join = DataApiManager.getJoinGroupURL(
							mCooApp.getApplicationUser().mUserID, gg.mGroupID);

					String joinresp = DataApiManager.doGETRequest(join);

					// The join response goes to the same handler as incoming push messages, tagged
					// as local.
					CooApplication.getInstance().processNewGCM("local_GCM",
							joinresp);

					// Grid changes must run on the UI thread, so the scroll to the top is posted
					// there.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							try{
							mGrid.setSelection(0);
						
							}catch(Exception e){}
						}
					});

				}

			} catch (Exception e) {

				ThreadSafeToast("Group not found!");
			}

		}
	}

}

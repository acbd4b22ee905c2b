/*
 * Shows contacts in a grid with a live search box and an options menu for rescanning phone
 * contacts and toggling whether they are shown. Search edits and menu actions call update, which
 * rebuilds the list from contactmanager.getAllUsers() filtered by the search text. It then uses
 * checkSame to skip the rebuild when the filtered contacts match what the adapter already shows. A
 * "HARDREFRESH" message forces the rebuild regardless. Selection is read from each user's
 * mSelected flag and drives the Create and Join buttons, which either reuse a group with identical
 * members, start chatnow, or open the group chooser.
 */
package com.zensarix.social.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.contacts.contactmanager;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.components.useradapter;
import com.zensarix.social.fragments.components.usercheckedlistener;
import com.zensarix.social.fragments.components.userview;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.FontManager;
import com.zensarix.social.util.groups.chatnow;

import java.util.ArrayList;

import org.json.JSONObject;

public class newcontactswithlocal extends basefragment implements usercheckedlistener
{
	useradapter mAdapter;
	GridView mGrid;
	Button mCreate;
	EditText mSearch;
	Button mJoin;
	/**
	 * Kept as a field so onOptionsItemSelected can read and flip its checked state.
	 */
	MenuItem mShowPhoneContacts;
	/**
	 * Holds the full, unfiltered list, so selections of users hidden by the filter still count in
	 * getSelectedUsers.
	 */
	ArrayList<baseobjects> mCurrentUsers = new ArrayList<baseobjects>();
	String mOldFilter = "";

	public newcontactswithlocal()
	{
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returning the cached view avoids wiring the listeners and adapter a second time.
		if (mMainView != null)
			return mMainView;
		
		 mMainView = inflater.inflate(R.layout.contacts, container, false);
		 
		 setFragmentTitle("Contacts");
		 
		 mSearch = (EditText)mMainView.findViewById(R.id.contacts_search);
		 mSearch.setTypeface(FontManager.getInstance().getAvenirBook(),Typeface.BOLD);
		 mSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
			mSearch.addTextChangedListener(new TextWatcher() {
			    public void afterTextChanged(Editable s) 
			    {
			    	try
			    	{
			    		JSONObject filter = new JSONObject();
			    		filter.put("function", "filter");
			    		// The message content is only logged by update; the filter itself comes
			    		// from mSearch.
			    		update(filter.toString());
			    	}catch (Exception e)
			    	{
			    		e.printStackTrace();
			    	}
			    }

			    public void beforeTextChanged(CharSequence s, int start, 
			        int count, int after) {
			    }

			    public void onTextChanged(CharSequence s, int start, 
			        int before, int count) {
			    }
			});
			
		 
		 mCurrentUsers = contactmanager.getAllUsers();
		 // The extra true argument and mShowSelector are set again on each adapter that update
		 // builds, so rebuilt adapters match this first one.
		 mAdapter = new useradapter(this.getActivity(), mCurrentUsers, this,true);
		 mAdapter.mShowSelector = false;
		 mGrid = (GridView)mMainView.findViewById(R.id.contacts_grid);
		 mGrid.setAdapter(mAdapter);
		 
		 mGrid.setOnItemClickListener(new OnItemClickListener() 
		 {
	            public void onItemClick(AdapterView<?> parent, View v,int position, long id) 
	            {
	            		userview gv = (userview)v;
	            		user uu = gv.getUser();
	            		CooLogger.log("User Selected : "+uu.mFirstName+" "+uu.mPhoneNumber);
	            		contactmanager.startContactPage(mActivity, uu);
	            }
	      });
		 
		 
		 
		 mCreate = (Button)mMainView.findViewById(R.id.contacts_creategroup);
		 mCreate.setOnClickListener(new OnClickListener() 
		 {
			 public void onClick(View v)
			 {
					// Check if group exists
					ArrayList<user> sels = getSelectedUsers();
					
					if (sels.size() >= 1)
					{
						// The +1 counts the signed-in user, so 2 picked contacts are compared only
						// against groups of 3 users.
						int totusers = sels.size()+1;
						ArrayList<baseobjects> grps = CooDatabase.getInstance().getAllgroups();
						
						for (baseobjects obgrop:grps)
						{
							group gg = (group)obgrop;
							int usernum = gg.countUsers();
							
							if (usernum == totusers)
							{
								boolean found = true;
								for (user uu:sels)
								{
									// A group matches only if every picked user is a member of it
									// or has the signed-in user's own id.
									if (!gg.isUser(uu.mUserID) && (uu.mUserID != mCooApp.getUserID()))
									{
										found = false;
									}
								}
								
								if (found)
								{
									Toast.makeText(getActivity(),
					            		    "Group already exists!", Toast.LENGTH_LONG).show();
									
									mCooApp.setCurrentGroup(gg);
									((MainActivity)getActivity()).setMainView(MainActivity.FRAG_POSTS);
									return;
								}
							}
						}
						
						mCooApp.setSelectedUsers(getSelectedUsers());
		            	Toast.makeText(getActivity(),
		            		    "Creating group..", Toast.LENGTH_LONG).show();
		            	
		            	chatnow cg = new chatnow(mCooApp,getMainActivity());
		            	cg.start();
		            	
					}else
					{
						Toast.makeText(getActivity(),
		           		    "Must select some contacts", Toast.LENGTH_SHORT).show();
					}
			 }
		 });
		 
		 mJoin = (Button)mMainView.findViewById(R.id.contacts_joingroup);
		 mJoin.setOnClickListener(new OnClickListener() 
		 {
			 public void onClick(View v)
			 {
				    ArrayList<user> sels = getSelectedUsers();
					if (sels.size() < 1)
					{
						Toast.makeText(getActivity(),
		           		    "Must select some contacts", Toast.LENGTH_SHORT).show();
					}else
					{
						
						mCooApp.setSelectedUsers(getSelectedUsers());
		            	((MainActivity)getActivity()).setMainView(MainActivity.FRAG_CHOOSEGROUP);
					}
			 }
		 });
		 
		 
		 
		 // Both buttons stay hidden until userSelected finds a selected user.
		 mCreate.setVisibility(View.GONE);
		 mJoin.setVisibility(View.GONE);
		 
		 return mMainView;
	}
	
	public void update(String message) throws Exception
	{
		 boolean filterchange = false;
		 // For example, "  Ann " becomes "ann"; an empty filter matches every user, because
		 // indexOf("") is 0.
		 String filter = mSearch.getText().toString().trim().toLowerCase();
		 if (!filter.equals(mOldFilter)) filterchange = true;
		 
		 mOldFilter = new String(filter);
		 
		 mCooApp.getSelectedUsers();
		 boolean reset = isResetView();
		 // The refresh flag is read once here and logged alongside the other triggers before any
		 // decision is made.
		 boolean refreshcontacts = CooApplication.getInstance().isRefresh(CooApplication.REFRESH_CONTACTS);
		 CooLogger.log("Contacts reset:"+reset+" refresh:"+refreshcontacts+" filter:"+filterchange+" message:"+message);
		
		 // setText fires the text watcher, so update re-enters from this branch before the
		 // remaining fields are reset.
		 if (reset && (!mOldFilter.equals("") || getSelectedUsers().size() > 0))
		 {
			 mSearch.setText("");
			 filter = "";
			 mOldFilter = "";
			 mCooApp.setSelectedUsers(new ArrayList<user>());
			 mCooApp.setAllUserNotSelected();
			 filterchange = true;
		 }
		 
		 if (refreshcontacts || filterchange)
		 {
			 mCurrentUsers = contactmanager.getAllUsers();
			 ArrayList<baseobjects> filteredusers = new ArrayList<baseobjects>();
			 
			 for (baseobjects uu:mCurrentUsers)
			 {
				 user us = (user)uu;
				 boolean show = us.getDescription().toLowerCase().indexOf(filter) != -1;
				 if (show) filteredusers.add(uu);
			 }
			 
			 boolean update = true;
			 
			 ArrayList<baseobjects> oldcontacts = mAdapter.getCurrentObjects();
			 
			 // A "HARDREFRESH" message or a filter change always rebuilds. Otherwise, if the
			 // contact set is identical, the current adapter and its scroll position are kept.
			 if (!message.equalsIgnoreCase("HARDREFRESH") && checkSame(oldcontacts,filteredusers) && !filterchange)
			 {
				 // No Update
				 update = false;
				 CooLogger.log("CONTACTS SAME : no refresh");
			 }
			 
			 if (update)
			 {
				 // mAdapter is replaced as well, so the next checkSame compares against the list
				 // actually on screen.
				 mAdapter = new useradapter(this.getActivity(), filteredusers, this,true);
				 mAdapter.mShowSelector = false;
				 mGrid.setAdapter(mAdapter);	 
				 mAdapter.notifyDataSetChanged();
				 
				 
				 if (filteredusers.size() > 0) mGrid.setSelection(0);
			 }
		 }
	}
	

	/**
	 * Returns true when both lists are the same size and each old user matches some new user
	 * through checkSameContact; order does not matter. For example, [A,B] against [B,A] gives
	 * true, while [A,B] against [A,C] fails at B. The inner loop never breaks early, so the cost
	 * grows with the product of the two sizes.
	 */
	private boolean checkSame(ArrayList<baseobjects> oldList, ArrayList<baseobjects> newList)
	{
		boolean same = false;
		
		if(oldList.size() == newList.size())
		{
			for (baseobjects old:oldList)
			{
				user uold = (user)old;
				boolean found = false;
				for (baseobjects nn:newList)
				{
					user unew = (user)nn;
					if (unew.checkSameContact(uold))
					{
						found = true;
					}
				}
				
				// Here same is still false, so the first old user without a match ends the check.
				if (!found) return same;
			}
			return true;
		}

		return same;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing the menu first removes any items already in it, so only these two entries
		// appear.
		menu.clear();
		MenuItem rescan = menu.add("Refresh Contacts");
		rescan.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		mShowPhoneContacts = menu.add("Show Phone Contacts");
		mShowPhoneContacts.setCheckable(true);
		mShowPhoneContacts.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		
		// The initial check state comes from the local contact manager's global sync flag.
		mShowPhoneContacts.setChecked(CooApplication.getInstance().getLocalContactManager().mSyncLocalContactsGlobal);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Items are matched by title, so these strings must stay identical to the ones added in
		// onCreateOptionsMenu. Every item, known or not, is reported as handled.
		String action = (String) item.getTitle();
	
		if (action.equalsIgnoreCase("Refresh Contacts"))
		{
			// Starts a rescan of phone contacts; no update is called here, so the grid does not
			// change at this point.
			CooApplication.getInstance().scrapeLocalContacts();
			Toast.makeText(getActivity(), "Refreshing phone contacts", Toast.LENGTH_SHORT).show();
		}else if (action.equalsIgnoreCase("Show Phone Contacts"))
		{
			// Android does not toggle checkable options-menu items on its own, so the state is
			// flipped by hand before it is saved to mCooApp.
			boolean show = !mShowPhoneContacts.isChecked();
			mShowPhoneContacts.setChecked(show);
			mCooApp.setSyncLocalContacts(show);
			// The refresh flag is set, and update is called with "HARDREFRESH" so the grid
			// rebuilds even if checkSame finds the same contacts. Any exception from update is
			// dropped.
			CooApplication.setRefresh();
			try
			{
				update("HARDREFRESH");
			}catch (Exception e) {}
		}
		
		return true;
	}
	
	public void userSelected(boolean selected,int userid, String username)
	{
		// Any check change first closes the keyboard, and then the buttons follow the current
		// selection count.
		closeKeyboard(mSearch);
		if (getSelectedUsers().size() > 0 )
		 {
			 mCreate.setVisibility(View.VISIBLE);
			 mJoin.setVisibility(View.VISIBLE);
		 }else
		 {
			 mCreate.setVisibility(View.GONE);
			 mJoin.setVisibility(View.GONE);
		 }
	}
	
	/**
	 * Builds a new list on every call, holding the users whose mSelected is exactly 1.
	 */
	public ArrayList<user> getSelectedUsers()
	{
		ArrayList<user> users = new ArrayList<user>();
		
		for(baseobjects base:mCurrentUsers)
		{
			user uu = (user)base;
			if (uu.mSelected == 1)
			{
				users.add(uu);
			}
		}
		
		return users;
	}

	
	/**
	 * Required by usercheckedlistener; this screen takes no action on removal or on the grey
	 * button.
	 */
	@Override
	public void userRemoved(int userid) {
		
	}

	@Override
	public void GreyButtonPressed(int userid) {
		
	}
}

/*
 * Shows contacts in a grid with a live search box, and lets the user pick contacts to reach or
 * start a group chat. onCreateView builds the view once and then reuses it. Each edit of the
 * search box calls update, which rebuilds the grid adapter from contactmanager.getAllUsers(),
 * filtered by the search text. Selection is read from each user's mSelected flag across
 * mCurrentUsers, and the Create and Join buttons are shown only while at least one user is
 * selected. Create reuses an existing group with exactly the same members or starts chatnow, and
 * Join hands the selection to the group chooser screen.
 */
package com.zensarix.social.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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

public class contactswithlocal extends basefragment implements usercheckedlistener
{
	useradapter mAdapter;
	GridView mGrid;
	Button mCreate;
	EditText mSearch;
	Button mJoin;
	/**
	 * Holds the full, unfiltered list from the last rebuild. getSelectedUsers scans this list, so
	 * users hidden by the search filter still count as selected.
	 */
	ArrayList<baseobjects> mCurrentUsers = new ArrayList<baseobjects>();
	/**
	 * Holds the trimmed, lowercased search text from the last update call, so the next call can
	 * tell whether the filter changed.
	 */
	String mOldFilter = "";

	public contactswithlocal()
	{
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returning the cached view keeps the listeners and adapter from being set up a second
		// time when the fragment's view is asked for again.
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
			    		// update does not read this JSON message; it takes the search text
			    		// straight from mSearch.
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
		 mAdapter = new useradapter(this.getActivity(), mCurrentUsers, this);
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
						// The +1 counts the signed-in user as a member: with 2 contacts picked,
						// only groups of exactly 3 users are compared.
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
									// A group matches only if every picked user is either a member
									// of it or has the signed-in user's own id.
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
						
						// The selection is stored on mCooApp, the same object that is passed to
						// chatnow.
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
						
						// The selection is kept on mCooApp rather than passed along with the
						// screen switch.
						mCooApp.setSelectedUsers(getSelectedUsers());
		            	((MainActivity)getActivity()).setMainView(MainActivity.FRAG_CHOOSEGROUP);
					}
			 }
		 });
		 
		 
		 
		 // Both buttons stay hidden until userSelected or update sees at least one selected user.
		 mCreate.setVisibility(View.GONE);
		 mJoin.setVisibility(View.GONE);
		 
		 return mMainView;
	}
	
	public void update(String message) throws Exception
	{
		 boolean filterchange = false;
		 // For example, input "  Ann " becomes "ann". An empty filter matches every user, because
		 // indexOf of an empty string returns 0.
		 String filter = mSearch.getText().toString().trim().toLowerCase();
		 if (!filter.equals(mOldFilter)) filterchange = true;
		 
		 mOldFilter = new String(filter);
		 
		 mCooApp.getSelectedUsers();
		 boolean reset = isResetView();
		 
		 // Clears the search and all selections only when there is something to clear. setText
		 // fires the text watcher, so update runs again inside this branch before the lines below
		 // reset the fields.
		 if (reset && (!mOldFilter.equals("") || getSelectedUsers().size() > 0))
		 {
			 mSearch.setText("");
			 filter = "";
			 mOldFilter = "";
			 mCooApp.setSelectedUsers(new ArrayList<user>());
			 mCooApp.setAllUserNotSelected();
			 filterchange = true;
		 }
		 
		 // Rebuilding only on the contacts refresh flag or a filter change avoids replacing the
		 // adapter on every call.
		 if (CooApplication.isRefresh(CooApplication.REFRESH_CONTACTS) || filterchange)
		 {
			 mCurrentUsers = contactmanager.getAllUsers();
			 ArrayList<baseobjects> filteredusers = new ArrayList<baseobjects>();
			 
			 for (baseobjects uu:mCurrentUsers)
			 {
				 user us = (user)uu;
				 boolean show = us.getDescription().toLowerCase().indexOf(filter) != -1;
				 if (show) filteredusers.add(uu);
			 }
			 
			 // A fresh adapter replaces the grid's current one, while mAdapter still refers to the
			 // adapter made in onCreateView.
			 useradapter adap = new useradapter(this.getActivity(), filteredusers, this);
			 mGrid.setAdapter(adap);	 
			 adap.notifyDataSetChanged();
			 
			 
			 // Scrolls back to the first match, but only when there is at least one match.
			 if (filteredusers.size() > 0) mGrid.setSelection(0);
			 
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
	 * Builds a new list on every call, holding the users whose mSelected is exactly 1; any other
	 * value counts as not selected.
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

/*
 * Lets the user pick contacts to invite into the current group. onCreateView loads the contact
 * list and wires up the grid, the search box, the invite button and an address chooser dialog.
 * update rebuilds the grid from that list by name prefix and hides people already in the group; it
 * runs on resume, on each search edit and on the phone-contact menu toggle. Tapping a cell flips
 * that user's mSelected flag, which getAllSelectedUsers reads later. For phone-only contacts,
 * which have negative IDs, userSelected also settles which email or phone number the invite uses,
 * asking through the dialog when there are several.
 */
package com.zensarix.social.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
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
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class addmembers extends basefragment implements usercheckedlistener
{
// ------------------------------------------------------------------------

	EditText			mSearch;
	/**
	 * Replaced on every update call, so it always covers the latest filtered list.
	 */
	useradapter			mAdapter;
	/**
	 * Full candidate list, cast to user wherever it is read; the mSelected flags on its entries
	 * are the selection state.
	 */
	ArrayList<baseobjects> mAllCurrentUsers = new ArrayList<baseobjects>();	
	GridView 			mGrid;
	/**
	 * The phone contact whose invite address is being settled. userSelected sets it and the
	 * chooser list's click handler writes to it.
	 */
	user				mUser;
	
	ListView 			mContactList;
	
	/**
	 * Kept as fields so the button and list handlers can dismiss them.
	 */
	AlertDialog			mConfirmSendDialog;
	AlertDialog			mContactInfoChooser;
	
	MenuItem				mShowPhoneContacts;

	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup zContainer, Bundle savedInstanceState)
    {
        View mainview = inflater.inflate(R.layout.addmembers, zContainer, false);
        setFragmentTitle("Select Contacts");
        
        // Reloaded each time the view is built, which starts a fresh set of selection flags from
        // whatever the contact manager returns.
        mAllCurrentUsers = contactmanager.getCooPhoneUsers();
     
        
        mGrid = (GridView) mainview.findViewById(R.id.addmembers_grid);		
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				userview gv = (userview) v;
				user uu = gv.getUser();
				
				// Toggle: a flag of 0 becomes 1 and any other value becomes 0. The new state goes
				// to the checkbox, then the database, then userSelected, which may open the
				// address chooser.
				int sel = uu.mSelected;
				CooLogger.log("User chosen : " + sel);
				
				boolean selected = false;
				uu.mSelected = 0;
				if (sel == 0)
				{
					uu.mSelected = 1;
					selected = true;
				}
				
				gv.getToggleButton().setChecked(selected);
				
				CooDatabase.getInstance().setUserSelected(uu.mUserID, selected);
				
				addmembers.this.userSelected(selected, uu.mUserID, uu.mFirstName);
			}
		});	
		

		// Search box handler -----------------------------------------------------------------		
		mSearch = (EditText) mainview.findViewById(R.id.contacts_search);
		mSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mSearch.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}		
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{					
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
					// The message only names the function; update ignores its argument and reads
					// the search box itself, so the typed text need not be passed.
					JSONObject filter = new JSONObject();
					filter.put("function", "filter");
					
					update(filter.toString());
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
				}
			}
		});


		
				
		
		Button add = (Button) mainview.findViewById(R.id.addmembers_addmembers);
		add.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Builds the confirmation text with one line per selected user. Registered users
				// (positive ID) show their full name; phone contacts show their email, or their
				// phone number when the email is empty.
				ArrayList<user> sels = getAllSelectedUsers();
			
			    String users = "";
				for (user sel : sels)
				{
					if (sel.mUserID > 0)
					{
						users += sel.getFullName() + " ( Coo Contact )";
					}
					else
					{
						if (sel.mEmail.equals("") == false)
						{
							users += sel.mFirstName + " ( " + sel.mEmail + " )";
						}
						else
						{
							users += sel.mFirstName + " ( " + sel.mPhoneNumber + " )";
						}
					}
					
					users += "\n";
				}
				
				AlertDialog.Builder confirmbuild = new AlertDialog.Builder(getActivity());
				confirmbuild.setTitle("Confirm Invite");
				confirmbuild.setMessage("These users are about to be invited to this group : \n\n" + users);

			     confirmbuild.setPositiveButton("OK", new DialogInterface.OnClickListener()
			     {	
			            @Override
			            public void onClick(DialogInterface dialog, int which)            
			            {
			            	// The selection is read again, then the application's selection is
			            	// cleared and all users are marked unselected, so a later visit starts
			            	// empty.
			            	ArrayList<user> sels = getAllSelectedUsers();
			        		mCooApp.setSelectedUsers(new ArrayList<user>());
			        		mCooApp.setAllUserNotSelected();
			        					        		
			        		group cg = mCooApp.getCurrentGroup();
			        		
			        		mCooApp.setCurrentGroup(cg);		            		
			        		
			        		CooApplication.setRefresh();
							// Invites go out only when something is selected. The posts view is shown
							// either way.
							if (sels.size() > 0)
							{							
								Toast.makeText(getActivity(), "Inviting Members", Toast.LENGTH_SHORT).show();	
								DataApiManager.JoinGroupMultiEmail(mCooApp.getUserID(), sels, cg.mName, cg.mCode, cg.mGroupID, true);
							}
							else
							{
								Toast.makeText(getActivity(), "No Members selected", Toast.LENGTH_SHORT).show();							
							}
							
							mConfirmSendDialog.dismiss();
							
							((MainActivity) getActivity()).setMainView(MainActivity.FRAG_POSTS);
			            }
			     });
			     
			       confirmbuild.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
			       {
			        @Override
			        public void onClick(DialogInterface dialog, int which)              
			        {
			        	mConfirmSendDialog.dismiss();
			        }
			       });
			       
			       // A new dialog is made on each press and replaces the field, so both buttons
			       // dismiss the one now showing.
			       mConfirmSendDialog = confirmbuild.create();
			       mConfirmSendDialog.show();        	
		        }
		});
	
		// List for the address chooser dialog. It starts with no items and gets a new adapter in
		// userSelected each time a contact with several addresses is tapped.
		mContactList = new ListView(getActivity());
		
		String[] items = new String[0];
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items);
		mContactList.setAdapter(adapter);
		
		mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int zSelected, long arg3)
			{
				// The position indexes mUser's phone book details, the same list the adapter was
				// built from. An entry containing '@' becomes the email and any other entry the
				// phone number; the other field is blanked so only one is used.
				String selected = mUser.mAllPhoneBookDetails.get(zSelected);
				
				mUser.mEmail = "";
				mUser.mPhoneNumber = "";
				if (selected.indexOf("@") != -1)
				{
					mUser.mEmail = selected;
				}
				else
				{
					mUser.mPhoneNumber = selected;
				}
				
				mContactInfoChooser.dismiss();
			}
		});
		
		
		

		AlertDialog.Builder infobuilder = new AlertDialog.Builder(getActivity());
		infobuilder.setTitle("Invite by :");
		infobuilder.setView(mContactList);
		// Not cancelable, so back or an outside touch cannot close it; only picking an entry
		// dismisses it.
		infobuilder.setCancelable(false);		
		
		mContactInfoChooser = infobuilder.create();
		
		return(mainview);
    }
   
   

    @Override
	public void update(String zMessage) throws Exception
	{
	   
	   boolean addphone = false;   
	  
			
	   
       // Trimmed and lower-cased so matching ignores case and edge spaces. A pending reset empties
       // both the box and the filter once, because isResetView clears its flag when read.
       String filter = mSearch.getText().toString().trim().toLowerCase();
       if (isResetView())
       {
           mSearch.setText("");
           filter = "";
       }
 
	   // When phone contacts are shown, every name-prefix match is kept; otherwise only users with
	   // positive IDs are kept. For example, filter "an" keeps Anna (ID 5) in both modes, but
	   // keeps a phone-only Andy (ID -2) only when phone contacts are shown.
	   addphone = CooApplication.getInstance().getLocalContactManager().mSyncLocalContactsGroup;
	   
	   CooLogger.log("Add phone : " + addphone);
        
       // filter
       ArrayList<baseobjects> filteredusers = new ArrayList<baseobjects>();
       for (baseobjects uu : mAllCurrentUsers)
       {
    	   user us = (user) uu;
    	   
    	   if (addphone)
    	   {
	           if (us.mFirstName.toLowerCase().startsWith(filter))
	           {
	               filteredusers.add(uu);
	           }   
    	   }
    	   else
    	   {
               if (us.mFirstName.toLowerCase().startsWith(filter))
               {
            	   if (us.mUserID > 0)
            	   {
            		   filteredusers.add(uu);
            	   }
               }   
    	   }
       }
       
       
       // mUserList holds member IDs separated by colons, and each token is parsed and compared
       // with the candidate's ID. For example, "3:5:9" drops Anna (ID 5) and keeps Ben (ID 7).
       String members = mCooApp.getCurrentGroup().mUserList;
       
       ArrayList<baseobjects> finalusers = new ArrayList<baseobjects>();
       
       // Get rid of users who are already in Group
       for (baseobjects filt : filteredusers)
       {
    	   user uu = (user) filt;
    	   
    	   boolean found = false;
    	   
    	   StringTokenizer strtok = new StringTokenizer(members, ":");
    	   while(strtok.hasMoreElements())
    	   {
    		   String su = strtok.nextToken();
    		   int uid = Integer.parseInt(su);
    		   
    		   if (uid == uu.mUserID) 
    		   {
    			   found = true;
    		   }
    	   }
    	   
    	   if (found == false)
    	   {
    		   finalusers.add(filt);
    	   }
    		   
       }
       
       // The grid gets a fresh adapter over the final list on every call.
       mAdapter = new useradapter(getActivity(), finalusers, this, true);
       mGrid.setAdapter(mAdapter);
       mAdapter.notifyDataSetChanged();

       // Scroll to top
       if (filteredusers.size() > 0)
       {
           // Returns the grid to its first cell when the name filter matched anyone.
           mGrid.setSelection(0);
       }	

	}



	@Override
	public void userSelected(boolean zSelected, int zUserID, String zUsername)
	{
		if (zSelected)
		{
			// Negative IDs mark phone-only contacts. Positive ones need no address choice and only
			// get a toast.
			if (zUserID < 0)
			{
				mUser = getUserFromName(zUsername);
				// With a single detail, that detail is used directly and shown in a toast. With
				// two or more, the chooser dialog lists them and its click handler fills in the
				// address.
				if (mUser.mAllPhoneBookDetails.size() < 2)
				{
					String selected = mUser.mAllPhoneBookDetails.get(0);
					Toast.makeText(getActivity(), selected, Toast.LENGTH_SHORT).show();
					
					mUser.mEmail = "";
					mUser.mPhoneNumber = "";
					if (selected.indexOf("@") != -1)
					{
						mUser.mEmail = selected;
					}
					else
					{
						mUser.mPhoneNumber = selected;
					}	
				}
				else
				{
					String[] items = mUser.mAllPhoneBookDetails.toArray(new String[mUser.mAllPhoneBookDetails.size()]);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items);
					mContactList.setAdapter(adapter);
					
					mContactInfoChooser.show();
				}				
			}
			else
			{
				Toast.makeText(getActivity(), "Coo contact", Toast.LENGTH_SHORT).show();	
			}
		}
	}

	@Override
	public void userRemoved(int zUserID)
	{
	}
	
	public user getUserFromName(String zName)
	{
		// Returns the first phone-only contact (negative ID) whose first name equals zName
		// exactly, or null if none does. With duplicate names, the earliest in the list wins.
		user uu = null;
		for (baseobjects obj : mAllCurrentUsers)
		{
			uu = (user) obj;
			
			if ((uu.mUserID < 0) && (uu.mFirstName.equals(zName)))
			{
				return(uu);
			}
		}

		return(null);
	}	
	
	
	public ArrayList<user> getAllSelectedUsers()
	{
		// Collects, in list order, the users whose flag is exactly 1.
		ArrayList<user> users = new ArrayList<user>();
		user uu;
		
		for (baseobjects obj : mAllCurrentUsers)
		{
			uu = (user) obj;
			
			if (uu.mSelected == 1)
			{
				users.add(uu);
			}
		}
		
		return(users);
	}
	
	
	@Override
	public void GreyButtonPressed(int zUserID)
	{
	}	
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	   super.onCreateOptionsMenu(menu, inflater);
	   
	   // Clears items other menus added, so this screen shows only the phone-contacts toggle. Its
	   // check state comes from the contact manager's sync flag.
	   menu.clear();
	   
	   mShowPhoneContacts = menu.add("Show Phone Contacts");
	   mShowPhoneContacts.setCheckable(true);
	   mShowPhoneContacts.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
	   mShowPhoneContacts.setChecked(CooApplication.getInstance().getLocalContactManager().mSyncLocalContactsGroup);
	}   

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String action = (String) item.getTitle();
		
		if (action.equalsIgnoreCase("Refresh Contacts"))
		{
			CooApplication.getInstance().scrapeLocalContacts();
		}
		else if (action.equalsIgnoreCase("Show Phone Contacts"))
		{
			// The check mark is flipped by hand and the new value is stored through
			// setSyncLocalContacts. update then re-filters the grid, and any exception it throws
			// is dropped.
			boolean showPhone = !mShowPhoneContacts.isChecked();
			mShowPhoneContacts.setChecked(showPhone);
			CooApplication.getInstance().setSyncLocalContacts(showPhone, false);

			try
			{
				update("");
			}	
			catch (Exception ee)
			{
			}
		}		

		// Returns true for every item, so each one counts as handled here.
		return(true);
	}  	
	
}

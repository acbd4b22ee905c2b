/*
 * Shows the posts of the current group from the local database, lets the user write a post with an
 * optional picture, and handles the group's options menu. The view is inflated once and kept in
 * mMainView, and update() rebuilds the list only when the refresh flag is set, the group has
 * changed or isResetView() says so. A sent post first appears as a local placeholder named
 * "sending.." with ID 0, then goes to the server. Scrolling near the end of the list asks the
 * application for more posts, at most once per ten seconds for the same last row. Menu actions are
 * picked by item title and move to other fragments through MainActivity.setMainView.
 */
package com.zensarix.social.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.components.postsadapter;
import com.zensarix.social.fragments.components.postsview;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.FontManager;
import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;

public class posts extends basefragment
{	
	EditText mNewPost;
	ImageView mNewPostPic;
	
	ImageView mChoosePostPic;	

	ListView mListView;
	postsadapter mAdapter;	
	
	/**
	 * Holds the first visible row from the last scroll callback, so paging only fires while the
	 * list moves down.
	 */
	int myLastVisiblePos = 0;	
	
	/**
	 * These two fields debounce paging: a request for the same last row within 10000 ms is
	 * skipped.
	 */
	long mLastPagerTime = 0;
	int mLastItem = -1;
	int mLastVis = 0;
	
	String mPostFile = "";
	
	/**
	 * Holds -1 until the first update(), so that first call always counts as a new group and loads
	 * the list.
	 */
	int mCurrentGroupID = -1;
	
	LinearLayout mMainPost = null;
		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup zContainer, Bundle savedInstanceState)
	{	
		View mainview;

		// The view is inflated once and reused, so the listeners below are attached only on the
		// first call.
		if (this.mMainView != null)
		{		  
			mainview = this.mMainView;
		}
		else
		{		
			this.mMainView = inflater.inflate(R.layout.postsorig, zContainer, false);		
		
			mListView = (ListView)this.mMainView.findViewById(R.id.posts_listview);		
		
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{	
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					// Each row is a postsview, which carries its post.
					postsview pv = (postsview)v;
					post pp = pv.getPost();
					
					// Local placeholders have ID 0, so tapping a post that is still sending does
					// nothing.
					if (pp.mPostID > 0)
					{						
						mCooApp.setCurrentPost(pp);
						
						// Calendar posts also set the current event from mTypeID before the
						// messages screen opens.
						if (pp.mType.equals("calendar"))
						{
							mCooApp.setCurrentEvent(pp.mTypeID);
						}					
						
						((MainActivity)getActivity()).setMainView(MainActivity.FRAG_MESSAGES);
					}					
				}
				
			});		
		
			mAdapter = new postsadapter(getActivity());		
			mListView.setAdapter(mAdapter);		
		
			AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener()
			{
				@Override
			    public void onScrollStateChanged(AbsListView view, int scrollState){}	
				
				@Override
			    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			    {	
					if (firstVisibleItem > myLastVisiblePos)
					{
					   // Scrolling downwards: near the end of the list, page in more posts
						int lastitem = (firstVisibleItem + visibleItemCount);
						int count = mAdapter.getCount()-2;
						
						CooLogger.log("LastItem: "+lastitem+" "+mAdapter.getCount()+" "+count);
						
						// Example: with 20 items, first visible 12 and 7 visible, lastitem is 19,
						// which is at least 18 and more than 15, so a page is requested; repeating
						// that 19 within 10 s is skipped. Lists of 15 rows or fewer never page.
						if ((lastitem >= count) &&  (lastitem > 15))
						{
							long timenow = System.currentTimeMillis();
							long timediff = timenow - mLastPagerTime;							
							
							if ((mLastItem == lastitem) && (timediff <= 10000))
							{
								CooLogger.log("NO POSTS PAGER FUNC! "+timediff+" "+(mLastItem != lastitem));
							}
							else
							{
								CooLogger.log("DO POSTS PAGER FUNC! "+timediff+" "+ (mLastItem != lastitem));							
							
								mLastItem = lastitem;
								mLastPagerTime = timenow;
								
								// The number of posts already stored for the group is passed on as
								// the paging offset.
								ArrayList<baseobjects> allposts = CooDatabase.getInstance().getAllPosts(mCurrentGroupID);
								
								mCooApp.PagerPosts(mCurrentGroupID, allposts.size());
							
								Toast.makeText(mActivity, "Loading more..", Toast.LENGTH_SHORT).show();
							}
						}						
					}
					myLastVisiblePos = firstVisibleItem; 
				}
			};
		
			mListView.setOnScrollListener(scroll);			
		
			CooLogger.log("NEW POST WINDOW!!");			
		
			mNewPost = (EditText)this.mMainView.findViewById(R.id.posts_inputtext);	
			mNewPost.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
	    
			mNewPostPic = (ImageView)this.mMainView.findViewById(R.id.posts_postpic);
	    
			mChoosePostPic = (ImageView)this.mMainView.findViewById(R.id.posts_addimage);
		
			mChoosePostPic.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{				
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");					
					getActivity().startActivityForResult(photoPickerIntent, MainActivity.RESULT_POST_ICON);		
				}	
			});	
	    
			ImageView im = (ImageView)this.mMainView.findViewById(R.id.posts_profileicon);									
		
			im.setOnClickListener(new View.OnClickListener()
			{		
				@Override
				public void onClick(View v)
				{
					// The text is cleared and the keyboard hidden before the empty check, so a
					// blank tap just resets the input.
					String data = mNewPost.getText().toString().trim();

					CooLogger.log("BLANK NEW POST");
		    	
					mNewPost.setText("");

					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mNewPost.getWindowToken(), 0);
		    				    
					if (!data.equals(""))
					{				
						post pp = new post();
						pp.mGroupID = mCooApp.getCurrentGroup().mGroupID;
						pp.mUserID = mCooApp.getUserID();
						pp.mDataString = data;
						// The attached picture moves into the post and is cleared from the compose
						// state, so it is not sent twice.
						pp.mPicture = new String(mPostFile);
						pp.mPosterName = mCooApp.getApplicationUser().mFirstName+" "+mCooApp.getApplicationUser().mLastName;
						pp.mPosterPic = mCooApp.getApplicationUser().mProfilePic;
						
						mPostFile = "";		    	
		   		    
						mNewPostPic.setVisibility(View.GONE);
						mNewPostPic.setImageResource(R.drawable.coologo);
						
						// Show a local placeholder copy until the server confirms the post
						post copy = null;
						
						// If the copy constructor throws, copy stays null and the lines below
						// dereference it.
						try {copy = new post(pp);}
						catch (JSONException e){}						
						
						copy.mPosterName = "sending..";
						copy.mPostID = 0;
					
						if (!pp.mPicture.equals("")) copy.mPicture = "file://"+pp.mPicture;
							
						// The placeholder goes in at the top before the network call, so the user
						// sees it at once.
						addPost(copy);								
						
						DataApiManager.AddNewPost(pp);	
					}
				}
			});	
		
			mMainPost = (LinearLayout)this.mMainView.findViewById(R.id.posts_postsinput);
		
			mainview = this.mMainView;
		}	
		
		return mainview;
	}
	
	public void setNewPostPic(String zImageFileURI)
	{
		mNewPostPic.setVisibility(View.VISIBLE);		
		mPostFile = zImageFileURI.substring(7);
		ImageLoader.getInstance().displayImage(zImageFileURI, mNewPostPic);	
	}
	
	public void addPost(post zPost)
	{
		// The new post goes at index 0, making it the first row; the adapter is then given the
		// list and told it changed.
		ArrayList<baseobjects> posts = mAdapter.getCurrentObjects();

		posts.add(0, zPost);
		
		mAdapter.setObjects(posts);		
		mAdapter.notifyDataSetChanged();	
	}
	
	@Override
    public void update(String zMessage) throws Exception
	{  		
    	// With no current group, the app switches to FRAG_GROUPS instead of showing posts.
    	group gg = mCooApp.getCurrentGroup();
    	
    	if (gg == null)
    	{
    		CooLogger.log("NULL GROUP");
    		getMainActivity().setMainView(MainActivity.FRAG_GROUPS);
    	}
    	else
    	{
    		group curgrp = CooApplication.getInstance().getCurrentGroup();
    		
    		int curid = curgrp.mGroupID;
    		int curuser = CooApplication.getInstance().getUserID();
    		
    		// In a broadcast group, only moderators see the compose area.
    		if (curgrp.isBroadCast() && !curgrp.isModerator(curuser))
    		{
    			mMainPost.setVisibility(View.GONE);
    		}
    		else
    		{
    			mMainPost.setVisibility(View.VISIBLE);
    		}
    		
    		boolean ref = CooApplication.isRefresh(CooApplication.REFRESH_POSTS);
    		boolean newgroup = (mCurrentGroupID != curid);
    		// Any one of these three conditions rebuilds the list from the database.
    		boolean reset = isResetView();
    		 
    		
    		if (ref || newgroup || reset)
    		{    			
    			CooLogger.log("REFRESH POSTS : "+ref+" "+newgroup+" "+reset);
    			
    			mCurrentGroupID = curid;
    			
    			group curgroup = CooApplication.getInstance().getCurrentGroup();
    			
    			int groupid = curgroup.mGroupID;
    			ArrayList<baseobjects> postsorig = CooDatabase.getInstance().getAllPosts(groupid);    			
    			// The database results are copied into a new list before they go to the adapter.
    			ArrayList<baseobjects> posts = new ArrayList<baseobjects>();
    			
    			for (baseobjects bpp :postsorig)
    			{
    				posts.add(bpp);
    			}  
    			
    			mAdapter.setObjects(posts);		
    			mAdapter.notifyDataSetChanged();	    			
    			    			
    			setFragmentTitle(mCooApp.getCurrentGroup().mName);
    			
    			// Changing group discards any unsent text and picture that belong to the previous
    			// group.
    			if (newgroup)
    			{
    				mNewPost.setText("");
    				mPostFile = "";
    				mNewPostPic.setImageResource(R.drawable.coologo);
    				mNewPostPic.setVisibility(View.GONE);
    			}
    			
    			if (newgroup && (mAdapter.getCount()>0))
    			{    				
    				// The jump to the top is delayed 250 ms, so it runs after the list has taken
    				// the new data.
    				mListView.postDelayed(new Runnable()
    				{						
						@Override
						public void run()
						{								
							mListView.setSelection(0);									
						}
					}, 250);						
    			}	    			
    		}
    		
    		// Opening a group marks its unread posts as read and sets the refresh flag, but only
    		// when there were unread posts.
    		if (CooDatabase.getInstance().getAllUnreadPostsForGroup(curid) > 0)
    		{
    			CooDatabase.getInstance().setAllPostsReadForGroup(curid);
       			CooApplication.setRefresh();
    		}
    		
    		CooApplication.getInstance().checkUnreadmessages();
    	}
	}
	
	
	@Override
	public void onResume()
	{	
		super.onResume();	
		
		group gg = mCooApp.getCurrentGroup();
    	
		if (gg == null)
    	{
    		getMainActivity().setMainView(MainActivity.FRAG_GROUPS);
    	}
		else
		{		
			mCooApp.getDefaultTracker().setScreenName("Posts");
			mCooApp.getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
		
			getMainActivity().setKeyboardAdjust(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}		
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {	
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is cleared and built again on each call, so it always matches the current
		// group.
		menu.clear();
    	
    	SubMenu newmember = menu.addSubMenu("Add Member").setIcon(R.drawable.addcontactnew);
    	newmember.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	newmember.add("Add Contact");
    	newmember.add("Invite by link");    	
    	
    	group grp = CooApplication.getInstance().getCurrentGroup();    	 	
    	
    	// Add Event shows for any non-broadcast group; in a broadcast group it shows only to
    	// moderators.
    	if (!grp.isBroadCast() || (grp.isBroadCast() && grp.isModerator(CooApplication.getInstance().getUserID())))
    	{
	    	MenuItem newevent = menu.add("Add Event");
	    	newevent.setIcon(R.drawable.addeventnew);
	    	newevent.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	}
    	
    	MenuItem groupcalendar = menu.add("Group Calendar");
    	groupcalendar.setIcon(R.drawable.calendar);
    	groupcalendar.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);    	
    	
    	MenuItem info = menu.add("Group Info");
    	info.setIcon(R.drawable.info);
    	info.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);  	
    	
    	MenuItem markread = menu.add("Mark All Read");
    	markread.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);  
    	
    	MenuItem leave = menu.add("Leave Group");    	
    	leave.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);   	
    	    	 	
    }    	
	 
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Items are told apart by title, compared case-insensitively, so a change to a title
    	// string must also change the branch that matches it.
    	String action = (String) item.getTitle();
    	
    	if (action.equalsIgnoreCase("leave group"))
    	{
    		group gg = mCooApp.getCurrentGroup();
    		
    		int totmods = gg.countModerators();
    		int totusers = gg.countUsers();
    		
    		CooLogger.log("LEAVE GROUP MODS:"+totmods+" MEMS:"+totusers);
    		
    		// Blocks only a sole moderator of a group that still has other members. Example:
    		// moderator, 1 moderator, 3 users gives a toast; a moderator who is the only member
    		// may leave.
    		if (mCooApp.getCurrentGroup().isModerator(mCooApp.getUserID()) && (totmods ==1) && (totusers > 1))
    		{
    			Toast.makeText(this.getActivity(), "You are not allowed to leave the group as you are the only moderator and there are other members in the group. To leave the group, please first add another moderator", Toast.LENGTH_LONG).show();
    		}
    		else
    		{    		
	    		int userid = mCooApp.getUserID();
	    		int groupid = mCooApp.getCurrentGroup().mGroupID;
	    		
	    		// The server request comes first, then the refresh flag, then removal from the
	    		// local database, and only then the switch to the groups screen.
	    		DataApiManager.leaveGroup(userid, groupid);
	    		
	    		CooApplication.setRefresh();			
				
				CooDatabase.getInstance().leaveGroup(groupid);	
				
				((MainActivity)getActivity()).setMainView(MainActivity.FRAG_GROUPS);
    		}	    		
    	}
    	else if (action.equalsIgnoreCase("share.."))
        {
			group gg = mCooApp.getCurrentGroup();
       	 
			// The message carries the group name and join code.
			String message = "Join me on Coo!\n\nGroup : "+gg.mName+"\nCode  : "+gg.mCode;
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
        }
    	else if (action.equalsIgnoreCase("Add Event"))
        {
    		mCooApp.setEventFromCalendar(false);
    		mCooApp.setChosenGroup(mCooApp.getCurrentGroup().mGroupID);   		
    		
    		((MainActivity)getActivity()).setMainView(MainActivity.FRAG_NEWCALEVENT_POSTS);    		
        }
    	else if (action.equalsIgnoreCase("Invite by link"))
        {
			group gg = mCooApp.getCurrentGroup();
			
			// The invite text includes the group's join code twice, once in the download address
			// and once to type in by hand.
			String joinmessage = "I've discovered a cool new app called Coo – it’s like WhatsApp meets Google Calendar, and then some.\n\nI’ve created a private group for us called "+gg.mName+
           		       ". \n\nDownload the app at https://invite.example/joingroup?group="+gg.mCode+" or entering "+gg.mCode+" in your Coo app to join me!";				
           		
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, joinmessage);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
        }
    	else if (action.equalsIgnoreCase("Add Contact"))
        {
    		// Prepares the add-members flow for the current group with an empty selection, marked
    		// as not coming from new-group creation.
    		mCooApp.setNewGroup(mCooApp.getCurrentGroup());
    		mCooApp.setSelectedUsers(new ArrayList<user>());
    		mCooApp.setAllUserNotSelected();
    		mCooApp.setAddMembersFromNew(false);    		
    		
    		((MainActivity)getActivity()).setMainView(MainActivity.FRAG_ADDMEMBERS_POSTS);    		
        }
    	else if (action.equalsIgnoreCase("mark all read"))
        {
    		int groupid = mCooApp.getCurrentGroup().mGroupID;
    		
        	// Both messages and posts of the group are marked read, then update() is called at
        	// once with the refresh flag set, so the list rebuilds without waiting for another
        	// update.
        	CooDatabase.getInstance().setAllMessagesReadForGroup(groupid); 
        	CooDatabase.getInstance().setAllPostsReadForGroup(groupid);
       	 
          	CooApplication.setRefresh();
      		try
      		{
      			update("refresh");
      		} 
      		catch (Exception e) {}     	
        }
    	else if (action.equalsIgnoreCase("Group Info"))
		{
    		((MainActivity)getActivity()).setMainView(MainActivity.FRAG_GROUPINFO);
		}
    	else if (action.equalsIgnoreCase("Group Calendar"))
		{
    		// SHOW UPCOMING CALENDAR
    		if (CooApplication.getInstance().showUpcomingCalendar(1))
    		{
    			((MainActivity)getActivity()).setMainView(MainActivity.FRAG_GROUPCALENDAR_UPCOMING); 
    		}
    		else
    		{
    			((MainActivity)getActivity()).setMainView(MainActivity.FRAG_GROUPCALENDAR);	   
    		}    		
		}  
    	
    	// Returns true for every item, including titles that match no branch.
    	return true;
    }	
}

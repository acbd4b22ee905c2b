/*
 * User list adapter with an extra leading row: position 0 is a "plus" userview backed by a blank
 * user, and positions 1..n map to list entries 0..n-1. getCount and the view cache are both one
 * larger to hold that row. Each built row is cached by position, so later getView calls return the
 * same view. getAllSelectedUsers reads selection back from each user's mSelected field.
 */
package com.zensarix.social.fragments.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.user;

import java.util.ArrayList;

public class moduseradapter extends baseadapter
{
	public boolean mShowSelector = true;
	public boolean mShowRemove = false;
	public int mExcludeUser = -1;
	usercheckedlistener mContacts;
	boolean mAddGreyPlus = false;
	
	public moduseradapter(Context zContext, ArrayList<baseobjects> zUsers, usercheckedlistener zContacts)
	{
		super(zContext, zUsers);
		
		mContacts = zContacts;
	}
	
	
	public void setAddGreyPlus()
	{
		mAddGreyPlus = true;
	}
	
	@Override
	public long getItemId(int position)
	{
		// Every row, including the plus row, reports id 0.
		return 0;
	}
	
	@Override
	public int getCount()
	{
		return super.getCount()+1;
	}
	
	@Override
	public void setObjects(ArrayList<baseobjects> zObjects)
	{
		mObjects= zObjects;
		// The extra slot at index 0 holds the plus row.
		mCachedViews = new View[zObjects.size()+1];
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A cached row is returned unchanged, so later changes to mShowRemove, mShowSelector or
		// mSelected reach it only after setObjects resets the cache.
		if( mCachedViews[position] != null ) return mCachedViews[position];
		
		if( position == 0 )
		{
			userview plus = new userview( mContext, new user(), mContacts, true, false);
			mCachedViews[position] = plus;
		}
		else
		{
			// Shifted by one for the plus row, e.g. position 3 shows list entry 2.
			user uu = ((user)getItem(position-1));
			
			userview uv = new userview( mContext, uu, mContacts, false, false);
			// With the default -1, the remove button is hidden only for a user whose id equals -1.
			if( mShowRemove && uu.mUserID != mExcludeUser )
				uv.getRemoveButton().setVisibility(View.VISIBLE);
			else
				uv.getRemoveButton().setVisibility(View.GONE);
			
			if( uu.mSelected == 1 )
				uv.getToggleButton().setChecked(true);
			else
				uv.getToggleButton().setChecked(false);
			if( !mShowSelector )
				uv.getToggleButton().setVisibility(View.GONE);
			
			mCachedViews[position] = uv;
		}
		return mCachedViews[position];
	}
	
	public ArrayList<user> getAllSelectedUsers()
	{
		ArrayList<user> ret = new ArrayList<user>();
		for( baseobjects obj : mObjects )
		{
			user uu = (user)obj;
			if( uu.mSelected == 1)
				ret.add(uu);
		}
		
		return ret;
	}
	
	/**
	 * Same scan as above, also skipping the user whose id equals zExcept.
	 */
	public ArrayList<user> getAllSelectedUsers(int zExcept)
	{
		ArrayList<user> ret = new ArrayList<user>();
		for( baseobjects obj : mObjects )
		{
			user uu = (user)obj;
			if( uu.mSelected == 1  && uu.mUserID != zExcept )
				ret.add(uu);
		}
		
		return ret;
	}
}

/*
 * User list adapter that wraps each user in a userview, sets the row's remove button and selection
 * toggle from the adapter's flags and the user's mSelected value, then caches the row by position.
 * Row ids are user ids. The selection getters scan the whole list on each call, so they reflect
 * the users' current mSelected values.
 */
package com.zensarix.social.fragments.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.user;

import java.util.ArrayList;

public class useradapter extends baseadapter
{
	public boolean mShowSelector = true;
	public boolean mShowRemove = false;
	public int mExcludeUser = -1;
	usercheckedlistener mContacts;
	/**
	 * Passed to every userview; the three-argument constructor leaves it false.
	 */
	boolean mColorOutline = false;
	
	public useradapter(Context zContext, ArrayList<baseobjects> zUsers, usercheckedlistener zContacts, boolean zColorOutline)
	{
		super(zContext, zUsers);
		
		mContacts = zContacts;
		mColorOutline = zColorOutline;
	}
	
	public useradapter(Context zContext, ArrayList<baseobjects> zUsers, usercheckedlistener zContacts)
	{
		this( zContext, zUsers, zContacts, false );
	}
	
	@Override
	public long getItemId(int position)
	{
		user uu = (user)getItem(position);
		return uu.mUserID;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A cached row keeps its remove and toggle state until setObjects clears the cache, even
		// if the flags or mSelected change.
		if( mCachedViews[position] != null ) return mCachedViews[position];

		user uu = ((user)getItem(position));
		
		userview uv = new userview( mContext, uu, mContacts,false, mColorOutline);
		// Example: with mShowRemove on and mExcludeUser 12, every row shows a remove button except
		// user 12's.
		if( mShowRemove && uu.mUserID != mExcludeUser )
			uv.getRemoveButton().setVisibility(View.VISIBLE);
		else
			uv.getRemoveButton().setVisibility(View.GONE);
		
		// Only mSelected == 1 checks the toggle; any other value unchecks it.
		if( uu.mSelected == 1 )
			uv.getToggleButton().setChecked(true);
		else
			uv.getToggleButton().setChecked(false);
		// The toggle is hidden only when mShowSelector is off; its checked state is still set
		// above.
		if( !mShowSelector )
			uv.getToggleButton().setVisibility(View.GONE);
		
		mCachedViews[position] = uv;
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
	 * Keeps only users with mSelected == 1 whose id differs from zExcept.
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

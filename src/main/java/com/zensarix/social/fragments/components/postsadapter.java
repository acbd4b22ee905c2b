/*
 * Adapter that shows posts as postsview rows, building each row once and caching it by position.
 * Row ids are post ids. The Activity is kept separately because postsview takes an Activity rather
 * than a Context.
 */
package com.zensarix.social.fragments.components;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.post;

import java.util.ArrayList;

public class postsadapter extends baseadapter
{
	Activity mActivity;
	
	public postsadapter(Activity zContext)
	{
		super(zContext);
		
		mActivity = zContext;
	}
	
	public postsadapter(Activity zContext, ArrayList<baseobjects> zPosts)
	{
		super(zContext, zPosts);
		
		mActivity = zContext;
	}
	
	@Override
	public long getItemId(int position)
	{
		post pp = (post)getItem(position);
		return pp.mPostID;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A cached row keeps the unread counts and latest message it was built with until
		// setObjects resets the cache.
		if( mCachedViews[position] != null ) return mCachedViews[position];
		
		post pp = ((post)getItem(position));
		
		postsview pv = new postsview( mActivity, pp );
		mCachedViews[position] = pv;
		return mCachedViews[position];
	}
}

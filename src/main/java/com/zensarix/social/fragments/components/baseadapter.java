/*
 * Abstract list adapter that holds a list of baseobjects plus an array of cached row views,
 * leaving subclasses to build each row in getView. setObjects swaps the list and allocates a cache
 * sized to it, so the cache length matches the list only as of the last setObjects call.
 */
package com.zensarix.social.fragments.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zensarix.social.database.objects.baseobjects;

import java.util.ArrayList;

abstract public class baseadapter extends BaseAdapter
{
	protected Context mContext;
	protected ArrayList<baseobjects> mObjects = new ArrayList<baseobjects>();
	protected View[] mCachedViews;
	
	public baseadapter(Context zContext, ArrayList<baseobjects> zObjects)
	{
		super();
		
		mContext = zContext;
		
		setObjects(  zObjects );
	}
	
	public baseadapter(Context zContext)
	{
		this(zContext, new ArrayList<baseobjects>());
	}
	
	public void setObjects(ArrayList<baseobjects> zObjects)
	{
		mObjects= zObjects;
		// A new array drops every cached row, so views built for the previous list are never
		// returned again.
		mCachedViews = new View[zObjects.size()];
	}
	
	public ArrayList<baseobjects> getCurrentObjects()
	{
		return mObjects;
	}
	
	@Override
	public int getCount()
	{
		return mObjects.size();
	}

	@Override
	public Object getItem(int position)
	{
		// An empty list yields null for any position; for a non-empty list an out-of-range
		// position reaches ArrayList.get, which throws.
		return (mObjects.size() < 1 )? null : mObjects.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public abstract View getView(int position, View convertView,
			ViewGroup parent);
}

/*
 * List adapter that turns group objects into groupview rows and uses each group's ID as the item
 * ID. Built views are cached per position in mCachedViews and reused, except position 0, which is
 * rebuilt on each getView call; convertView is ignored.
 */
package com.zensarix.social.fragments.groups;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.fragments.components.baseadapter;

import java.util.ArrayList;

public class groupadapter extends baseadapter {

	/**
	 * Passed to each groupview; the one-argument constructor leaves it false.
	 */
	boolean mChooseOnly = false;
	Activity mActivity;
	
	public groupadapter(Activity zActivity){
		super(zActivity);
		mActivity = zActivity;
	}
	public groupadapter(Activity zActivity, ArrayList<baseobjects> zGroups, boolean zChooseOnly){
		super(zActivity,zGroups);
		mChooseOnly = zChooseOnly;
		mActivity = zActivity;
	}
	
	@Override
	public long getItemId(int position) {
		group gg = (group)getItem(position);
		return gg.mGroupID;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (mCachedViews[position] == null || position == 0){
			group gg = (group)getItem(position);
			groupview gv = new groupview(mContext,gg,mChooseOnly,mActivity);
			mCachedViews[position] = gv;
		}
		return mCachedViews[position];
	}
	
}

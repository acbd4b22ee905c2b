package com.zensarix.social.fragments.components;

/**
 * Callbacks from user rows for selection, the grey plus button and removal.
 */
public interface usercheckedlistener
{

	void userSelected(boolean selected, int groupid, String name);
	void GreyButtonPressed(int groupid);
	void userRemoved(int uid);
}

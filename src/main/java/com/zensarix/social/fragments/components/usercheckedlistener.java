/*
 * Callback interface that both user adapters hand to every userview they build.
 */
package com.zensarix.social.fragments.components;

public interface usercheckedlistener
{

	void userSelected(boolean selected, int userid, String name);
	void GreyButtonPressed(int userid);
	void userRemoved(int uid);
}

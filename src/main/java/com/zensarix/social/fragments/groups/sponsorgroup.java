/*
 * A pseudo-group standing for the sponsor tile, with placeholder text and URL, inactive by
 * default.
 */
package com.zensarix.social.fragments.groups;

import com.zensarix.social.database.objects.group;

public class sponsorgroup extends group {

	/**
	 * Negative id that the grid code compares against to spot the sponsor.
	 */
	public static final int SPONSOR_GROUPID = -100;

	public String mTagLine ="TAG";
	public String mLine1 = "LINE1";
	public String mLine2 = "LINE2";
	public String mURL = "www.sponsor.example";
	
	public int mActive = 0;

	public sponsorgroup() {

		mGroupID = SPONSOR_GROUPID;
		mName = "Sponsors";
		mDescriptor = "The Coo Sponsors. Get great deals.";
		mIcon = "default/groupicons/5.jpg";
		
		
	}

}

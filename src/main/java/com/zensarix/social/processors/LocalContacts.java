/*
 * Refreshes the phone contacts held by the application when a SCRAPE_LOCAL_CONTACTS message
 * arrives. It first publishes the contacts already stored in CooDatabase to the CooApplication, so
 * the app holds the saved list before the device is read. It then reads the device contacts
 * through the ContentResolver, replaces the stored rows with them, publishes the list read back
 * from the database and broadcasts a refresh notice.
 */
package com.zensarix.social.processors;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zensarix.social.CooApplication;
import com.zensarix.social.contacts.contactmanager;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.phonecontact;
import com.zensarix.social.gcm.CooSocialPreferences;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.messages.Message;
import com.zensarix.social.util.messages.MessageProcessor;

import java.util.ArrayList;

public class LocalContacts extends MessageProcessor {

	
	CooApplication mCooApp;
	Context mContext;
	
	public static final String LOCAL_CONTACTS_SCRAPE = "SCRAPE_LOCAL_CONTACTS";
	
	//Do we make the group contain all phone contacts
	public boolean mSyncLocalContactsGroup = true; 
	//Do we make the global contact folder contain all phone contacts
	public boolean mSyncLocalContactsGlobal = true;
	
	
	public LocalContacts(CooApplication zApp ){
		mContext = zApp.getApplicationContext();
		mCooApp = zApp;
	}
	
	@Override
	protected void processMessage(Message zMessage) throws Exception {
	
		if( zMessage.getMessageType().equals( LOCAL_CONTACTS_SCRAPE )){
			CooLogger.log("SCRAPE LOCAL CONTACTS!!");
			
			//Publish the stored contacts first.
			ArrayList<phonecontact> contacts = CooDatabase.getInstance().getAllPhoneContacts();
			ArrayList<baseobjects> phusers = phonecontact.convertToUsers( contacts );
			mCooApp.setPhoneContacts( phusers );
			
			//Scrape contacts from phone.
			ArrayList<baseobjects> phonecontacts;
			// The device is read before the table is cleared, so if this read throws, the stored
			// contacts and the published list stay as they were.
			phonecontacts = contactmanager.getPhoneContacts( mContext.getContentResolver() );
			//Save contacts to database.
			
			//Clear previous contacts.
			CooDatabase.getInstance().clearAllPhoneContacts();
			
			ArrayList<phonecontact> newcontacts = phonecontact.convertToContacts( phonecontacts );
			// If an insert throws, the loop stops, and the table keeps only the contacts inserted
			// before it, because the old rows were already cleared.
			for( phonecontact ph : newcontacts ){
				ph.doInsertSQL( CooDatabase.getDB() );
			}
			
			// The published list is rebuilt from the database rather than from phonecontacts, so
			// it matches exactly what was stored.
			phusers = phonecontact.convertToUsers( CooDatabase.getInstance().getAllPhoneContacts() );
			mCooApp.setPhoneContacts( phusers );
			CooLogger.log("Scrape phone contacts.. done");
			updateMyActivity();

		}
		
	}

	/**
	 * Sends the same local NEW_GCM_MESSAGE broadcast as the other processors, with the text "Local
	 * pager done!".
	 */
	protected void updateMyActivity(){
		CooApplication.setRefresh();
		Intent ii = new Intent(CooSocialPreferences.NEW_GCM_MESSAGE);
		ii.putExtra("message", "Local pager done!");
		LocalBroadcastManager.getInstance( CooApplication.getInstance().getApplicationContext() ).sendBroadcast(ii);
	}
	
}

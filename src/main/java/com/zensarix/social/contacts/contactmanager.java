/*
 * Builds user lists for the contact screens from two sources: the app database and the phone's
 * contacts provider. getPhoneContacts reads every phone contact, gathers its emails and numbers,
 * and turns each contact that has a name and at least one detail into a user. The merging methods
 * then combine database users with the application's cached phone contacts. They set the
 * mValidGroupUser and mValidPhoneContact flags in place on those shared objects, drop phone
 * contacts whose email matches the app user's, and sort by lower-cased first name.
 * startContactPage opens the contact screen with a user's details in a Bundle.
 */
package com.zensarix.social.contacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.zensarix.social.CooApplication;
import com.zensarix.social.activities.ContactPage;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.util.CooLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class contactmanager 
{
	/** Access all phone contacts, extracting their first name and email for all contacts.
	 * 
	 */
  public static ArrayList<baseobjects> getPhoneContacts(ContentResolver zContent)
  {
  	ArrayList<baseobjects> users = new ArrayList<baseobjects>();
    // Queries every contact with no projection or filter; each row's _ID then selects that
    // contact's email and phone data rows.
    Cursor cur = zContent.query(ContactsContract.Contacts.CONTENT_URI,
              null, null, null, null);
    while (cur.moveToNext()) 
    {
    	user uu = new user();
    	
        String id = cur.getString(
                cur.getColumnIndex(ContactsContract.Contacts._ID));
        String name = "";
        String photo = "";
        Cursor curemail = zContent.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            	null,
            	ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
            	new String[]{id}, null);
        while (curemail.moveToNext()) 
        {
        	// The name comes from the first email row and loses every character other than
        	// letters, digits, space, @, . and +; for example, José O'Neil becomes Jos ONeil.
        	if (name.equals(""))
        	{
            name = curemail.getString(curemail.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            name = name.replaceAll("[^A-Za-z0-9 @.+]", "");
        	}
        	// getString can return null, so later rows are tried while the photo is still null or
        	// empty.
        	if (photo == null || photo.equals(""))
        	{
        		photo = curemail.getString(curemail.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.PHOTO_THUMBNAIL_URI));
        	}
        	String email = curemail.getString(curemail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        	// Rows without an @ are skipped, but only after the name and photo were read from
        	// them.
        	if (email.indexOf("@") == -1)
        	{
        		continue;
        	}
        	if (!checkStringList(uu.mAllPhoneBookDetails, email))
        	{
        		uu.mAllPhoneBookDetails.add(email);
        	}
        }
        curemail.close();
 
        Cursor curphone = zContent.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            	null,
            	ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
            	new String[]{id}, null);
        while (curphone.moveToNext()) {
         String phone = curphone.getString(curphone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
         // Only rows whose HAS_PHONE_NUMBER reads 1 supply a number; the name is taken here only
         // if no email row gave one.
         if(phone.equals("1"))
         {
        	 if (name.equals(""))
        	 {
        		 name = curphone.getString(curphone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        		 name = name.replaceAll("[^A-Za-z0-9 @.+]", "");
        	 }
        	 phone = curphone.getString(curphone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        	 if (!checkStringList(uu.mAllPhoneBookDetails, phone))
         	{
        		uu.mAllPhoneBookDetails.add(phone);
         	}
         }
        }
        curemail.close();
        curphone.close();
        name = name.trim();
        // A contact is kept only if its trimmed name is non-empty and it has at least one email or
        // number.
        if (!name.equals("") && uu.mAllPhoneBookDetails.size() > 0)
        {
        	CooLogger.log("Adding Phone Contact : " + name + " " + uu.mAllPhoneBookDetails.toString());
        	uu.mFirstName = name;
        	uu.mKnownAs = "Phone Contact";
        	// Email and phone stay empty because the details live in mAllPhoneBookDetails; the
        	// contact is keyed by its provider _ID in mPhoneID, with mUserID set to -1.
        	uu.mEmail = "";
        	uu.mPhoneNumber = "";
        	uu.mUserID = -1;
        	uu.mPhoneID = id;
        	uu.mValidPhoneContact = true;
        	uu.mValidGroupUser = false;
        	
        	Random rr = new Random();
        	if (photo != null && !photo.equals(""))
        	{
        		uu.mProfilePic = photo;
        	}
        	else
        	{
        		// nextInt(16) + 1 picks one of Profile1 to Profile16 when there is no thumbnail.
        		int rand = rr.nextInt(16) + 1;
        		uu.mProfilePic = "default/images/Profile" + rand + ".png";
        	}
      		// nextInt(9) + 1 gives one of Family1 to Family9.
      		int rand = rr.nextInt(9) + 1;
      		uu.mBackgroundPic = "default/images/Family" + rand + ".png";
      		
      		String origname = uu.mFirstName;
      		// A name that matches an already added contact, ignoring case, gets a suffix built
      		// from the original name. For example, if Anna and Anna (2) exist, the check succeeds
      		// twice and the new contact becomes Anna (3). Past (19) the name is kept even if it is
      		// still a duplicate.
      		for (int i=2;i<20;i++)
      		{
      			if (checkUserListForDoubles(users, uu))
      			{
      				uu.mFirstName = origname+" ("+i+")";
      			}
      			else
      			{
      				break;
      			}
      		}
      		
        	users.add(uu);
        }
    }
    cur.close();
    return users;
   }
  
  /**
   * Casts each entry to user and returns true on the first first-name match that ignores case.
   */
  public static boolean checkUserListForDoubles(ArrayList<baseobjects> users, user zCheck)
  {
		for (baseobjects obj : users)
		{
			user uu = (user)obj;
			if (uu.mFirstName.equalsIgnoreCase(zCheck.mFirstName))
			{
				return true;
			}
		}
		return false;
  }

   public static boolean checkStringList(ArrayList<String> zDetails, String zCheck)
   {
       String check = zCheck.toLowerCase().trim();
   		for (String det : zDetails)
   		{
   			if (det.toLowerCase().trim().equalsIgnoreCase(check))
   			{
   				return true;
   			}
   		}
   		return false;
   }
   
   /** Return all available users.
    * 
    * This will return users from the coo database, and also the phone's contact database depending
    * on if the global or group sync options have been selected.
    * 
    * @return list of all available users to show on the client.
    */
   public static ArrayList<baseobjects> getAllUsers()
   {
	   // Defaults to the global view, which reads mSyncLocalContactsGlobal.
	   return getAllUsers(true);
   }
   
   public static ArrayList<baseobjects> getAllUsers(boolean zGlobal)
   {
	   	ArrayList<baseobjects> users = new ArrayList<baseobjects>();
    	CooApplication capp = CooApplication.getInstance();
    	// Database users come first and are flagged as group users, with the flags written onto
    	// the returned objects themselves.
    	ArrayList<baseobjects> database = CooDatabase.getInstance().getAllusers(capp.getUserID());
    	ArrayList<baseobjects> phoneUsers = capp.getPhoneContacts();
    	for (baseobjects obj : database)
    	{
    		user uu = (user)obj;
    		uu.mValidGroupUser = true;
    		uu.mValidPhoneContact = false;
        	users.add(obj);
    	}
    			
    	boolean addphone;
    			
    	// whether we add the phone contacts depends on if we are in global or a specific group or group. This is taken
    	// from the local contacts manager.
    	if (zGlobal)
    	{
    		// The sync setting for the requested view decides whether phone contacts are merged in
    		// at all.
    		addphone = capp.getLocalContactManager().mSyncLocalContactsGlobal;
    	}
    	else
    	{
    		addphone = capp.getLocalContactManager().mSyncLocalContactsGroup;
    	}
    	if (addphone)
    	{
	    	String email = capp.getApplicationUser().mEmail;
	    	for (baseobjects obj : phoneUsers)
	    	{
	    		user uu = (user)obj;
	    		uu.mValidGroupUser = false;
	    		uu.mValidPhoneContact = true;
	    		// A phone contact is left out when its mEmail equals the application user's email,
	    		// ignoring case.
	    		if (!uu.mEmail.equalsIgnoreCase(email))
	    		{
	    			users.add(obj);
	    		}
	    	}
    	}
    	
    	// Database and phone users interleave in one sort by lower-cased first name; compareTo
    	// orders by character code, so names starting with digits or spaces come before letters.
    	Collections.sort(users, 
    		new Comparator<baseobjects>()
    		{
				public int compare(baseobjects zBase1, baseobjects zBase2)
				{
					user u1 = (user)zBase1;
					user u2 = (user)zBase2;

					return (u1.mFirstName.toLowerCase().compareTo(u2.mFirstName.toLowerCase()));
				}
    		});
    	return users;
   }
   
/** Returns all contacts from within the Coo database and from the local phone's contact list.
 * 
 * @return a list of all contacts for the phone, regardless of group or global views.
 */
   public static ArrayList<baseobjects> getCooPhoneUsers()
   {
	   	// Same merge as getAllUsers, but phone contacts are included regardless of the sync
	   	// settings.
	   	ArrayList<baseobjects> users = new ArrayList<baseobjects>();
    	CooApplication capp = CooApplication.getInstance();
    	ArrayList<baseobjects> database = CooDatabase.getInstance().getAllusers(capp.getUserID());
    	ArrayList<baseobjects> phoneUsers = capp.getPhoneContacts();
    	for (baseobjects obj : database)
    	{
    		user uu = (user)obj;
    		uu.mValidGroupUser = true;
    		uu.mValidPhoneContact = false;
        	users.add(obj);
    	}
    	
    	String email = capp.getApplicationUser().mEmail;
    	for (baseobjects obj : phoneUsers)
    	{
    		user uu = (user)obj;
    		uu.mValidGroupUser = false;
    		uu.mValidPhoneContact = true;
    		if (!uu.mEmail.equalsIgnoreCase(email))
    		{
    			users.add(obj);
    		}
    	}
    	
    	Collections.sort(users, 
    		new Comparator<baseobjects>()
    		{
				public int compare(baseobjects zBase1, baseobjects zBase2)
				{
					user u1 = (user)zBase1;
					user u2 = (user)zBase2;

					return (u1.mFirstName.toLowerCase().compareTo(u2.mFirstName.toLowerCase()));
				}
    		});
    	return users;
   }
   

	/** Get a list of all selected users from the coo database and the phone's local contact list.
	 * 
	 * @return a list of all users that are marked as selected.
	 */
   public static ArrayList<user> getAllSelectedUsers()
   {
	   	ArrayList<user> users = new ArrayList<user>();
    	CooApplication capp = CooApplication.getInstance();
    	ArrayList<baseobjects> database = CooDatabase.getInstance().getAllusers(capp.getUserID());
    	ArrayList<baseobjects> phoneUsers = capp.getPhoneContacts();
    	// Keeps users whose mSelected is 1, database users before phone contacts, without sorting
    	// or changing their flags.
    	for (baseobjects obj : database)
    	{
    		user uu = (user)obj;
    		if (uu.mSelected == 1)
    		{
    			users.add(uu);
    		}
    	}
    			
    	for (baseobjects obj : phoneUsers)
    	{
    		user uu = (user)obj;
    		if (uu.mSelected == 1)
    		{
    			users.add(uu);
    		}
    	}
    	return users;
   }
   
   public static user getPhoneUser(String zUsername)
   {
	   // Searches only the cached phone contacts, matching the first name exactly and
	   // case-sensitively; returns the first match, or null if there is none.
	   ArrayList<baseobjects> users = CooApplication.getInstance().getPhoneContacts();
		for (baseobjects obj : users)
		{
			user uu = (user)obj;
			if (uu.mFirstName.equals(zUsername))
			{
				return uu;
			}
		}
		return null;
   }
   
   public static void startContactPage(Activity zActivity, user zUser)
   {
	   // For a user built by getPhoneContacts, the ID passed is -1 and the email and phone are
	   // empty strings.
	   startContactPage(zActivity, zUser.mFirstName, zUser.mUserID, zUser.mEmail, zUser.mPhoneNumber);
   }
   
   public static void startContactPage(Activity zActivity, String zUsername, int zUserID, String zEmail, String zPhone)
   {
		Bundle b = new Bundle();
		b.putString("username", zUsername);
		b.putInt("userid", zUserID);     
		b.putString("email", zEmail);     
		b.putString("phone", zPhone);     
		Intent contact = new Intent(zActivity, ContactPage.class);
		contact.putExtras(b);
		// The RESULT_CONTACTPAGE request comes back to the calling activity's onActivityResult.
		zActivity.startActivityForResult(contact, MainActivity.RESULT_CONTACTPAGE);
   }
}

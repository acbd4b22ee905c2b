/*
 * Fetches one page of a group's posts, calendar entries and messages from the server and merges
 * them into the local database, keeping unread flags from the caller's earlier lists.
 * processMessage unpacks the group id, start offset and old lists from a PAGER_REFRESHPOSTS
 * message, runs doPagerFunc and then broadcasts a refresh. doPagerFunc parses the response, builds
 * lists of posts and messages without duplicate ids, inserts them with their unread flags, and
 * finally updates the details of each post.
 */
package com.zensarix.social.processors;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.zensarix.social.CooApplication;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.message;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.gcm.CooSocialPreferences;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.messages.Message;
import com.zensarix.social.util.messages.MessageProcessor;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PagerProcessor extends MessageProcessor {

	public final static String PAGER_REFRESHPOSTS = "PAGER_REFRESHPOSTS";
	
	@Override
	protected void processMessage(Message zMessage) throws Exception {
	
		if( zMessage.getMessageType().equals( PAGER_REFRESHPOSTS )){
			int groupid = zMessage.getInteger("groupid");
			int startnum = zMessage.getInteger( "startnum" );
			ArrayList<post> oldposts = (ArrayList<post>) zMessage.getObject( "oldposts" );
			ArrayList<message> oldmessages = (ArrayList<message>) zMessage.getObject( "oldmessages" );		
			doPagerFunc( groupid , startnum , oldposts , oldmessages );
			updateMyActivity();
		}
	}
	
	/**
	 * The method is synchronized, so one instance never merges two pages at the same time.
	 */
	public synchronized void doPagerFunc( int zGroupID , int zStartNum, ArrayList<post> zOldPosts , ArrayList<message> zOldMessages ) throws IOException, JSONException{
	
		CooDatabase cdb = CooDatabase.getInstance();
		String resp = DataApiManager.doGETRequest( DataApiManager.getCooSocialURL() + "getdata?function=getpostspager&groupid=" + zGroupID + "&startnum=" + zStartNum );

		// The response must be a JSON array whose first three elements are arrays: index 0 holds
		// calendar entries, index 1 posts and index 2 messages. Any other shape throws
		// JSONException.
		JSONArray jarray = new JSONArray( resp );
		JSONArray cals = jarray.getJSONArray(0);
		JSONArray posts = jarray.getJSONArray(1);
		JSONArray messages = jarray.getJSONArray(2);
		
		ArrayList<post> dbposts = new ArrayList<post>();
		ArrayList<message> dbmess = new ArrayList<message>();
		
		CooLogger.log( "POSTSPAGER Add Posts : " + posts.length());
		CooLogger.log( "POSTSPAGER Add Messages : " + messages.length() );
		
		int userid = CooApplication.getInstance().getUserID();
		
		int gnum = posts.length();
		for (int i = 0; i < gnum; i++) {
			post pp = new post(posts.getJSONObject(i));
			// Any stored copy of each page post is deleted before it is written again. Regular
			// posts get mVisible 1, and calendar entries get mVisible 0.
			cdb.deletePost(pp.mPostID);			
			pp.mVisible = 1;
			// The first occurrence of a post id wins. Because posts are added before calendar
			// entries, a calendar entry with the same id as a regular post is dropped.
			if( !checkForPost( dbposts , pp ) ){
				dbposts.add(pp);
			}
		}
	
		gnum = cals.length();
		for (int i = 0; i < gnum; i++) {
			post pp = new post(cals.getJSONObject(i));
			pp.mVisible = 0;
			
			if( !checkForPost( dbposts , pp ) ){
				dbposts.add(pp);
			}
		}
		
		gnum = messages.length();
		for( int i = 0 ; i < gnum ; i++){
			message mm = new message(messages.getJSONObject(i));
			
			if( checkForMessage(dbmess, mm )){
				CooLogger.log("DUPLICATE MESSAGE IN LIST!!");
			}
			else{
				// Messages already in the database are skipped, unlike posts, which are deleted
				// and written again.
				if( cdb.getMessage(mm.mMessageID)==null) {
					dbmess.add(mm);
				}
			}
		}		
		
		
		SQLiteDatabase db = CooDatabase.getDB();
		
		boolean fromuser;
		post old;
		message msg;
		
		//Set the unread flags and insert the posts and messages
		for( post pp : dbposts ){
			fromuser = pp.mUserID == userid;
			pp.mUnread = 1;
			old = getPost( pp.mPostID , zOldPosts );
			if( old != null ){
				pp.mUnread = old.mUnread;
			}			
			
			// Unread starts at 1, is copied from a matching old post, and is then forced to 0 for
			// the user's own posts or for any page after the first. For example, with startnum 20,
			// every post is stored as read.
			if( fromuser|| zStartNum>0){
				pp.mUnread = 0;
			}
			pp.insertSQLite( db );
		}	
		
		for( message mm : dbmess ){
			fromuser = mm.mUserID == userid;
			// On the first page (startnum 0), messages follow the same unread rule as posts. On
			// later pages, every message is stored as read.
			if( zStartNum==0 ){
				mm.mUnread = 1;
				msg = getMessage( mm.mMessageID , zOldMessages );
				if( msg != null ){
					mm.mUnread = msg.mUnread;
				}		
				
				if( fromuser ){
					mm.mUnread = 0;
				}
				mm.insertSQLite( db );
			}else{
				mm.mUnread = 0;
				mm.insertSQLite( db );
			}
		}
		
		//Update the details of all the posts.
		for( post pp : dbposts ){
			// This runs as a separate pass after all posts and messages are inserted, once for
			// each post in dbposts.
			cdb.updatePostDetails(pp.mDateCreated, pp.mGroupID, pp.mPostID, db);
		}	
	}
	
		
	protected void updateMyActivity(){
		CooApplication.setRefresh();
		Intent ii = new Intent(CooSocialPreferences.NEW_GCM_MESSAGE);
		ii.putExtra("message", "Local pager done!");
		LocalBroadcastManager.getInstance( CooApplication.getInstance().getApplicationContext() ).sendBroadcast(ii);
	}

	/**
	 * Compares ids with a linear scan, so deduplicating a page takes time quadratic in its size.
	 */
	public boolean checkForPost( ArrayList<post> zList , post zCheck ){
		for( post pp: zList ){
			if( pp.mPostID == zCheck.mPostID ){
				return true;
			}
		}
		return false;
	}
	
	public boolean checkForMessage( ArrayList<message> zList , message zCheck ){
		for( message mm: zList ){
			if( mm.mMessageID == zCheck.mMessageID ){
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Returns the first post with the id, or null if there is none. zAllPosts must not be null, or
	 * the loop throws.
	 */
	private post getPost( int zPostID , ArrayList<post> zAllPosts ){
		for( post pp : zAllPosts ){
			if( pp.mPostID == zPostID ){
				return pp;
			}
		}
		return null;
	}
	
	private message getMessage( int zMessageID , ArrayList<message> zAllMessages ){
		for( message mm : zAllMessages ){
			if( mm.mMessageID == zMessageID ){
				return mm;
			}
		}
		return null;
	}
	
	
	
}

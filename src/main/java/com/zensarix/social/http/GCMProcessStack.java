/*
 * Handles push messages of type GCM_MESSAGE by parsing the JSON payload, switching on its
 * "function" field to change local posts, messages, calendar events, groups or the user, and then
 * choosing to run a data refresh, broadcast to a visible activity, or show a system notification.
 * processMessage sets local flags (refresh, refreshcalendar, notify, groupid, uniqueid) inside one
 * try block and acts on them only after it. checkInGroup and checkUserTopic gate most branches,
 * and when they fail they unsubscribe from that group's or user's topic. The static LAST_UNIQUEID
 * is shared by all instances and stops the same notification id from being shown twice in a row.
 */
package com.zensarix.social.http;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.calendarevent;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.message;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.gcm.CooSocialPreferences;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.messages.Message;
import com.zensarix.social.util.messages.MessageProcessor;
import com.google.android.gms.gcm.GcmPubSub;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class GCMProcessStack.
 */
public class GCMProcessStack extends MessageProcessor
{
	
	/** The Constant GCM_MESSAGE. */
	public final static String GCM_MESSAGE = "GCM_MESSAGE";
	
	
	/** The main activity. */
	public MainActivity mMainActivity = null;
	
	/** The m context. */
	Context mContext;
	
	/** The m data update. */
	CooDataUpdater mDataUpdate;
	
	/** The m application. */
	CooApplication mApplication;
	
	/** The last unique id. */
	public static String LAST_UNIQUEID = "123";
	/**
	 * Constructor GCMProcessStack.
	 *
	 */
	public GCMProcessStack(CooApplication zApp)
	{
		mApplication=zApp;
		mContext = zApp.getApplicationContext();
		// One updater is built here and reused for every refresh; setDetails must be called before
		// each run() to load the group, payload, activity and pager for that message.
		mDataUpdate = new CooDataUpdater(mApplication,CooDataUpdater.GROUPID_REFRESH , "NO_MESSAGE" );
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.zensarix.social.util.messages.MessageProcessor#processMessage(com.zensarix.social.util.messages.Message)
	 */
	@Override
	protected void processMessage( Message zMessage ) throws Exception
	{
		String messtype = zMessage.getMessageType();
		// Messages of any other type are ignored with no logging.
		if(messtype.equals(GCM_MESSAGE))
		{
			String username = zMessage.getString("from");
			String payload = zMessage.getString("message");
			boolean refresh=false;
			boolean refreshcalendar=false;
			boolean notify = false;
			String notifymessage = "";
			// The default equals LAST_UNIQUEID's starting value; every branch that sets notify
			// also replaces it with a real id.
			String uniqueid = "123";
			// Stays -1 for branches that never set it, and is then passed as-is to
			// UpdateLocalcalendar and setDetails.
			int groupid = -1;
			int pager = 0;
			JSONObject json;
			String function = "";
			try
			{
				json = new JSONObject(payload);
				// getString throws if "function" is absent; the catch below logs it and drops the
				// whole message.
				function = json.getString("function"); 
				CooLogger.log(  "GCM Message ["  + function +"] " + username +" " +payload);
				
				// Fallback text, replaced by the branches that build a readable notification line.
				notifymessage = function + " : " + json.toString();
				
					if(function.equalsIgnoreCase("newpost") )
					{
						
						post pp = new post(json);
						pp.mVisible=1;
						groupid = pp.mGroupID;
						// A false result has already unsubscribed from this group's topic, so
						// nothing is stored.
						if(checkInGroup(groupid) == false)
						{
							return;//not a member of this group
						}
						
						// A post that is already stored only has its visibility saved again and
						// raises no notification.
						if(CooDatabase.getInstance().checkForPost(pp.mUniqueID))
						{
							pp.updatePostVisibility(CooDatabase.getDB());	
						}
						else
						{
							// Posts by someone else are stored as unread; the user's own posts are
							// stored as read and notify is cleared below.
							boolean newpost = ( mApplication.getUserID() != pp.mUserID);
							
							pp.mUnread = 0;
							if(newpost )
							{
								pp.mUnread = 1;
							}
							
							CooDatabase.getInstance().addPost(pp);
							notify = true;
							notifymessage = pp.mPosterName + ": " + pp.mDataString;
							uniqueid = pp.mUniqueID;
							if(mApplication.getUserID() == pp.mUserID)
								notify=false;				
						}
					}
					else if(function.equalsIgnoreCase("newmessage") )
					{
						message msg = new message(json);
						groupid = msg.mGroupID;
						boolean piccie = false;
						
						
						// A non-empty picture field changes the notification text to "Shared
						// Image" instead of the message body.
						if(msg.mPicture.equals("") == false)
							piccie=true;
						if(checkInGroup(groupid))
						{
								post pp = CooDatabase.getInstance().getPost(msg.mPostID);
								// An unknown parent post forces a full refresh, and this also
								// disables the duplicate-message return below.
								if(pp==null)
								{
									refresh=true;
								}
								else if(pp.mVisible==0)
								{
									pp.mVisible=1;
									pp.updatePostVisibility(CooDatabase.getDB());
								}
								
								// Returns early only for a message that is already stored when its
								// parent post was present locally.
								if(CooDatabase.getInstance().checkForMessage(msg.mUniqueID) && !refresh)
								{
									
									return;
								}
								else
								{
									boolean newmess = ( mApplication.getUserID() != msg.mUserID);
									msg.mUnread = 0;
									if(newmess )
									{
										msg.mUnread = 1;
									}
									
									CooDatabase.getInstance().addMessage(msg);
									// Compares the server's count with the local count for the
									// post, e.g. totalmessages 5 with 4 stored locally triggers a
									// refresh. A missing field throws after addMessage, so the
									// message is kept but nothing after the try runs.
									int numofmessages = json.getInt("totalmessages");
									  int messagenum = CooDatabase.getInstance().getMessageNum( msg.mPostID );
									  if(messagenum !=numofmessages)
									  {
										  CooLogger.log("Message Number Discrepancy ! tot:" + messagenum + " cur:"+ numofmessages);
										  refresh=true;
									  }
									  notify = true;
									  uniqueid = msg.mUniqueID;
									  if(piccie)
									  {
										  notifymessage = msg.mSenderName + ": Shared Image";
									  }
									  else
									  {
									  notifymessage = msg.mSenderName + ": " + msg.mMessage;
									  }
									  if(mApplication.getUserID() == msg.mUserID)
											notify=false;	
								}
								
						}
						else
							return;
					}
					else if(function.equalsIgnoreCase("newcalendar") )
					{
						//json string
						calendarevent cev = new calendarevent(json);
						// Events that arrive by push are marked for syncing to the device
						// calendar.
						cev.mSyncToCalendar = 1;
						if(checkInGroup(cev.mGroupID))
						{
							if( CooDatabase.getInstance().checkForCalendarEvent(cev.mUniqueID) == false )
							{
								CooDatabase.getInstance().addEvent(cev);
								// The event is saved before its post is fetched; only the first
								// array element is used, and an empty array throws into the outer
								// catch with the event already stored.
								String ppjson = DataApiManager.getPostForCalendarEvent(cev.mCalendarID);
								
				    			JSONArray jarray = new JSONArray(ppjson);
				    			JSONObject jobject = jarray.getJSONObject(0);
				    			post calpost = new post(jobject);
				    			calpost.mVisible=1;
				    			
				    			boolean newpost = ( mApplication.getUserID() != calpost.mUserID);
				    			calpost.mUnread = 0;
								if(newpost )
								{
									calpost.mUnread = 1;
								}
								
								CooDatabase.getInstance().addPost(calpost);
								uniqueid=cev.mUniqueID;
								groupid = cev.mGroupID;
								mApplication.UpdateLocalcalendarAddEvent(cev);
								// Only events created by another user raise a notification.
								if(newpost)
								{
									notify = true;
					    			notifymessage = "New Event: " + cev.mName;
							    }
								
							}
							else
								return;
						}
						else
							return;
					}
					else if(function.equalsIgnoreCase("newgroup") )
					{
						groupid = json.getInt("groupid");
						refresh=true;
					}
					else if(function.equalsIgnoreCase("deletecalendar"))
					{
						int calendarid = json.getInt("calendarid");
						// The linked post is read before the event row is deleted, and removed
						// afterwards only if one was found.
						post pp = CooDatabase.getInstance().getPostForEvent(calendarid);
						groupid = json.getInt("groupid");
						refreshcalendar = true;
						CooDatabase.getInstance().deleteEvent(calendarid);
						if(pp!=null)
					      {
						CooDatabase.getInstance().deletePost(pp.mPostID);
					      }
						   
					}
					else if(function.equalsIgnoreCase("getunread"))
					{
						//user asking us for unread
					}
					else if(function.equalsIgnoreCase("setunread"))
					{
						return;
					}
					else if(function.equalsIgnoreCase("deletemessage"))
					{
						int messageid = json.getInt("messageid");
						int postid = json.getInt("postid");
						groupid = json.getInt("groupid");
						CooDatabase.getInstance().deleteMessage(messageid,postid, groupid);
					}
					else if(function.equalsIgnoreCase("deletepost"))
					{
						int postid = json.getInt("postid");
						post pp = CooDatabase.getInstance().getPost(postid);
						if(pp!=null)
						{
							// For calendar posts mTypeID holds the calendar id, so the event goes
							// too and the calendar is refreshed for the post's group.
							if(pp.mType.equals("calendar"))
							{
								int calendarid = pp.mTypeID;
								CooDatabase.getInstance().deleteEvent(calendarid);
								refreshcalendar = true;
								groupid = pp.mGroupID;
							}
						}
						
						CooDatabase.getInstance().deletePost(postid);
					}
					else if((function.equalsIgnoreCase("leavegroup")) || (function.equalsIgnoreCase("leavegroupmulti")))
					{
						groupid = json.getInt("groupid");
						refresh=true;
					}
					else if((function.equalsIgnoreCase("joingroupmulti")) || (function.equalsIgnoreCase("joingroupmultiemail")))
					{
						groupid = json.getInt("groupid");
						refresh=true;
						
						// A group not yet stored locally means a real new membership, so a
						// notification with an id like "joined_42" is raised alongside the
						// refresh.
						group grp = CooDatabase.getInstance().getGroup(groupid);
			        	if(grp==null)
			        	{
			        		notify=true;
			        		notifymessage = "Joined new group!";
			        		uniqueid = "joined_" + groupid;
			        	}
					}
					else if((function.equalsIgnoreCase("joingroup")) || (function.equalsIgnoreCase("joingroupcode")))
					{
						groupid = json.getInt("groupid");
						refresh=true;
					}
					else if((function.equalsIgnoreCase("updategroup")) || (function.equalsIgnoreCase("updategroupicon")))
					{
						group gg = new group(json);
						if(checkInGroup(gg.mGroupID))
						{
							CooDatabase.getInstance();
							gg.updateSQLite(CooDatabase.getDB());
						}
						else
						{
							return;	
						}
					}
					else if(function.equalsIgnoreCase("updateuser"))
					{
						// The old sync setting is read before setAppUser replaces the user; a
						// change reloads the local calendar with -1.
						int sync = mApplication.getApplicationUser().mSyncToCalendar;
						user newdets = new user(json);
						int newsync = newdets.mSyncToCalendar;
						if(checkUserTopic(newdets.mUserID))
						{
							CooDatabase.getInstance();
							newdets.updateSQLite(CooDatabase.getDB());
							mApplication.setAppUser(newdets);
							if(sync!=newsync)
							{
								mApplication.UpdateLocalcalendar(-1);
							}
						}
						else
						{
							return;
						}
					}
					else if((function.equalsIgnoreCase("updateprofilepic")) || (function.equalsIgnoreCase("updatebackgroundpic")) )
					{
						user newdets = new user(json);
						if(checkUserTopic(newdets.mUserID))
						{
							CooDatabase.getInstance();
							newdets.updateSQLite(CooDatabase.getDB());
							mApplication.setAppUser(newdets);
						}
						else
						{
							return;
						}
						
					}
					else if(function.equalsIgnoreCase("refresh") || (function.equalsIgnoreCase("logon")) )
					{
						groupid = json.getInt("groupid");
						refresh = true;
					}
					else if((function.equalsIgnoreCase("report")) || (function.equalsIgnoreCase("gcmtest")) )
					{
						return;
					}
					else if((function.equalsIgnoreCase("groupspager")))
					{
						// Here the payload's groupid field carries the pager value, and groupid
						// becomes the updater's pager sentinel.
						pager =  json.getInt("groupid");
						groupid = CooDataUpdater.GROUPID_PAGER;
						refresh = true;
					}
					else if( function.equalsIgnoreCase("refreshphonecontacts") )
					{
						mApplication.scrapeLocalContacts();
					}
					else
					{
						//not caught!
						try
						{
							// Unknown functions refresh only when they carry a groupid the user
							// belongs to; a missing groupid throws here, is swallowed, and the
							// message continues with no refresh.
							groupid = json.getInt("groupid");
							if(checkInGroup(groupid))
								refresh=true;
							else
								return;
						}
						catch(Exception ec)
						{
							
						}
						
						
					}
				
			} 
			catch (Exception e)
			{
				CooLogger.log( "GCM Message Error " + zMessage + " " +e );
				return;
			}
			
			// Everything from here runs only when the dispatch neither returned nor threw, so json
			// is always parsed.
			if(refreshcalendar)
				mApplication.UpdateLocalcalendar(groupid);
			
			// Set for every handled message, whether or not a refresh runs.
			CooApplication.setRefresh();
			
			if(refresh)
			{
				
				mDataUpdate.setDetails(mApplication.getApplicationUser(), groupid , json.toString() , mMainActivity ,pager);
				// run() is called directly, so the refresh happens on the current thread before
				// the unread count check.
				mDataUpdate.run();
			}
			CooApplication.getInstance().checkUnreadmessages();
			if(mMainActivity != null)
			{
				if(function.equalsIgnoreCase("logon"))
				{
					
					mMainActivity.LogonFinished();
					
				}
			}
			
			// While an activity is visible, only messages that did not trigger a refresh are
			// broadcast to it; otherwise a notification needs a logged-in user with mNotifications
			// equal to 1 and a branch that set notify.
			if(CooApplication.isActivityVisible())
			{
				if(refresh==false)
				{
					Intent newgcm = new Intent(CooSocialPreferences.NEW_GCM_MESSAGE);
					newgcm.putExtra("message",json.toString());
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newgcm);
				}
			} 
			else
			{
				boolean shownotify = false;
				if(mApplication.loggedIn())
				{
					if(mApplication.getApplicationUser().mNotifications == 1)
					{
						shownotify=true;
					}
				}
				
				if(notify &&  shownotify)
		    	{
					CooLogger.log( "GCM Notify [" + function + "] " + notifymessage );
					sendNotification( mContext, notifymessage, json.toString() , uniqueid);// show Android notification
		    	}
				
				
			}
			
		}
	}



	/**
	 * Send notification.
	 *
	 * @param zContext the z context
	 * @param message the message
	 * @param zJSON the z json
	 * @param zUniqueID the z unique id
	 */
	public static  void sendNotification( Context zContext, String message, String zJSON , String zUniqueID )
	{
		// Only the last id is remembered, so an id that repeats after a different one shows again.
		if(zUniqueID.equals(LAST_UNIQUEID ))
		{
			CooLogger.log("NOTIFICATION ALLREADY ADDED!");
		}
		else
		{
			LAST_UNIQUEID = zUniqueID;
			 Intent intent = new Intent(zContext, MainActivity.class);
			 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			 intent.putExtra("message", message);
			 intent.putExtra("json", zJSON);
			 // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces
			 // its extras with the newest message.
			 PendingIntent pendingIntent = PendingIntent.getActivity(zContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			 Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			 final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(zContext)
			  .setSmallIcon(R.drawable.newicon_256)
			  .setContentTitle("Coo")
			  .setContentText(message)
			  .setAutoCancel(true)
			  .setSound(defaultSoundUri)
			  .setContentIntent(pendingIntent);
			 NotificationManager notificationManager = (NotificationManager) CooApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			 // The fixed id 0 makes each new notification replace the previous one rather than
			 // stack.
			 notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
		}
		
	}

	/**
	 * Check in group.
	 *
	 * @param zGroupID the group id
	 * @return true, if successful
	 */
	public boolean checkInGroup(int zGroupID)
	{
		// Linear scan over every stored group, casting each to group; if none matches, the group's
		// topic is unsubscribed before false is returned.
		ArrayList<baseobjects> grps = CooDatabase.getInstance().getAllgroups();
		for( baseobjects grpb : grps )
        {
			group grp = (group) grpb;
			if(grp.mGroupID==zGroupID)
			{
				return true;//match
			}
        }
		
		//not member of group!
		unsubscribe("/topics/group_"+zGroupID);
				
		return false;
	}
	
	/**
	 * Check user topic.
	 *
	 * @param zUserID the z user id
	 * @return true, if successful
	 */
	public boolean checkUserTopic(int zUserID)
	{
		// Only the signed-in user's own id passes; any other id unsubscribes from that user's
		// topic.
		if(mApplication.getUserID() == zUserID)
		{
			return true;
		}
		else
		{
			unsubscribe("/topics/user_"+zUserID);
		}
		
		return false;
		
	}
	
	/**
	 * Unsubscribe.
	 *
	 * @param zTopic the z topic
	 */
	private void unsubscribe(String zTopic)
	{
				CooLogger.log("Unsubscribe from topic : "+ zTopic);
		
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
				// Without a stored token there is nothing to unsubscribe with, so the call is
				// skipped.
				String token = preferences.getString(CooApplication.SP_GCMTOKEN, "");
				if(!token.equals(""))
				{
					GcmPubSub pubSub = GcmPubSub.getInstance(mContext);
					try
					{
						// A network failure is printed and ignored, so the caller still gets its
						// false result.
						pubSub.unsubscribe(token, zTopic);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
				}
	}
	
	/**
	 * Update my activity.
	 */
	protected void updateMyActivity()
	{
		// Sends the literal "refresh" as the message extra instead of a JSON payload, so receivers
		// must handle both forms.
		CooApplication.setRefresh();
		Intent intent = new Intent(CooSocialPreferences.NEW_GCM_MESSAGE);
		intent.putExtra("message","refresh");
		LocalBroadcastManager.getInstance(CooApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
	}
}

/*
 * Shows the current group's name, code, description, icon and its member and moderator grids, and
 * lets a moderator rename the group, change its icon and manage moderators. onResume makes a
 * baseline group from the current one. update rebuilds every view and both grid adapters from the
 * current group's colon-separated id lists. onPause compares the calendar switch and the trimmed
 * name against that baseline and sends any change through DataApiManager, with renames running on
 * updategroup's own thread. Adding moderators goes out to FRAG_CHOOSEMEMBERS and is finished in
 * update, while removals share one yes/no dialog that acts on mRemoveUserID.
 */
package com.zensarix.social.fragments.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.basefragment;
import com.zensarix.social.fragments.components.moduseradapter;
import com.zensarix.social.fragments.components.useradapter;
import com.zensarix.social.fragments.components.usercheckedlistener;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.ExpandableGridView;
import com.zensarix.social.util.FontManager;
import com.zensarix.social.util.groups.chatnow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both grid adapters get this fragment as their listener in update. Of the listener callbacks,
 * only userRemoved and GreyButtonPressed do anything; userSelected is empty.
 */
public class groupedit extends basefragment implements usercheckedlistener
{
   Button      mAddMods;
   Button      mAddUsers;
   /**
    * Set by the add-moderator button, the remove-moderator button and GreyButtonPressed. update
    * reads it to decide whether the selected users go to AddModMulti.
    */
   boolean     mAlertForMods;

   Button         mChatNow;
   Switch         mCalendarSync;
   EditText       mGroupCode;
   EditText       mGroupDescription;
   LinearLayout   mDescriptionLayout;
   ImageView      mGroupIcon;
   EditText       mGroupName;

   /**
    * The group's calendar-sync flag as update last loaded it, where 1 means on. onPause compares
    * the switch against this value.
    */
   int         mOriginalSync;
   /**
    * One dialog serves both member removal and the remove-moderator button. It is built at the end
    * of onCreateView, so userRemoved needs the view to exist first.
    */
   AlertDialog mYesNo;
   Button      mRemoveMods;   
   Button      mRemoveUsers;
   /**
    * The baseline built in onResume. onPause reads the moderator role and the old name from it,
    * and hands it to updategroup.
    */
   group       mBaseGroup;
   
   /**
    * update replaces both lists with new objects on every call and then gives them to freshly
    * built adapters.
    */
   ArrayList<baseobjects>  mCurrentMembers   = new ArrayList<baseobjects>();
   ArrayList<baseobjects>  mCurrentModerators= new ArrayList<baseobjects>();
   ExpandableGridView      mMemberGrid;
   ExpandableGridView      mModeratorGrid;
   useradapter          mMemberAdapter;
   moduseradapter          mModeratorAdapter;
   /**
    * The user id stored by userRemoved, which the dialog's Yes button acts on. It stays 0 until
    * userRemoved runs.
    */
   int                     mRemoveUserID     = 0;
   /**
    * The file URI of an icon that is being uploaded. It is cleared to empty only after the
    * server's reply parses.
    */
   String                  mNewIcon          = "";
   
   @Override
   public View onCreateView ( LayoutInflater inflater, ViewGroup zContainer, Bundle savedInstanceState )
   {
      View mainview  = inflater.inflate ( R.layout.groupinfo, zContainer, false );
            
      // The moderator role is read once, when the view is built. It decides whether the icon
      // picker is attached and whether the name and description can be edited.
      group gg       = this.mCooApp.getCurrentGroup ();
      boolean moderator = gg.isModerator ( this.mCooApp.getUserID () );

      this.mGroupName   = (EditText) mainview.findViewById ( R.id.creategroup_name );
      this.mGroupName.setTypeface ( FontManager.getInstance ().getAvenirBook(), Typeface.BOLD );
      this.mGroupName.setImeOptions ( EditorInfo.IME_ACTION_DONE );

      this.mGroupCode   = (EditText) mainview.findViewById ( R.id.creategroup_code );
      this.mGroupCode.setTypeface ( FontManager.getInstance().getAvenirBook(), Typeface.BOLD );
      this.mGroupCode.setImeOptions ( EditorInfo.IME_ACTION_DONE );

      this.mGroupDescription   = (EditText) mainview.findViewById ( R.id.creategroup_description );
      this.mGroupDescription.setTypeface ( FontManager.getInstance().getAvenirBook() );
      this.mGroupDescription.setImeOptions ( EditorInfo.IME_ACTION_DONE );
      this.mDescriptionLayout = (LinearLayout) mainview.findViewById ( R.id.creategroup_descriptionlay );
      
      this.mGroupIcon      = (ImageView) mainview.findViewById ( R.id.creategroup_pic );
      // Only moderators get the picker. It is started from the activity, so the result with
      // RESULT_GROUPINFO_ICON arrives there, not in this fragment.
      if ( moderator == true )
      {
         this.mGroupIcon.setOnClickListener ( new OnClickListener()
         {
            @Override
            public void onClick ( View v )
            {
               Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
               photoPickerIntent.setType ( "image/*" );
               getActivity().startActivityForResult(photoPickerIntent, MainActivity.RESULT_GROUPINFO_ICON);
            }});
      }
      
      this.mCalendarSync   = (Switch) mainview.findViewById ( R.id.creategroup_synccalendar );
      this.mCalendarSync.setVisibility ( View.GONE );

      // For non-moderators, removing the key listener blocks typing even if a field still receives
      // a touch.
      if ( moderator == false )
      {
         this.mGroupName.setFocusable ( false );
         this.mGroupName.setClickable ( false );
         this.mGroupName.setKeyListener(null);

         this.mGroupDescription.setFocusable ( false );
         this.mGroupDescription.setClickable ( false );
         this.mGroupDescription.setKeyListener(null);
      }

      // The group code is read-only for every user, moderator or not.
      this.mGroupCode.setFocusable ( false );
      this.mGroupCode.setClickable ( false );
      this.mGroupCode.setKeyListener(null);

      // Both creategroup buttons from the shared groupinfo layout stay hidden on this screen.
      Button btn  = (Button) mainview.findViewById ( R.id.creategroup_members );
      btn.setVisibility ( View.GONE );
      btn   = (Button) mainview.findViewById ( R.id.creategroup_skipmembers );
      btn.setVisibility ( View.GONE );

      btn   = (Button) mainview.findViewById ( R.id.groupinfo_invite );
      btn.setVisibility ( View.GONE );
      // The listener stays attached although the button is hidden. It hands mBaseGroup, set in
      // onResume, to FRAG_ADDMEMBERSMID with an empty selection.
      btn.setOnClickListener ( new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            mCooApp.setNewGroup ( mBaseGroup );
            mCooApp.setSelectedUsers ( new ArrayList<user>() );
            mCooApp.setAddMembersFromNew ( false );
            ( (MainActivity) getActivity () ).setMainView ( MainActivity.FRAG_ADDMEMBERSMID );
         }});

      // The chat-now button is hidden, but its listener is still attached. The listener takes the
      // members chosen in the member adapter and either opens an existing group with exactly those
      // people or starts chatnow.
      this.mChatNow  = (Button) mainview.findViewById ( R.id.group_chatnow );
      this.mChatNow.setVisibility ( View.GONE );
      this.mChatNow.setOnClickListener ( new OnClickListener ()
      {
         @Override
         public void onClick(View v)
         {
            ArrayList<user> sels = mMemberAdapter.getAllSelectedUsers ( mCooApp.getUserID () );
            if ( sels.size() >= 1 )
            {
               // The extra one counts the current user. For example, with 2 users selected, only
               // groups whose countUsers is 3 are checked further.
               int totusers   = sels.size() + 1;
               ArrayList<baseobjects> grps   = CooDatabase.getInstance().getAllgroups ();
               for ( baseobjects obgrop : grps )
               {
                  group gg = (group) obgrop;
                  int usernum = gg.countUsers ();
                  if ( usernum == totusers )
                  {
                     boolean found  = true;
                     // A group with the right count matches when every selected user is in it. The
                     // current user is exempt from this test, and the first match ends the click.
                     for ( user uu : sels )
                     {
                        if (    ( gg.isUser ( uu.mUserID ) == false )
                             && ( uu.mUserID != mCooApp.getUserID() ) )
                           found = false;
                     }
                     
                     if ( found == true )
                     {
                        Toast.makeText ( getActivity(), "Group already exists!",  Toast.LENGTH_LONG ).show();
                        mCooApp.setCurrentGroup ( gg );
                        ( (MainActivity) getActivity () ).setMainView ( MainActivity.FRAG_POSTS );
                        return;
                     }
                  }
               }
               
               // If no group matches, the selection is stored on the application before chatnow
               // starts.
               mCooApp.setSelectedUsers ( sels );
               
               Toast.makeText(getActivity(), "Creating group..", Toast.LENGTH_SHORT).show ();
               chatnow cg  = new chatnow ( mCooApp, getMainActivity() );
               cg.start ();
            }
            else
               Toast.makeText(getActivity(), "Must select some members", Toast.LENGTH_SHORT).show ();
         }});
          
      this.mMemberGrid  = (ExpandableGridView) mainview.findViewById ( R.id.group_members );
      this.mModeratorGrid  = (ExpandableGridView) mainview.findViewById ( R.id.group_mods );

      // The add-member and remove-member buttons are hidden and get no listeners here. Members are
      // removed through userRemoved instead.
      this.mAddUsers = (Button) mainview.findViewById ( R.id.add_member );
      this.mAddUsers.setVisibility ( View.GONE );
      this.mRemoveUsers = (Button) mainview.findViewById ( R.id.remove_member );
      this.mRemoveUsers.setVisibility ( View.GONE );

      // The add-moderator button is hidden as well. Its listener clears every user's selection,
      // limits the chooser to ADD_MEMBERS_NOT_IN_MODS and opens FRAG_CHOOSEMEMBERS.
      this.mAddMods  = (Button) mainview.findViewById ( R.id.add_moderator );
      this.mAddMods.setVisibility ( View.GONE );
      this.mAddMods.setOnClickListener ( new OnClickListener ()
      {
         @Override
         public void onClick(View v)
         {
            // The flag tells update() that returning from FRAG_CHOOSEMEMBERS should add the
            // chosen users as moderators.
            mAlertForMods  = true;
            CooApplication.getInstance().setAllUserNotSelected ();
            mCooApp.isGroupInfoUsers();
        
            mCooApp.setAddMemberType ( CooApplication.ADD_MEMBERS_NOT_IN_MODS );
            getMainActivity().setMainView ( MainActivity.FRAG_CHOOSEMEMBERS );
         }});
      this.mRemoveMods  = (Button) mainview.findViewById ( R.id.remove_moderator );
      this.mRemoveMods.setVisibility ( View.GONE );
      // This button shows the same dialog, which acts on whatever id mRemoveUserID holds at that
      // moment.
      this.mRemoveMods.setOnClickListener ( new OnClickListener ()
      {
         @Override
         public void onClick(View v)
         {
            mAlertForMods  = true;
            mYesNo.show ();            
         }});
      
      // On Yes, the user id and the current group id go to DataApiManager.leaveGroup, so removing
      // someone uses the same server call as leaving. The local member and moderator lists are not
      // changed here. No does nothing.
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
      {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
              switch (which)
              {
                  case DialogInterface.BUTTON_POSITIVE:
                     Toast.makeText(getActivity(), "Removing..", Toast.LENGTH_SHORT).show ();
                     int userid   = mRemoveUserID;

                     int groupid = mCooApp.getCurrentGroup().mGroupID;
                     DataApiManager.leaveGroup ( userid, groupid );
            
                      break;
                  case DialogInterface.BUTTON_NEGATIVE:
                      //No button clicked
                      break;
              }
          }
      };
      
      // The dialog is built once for each view creation, and the same instance is shown again on
      // every request.
      AlertDialog.Builder builder   = new AlertDialog.Builder(getActivity());
      builder .setMessage("Are you sure?")
              .setPositiveButton("Yes", dialogClickListener)
              .setNegativeButton("No", dialogClickListener);      
      this.mYesNo = builder.create();
      
      return ( mainview );
   }

   /**
    * Rebuilds the whole screen from the application's current group. zMessage is only logged.
    */
   @Override
   public void update ( String zMessage ) throws Exception
   {
      group gg = this.mCooApp.getCurrentGroup ();
      gg.isModerator ( this.mCooApp.getUserID() );

      // The icon comes from the group's mIcon, so after resetPicToFile replaces the current group,
      // the next update shows the server's icon.
      CooUtils.showImageInView ( gg.mIcon, this.mGroupIcon );
      
      CooLogger.log ( "Group Edit Update " + zMessage );
      CooLogger.log ( "Members : " + gg.mUserList );
      CooLogger.log ( "Moderators : " + gg.mModerators );
      
      // This block finishes the trip to FRAG_CHOOSEMEMBERS. When the application reports
      // group-info users and mAlertForMods is set, a non-empty selection is sent as moderators for
      // the current group id. An empty selection sends nothing.
      if ( this.mCooApp.isGroupInfoUsers() == true )
      {
         CooLogger.log ( "isGroupInfoUsers() " + this.mAlertForMods );
         if ( this.mAlertForMods == true )
         {
            ArrayList<user> users   = this.mCooApp.getSelectedUsers ();
            if ( users.size () > 0 )
            {
               Toast.makeText (getActivity (), "Adding Moderators..", Toast.LENGTH_LONG  ).show ();
               DataApiManager.AddModMulti ( users, this.mCooApp.getCurrentGroup ().mGroupID );               
            }
         }
      }

      this.mGroupName.setText ( gg.mName );
      // The code is shown in upper case. onPause and updategroup read it back from this field as
      // displayed.
      this.mGroupCode.setText ( gg.mCode.toUpperCase() );
      this.mGroupDescription.setText ( gg.mDescriptor );
      this.mGroupDescription.setHint ( "" );
      // The description row is hidden for every role, though its text is still filled in.
      this.mDescriptionLayout.setVisibility( View.GONE );
      this.mCalendarSync.setChecked ( gg.mSyncToCalendar==1 );
      this.mOriginalSync   = gg.mSyncToCalendar;
       
      // Selections are cleared before the adapters are rebuilt.
      this.mCooApp.setAllUserNotSelected ();
      this.mCurrentMembers    = new ArrayList<baseobjects>();
      this.mCurrentModerators = new ArrayList<baseobjects>();
      // mUserList holds ids separated by ':'. For "12:7:30" there are three lookups, and any id
      // with no local user is skipped. StringTokenizer drops empty tokens, so "12::7" gives two
      // ids. A non-numeric token throws NumberFormatException out of update.
      StringTokenizer strtok  = new StringTokenizer ( gg.mUserList, ":" );
      while ( strtok.hasMoreElements() )
      {
         String   su  = strtok.nextToken ();
         int      uid = Integer.parseInt ( su );
         user     uu  = CooDatabase.getInstance().getUser ( uid );
         if ( uu != null )
            this.mCurrentMembers.add ( uu );
      }
      this.mCooApp.getUserID ();
      
      strtok   = new StringTokenizer ( gg.mModerators, ":" );
      while ( strtok.hasMoreElements() )
      {
         String   su  = strtok.nextToken ();
         int      uid = Integer.parseInt ( su );
         user     uu  = CooDatabase.getInstance().getUser ( uid );
         if ( uu != null )
            this.mCurrentModerators.add ( uu );
      }
      
      // exclude stays -1 unless there is exactly one moderator. In that case it becomes the first
      // id in mModerators, so "7" gives 7, and both adapters receive that id as mExcludeUser.
      int modsize = gg.countModerators();
      int exclude = -1;

      // a sole moderator cannot be removed
      if ( modsize == 1 )
      {
         StringTokenizer strtokmod  = new StringTokenizer ( gg.mModerators, ":" );
         exclude = Integer.parseInt( strtokmod.nextToken() );
      }      
      
      // Both adapters show remove controls and hide the selector, and each is built over the newly
      // filled list.
      this.mMemberAdapter   = new useradapter ( getActivity(), this.mCurrentMembers, this );
      this.mMemberAdapter.mShowRemove   = true;
      this.mMemberAdapter.mShowSelector = false;
      this.mMemberAdapter.mExcludeUser = exclude;
      this.mMemberGrid.setAdapter ( this.mMemberAdapter );      
      this.mMemberGrid.setExpanded ( true );

      this.mModeratorAdapter   = new moduseradapter ( getActivity(), this.mCurrentModerators, this );
      this.mModeratorAdapter.mShowRemove   = true;
      this.mModeratorAdapter.mShowSelector = false;
      this.mModeratorAdapter.mExcludeUser = exclude;
      this.mModeratorGrid.setAdapter ( this.mModeratorAdapter );      
      this.mModeratorGrid.setExpanded ( true );
            
      this.setFragmentTitle ( "Edit Group" );
   }

   @Override
   public void onResume ()
   {
      super.onResume ();
      
      // Pan mode keeps the editable fields visible while the soft keyboard is open.
      this.getMainActivity().setKeyboardAdjust ( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );

      // A new group built from the current one becomes the baseline that onPause compares against.
      this.mBaseGroup   = new group ( this.mCooApp.getCurrentGroup () );
      
   }

   @Override
   public void onPause ()
   {
      super.onPause ();
      
      // The switch is hidden, so its state is whatever update set from mSyncToCalendar.
      boolean sync = this.mCalendarSync.isChecked ();
      boolean  oldsync  = false;
      if ( this.mOriginalSync == 1 )
         oldsync  = true;
      
      group gg = this.mBaseGroup;
      boolean moderator = gg.isModerator ( this.mCooApp.getUserID() );
      
      // When the state differs, the server call, the local database, the baseline's flag, the
      // local calendar and the refresh mark are all updated together.
      if ( sync != oldsync )
      {
         DataApiManager.EventSync ( "group", gg.mGroupID, this.mCooApp.getUserID(), sync );
         CooDatabase.getInstance().groupCalSync ( gg.mGroupID, sync );
         if ( sync == true )
            gg.mSyncToCalendar   = 1;
         else
            gg.mSyncToCalendar   = 0;
         this.mCooApp.UpdateLocalcalendar ( gg.mGroupID );
         CooApplication.setRefresh ();
      }
      
      // Only a moderator's name change triggers an update, and only when the trimmed text differs
      // from the baseline name. With a baseline of "Team", the text "Team " trims to "Team" and
      // sends nothing. A description edit alone is sent only together with a name change.
      if ( moderator == true )
      {
         String   name  = this.mGroupName.getText().toString().trim();
         if ( gg.mName.equals ( name ) == false )
         {
            new updategroup ( gg );
         }
      } 
   }

   /**
    * The constructor starts a thread that runs this object. run sends the edited text and replaces
    * the current group with the group parsed from the server's reply.
    */
   public class updategroup implements Runnable
   {
      group mGroup   = null;
      
      public updategroup ( group zGroup )
      {
         this.mGroup = new group ( zGroup );
         if ( this.mGroup == null )
            ThreadSafeToast ( "ERROR updating group!" );
         else
         {
            Thread   tt = new Thread ( this );
            tt.start ();
         }
      }

      @Override
      public void run ()
      {
         ThreadSafeToast ( "Updating group.." );
         String   resp = null;

         group gg = this.mGroup;
         // The fields are read when run executes, not when the object is constructed, so they hold
         // the text present at that moment.
         gg.mName          = mGroupName.getText().toString().trim();
         gg.mCode          = mGroupCode.getText().toString().trim();
         gg.mDescriptor    = mGroupDescription.getText().toString().trim();

         resp     = DataApiManager.UpdateGroupText ( gg );
         
         JSONObject json = null;
         // If the reply does not parse as JSON, the current group is left unchanged and only an
         // error is logged and shown.
         try
         {
            json = new JSONObject ( resp );
            group ng = new group ( json );
            mCooApp.setCurrentGroup ( ng );
         }
         catch ( JSONException e )
         {
            CooLogger.log ( "ERROR update group : " + e );
            ThreadSafeToast ( "ERROR updating group!" );
         }
      }      
   }
   
   /**
    * Called with the chosen image's URI. The picture is shown at once, and a background thread
    * then uploads the file and replaces the current group with the server's reply.
    */
   public void resetPicToFile ( final String zImageFileUri )
   {
      try
      {
         this.mNewIcon = zImageFileUri;
         ImageLoader.getInstance().displayImage ( zImageFileUri, this.mGroupIcon );
         
         Thread   tt    = new Thread ( new Runnable ()
         {
            @Override
            public void run()
            {
               // strip the "file://" prefix
               String   file  = mNewIcon.substring ( 7 );
               File     img = new File ( file );
               String   ret   = DataApiManager.UpdateGroupImage ( mCooApp.getCurrentGroup().mGroupID, img );
               try
               {
                  group gg    = new group ( new JSONObject ( ret ) );
                  mCooApp.setCurrentGroup ( gg );
                  // mNewIcon is cleared only on success. If parsing fails, it keeps the URI.
                  mNewIcon    = "";
               }
               catch ( JSONException e )
               {
                  e.printStackTrace();
               }
            }});
         tt.start ();
      }
      catch ( Exception exc )
      {
         CooLogger.log ( "ERROR set group icon : " + exc );
      }
   }

   @Override
   public void userSelected(boolean zSelected, int zUserID, String zUsername)
   {
   }

   @Override
   public void onCreateOptionsMenu ( Menu menu, MenuInflater inflater )
   {   
      super.onCreateOptionsMenu ( menu, inflater );
   }

   /**
    * Items are matched by their title, ignoring case, against "leave group" and "share..". Every
    * item, matched or not, is reported as handled.
    */
   @Override
   public boolean onOptionsItemSelected ( MenuItem item )
   {
      String   action   = (String) item.getTitle ();
      if ( action.equalsIgnoreCase ( "leave group" ) )
      {
         int userid  = this.mCooApp.getUserID ();
         int groupid = this.mCooApp.getCurrentGroup ().mGroupID;
         // Leaving goes to the server first, then marks a refresh, removes the group locally and
         // returns to FRAG_GROUPS.
         DataApiManager.leaveGroup ( userid, groupid );
         // The refresh mark and the local delete happen right after the server call, without
         // reading its result.
         CooApplication.setRefresh ();
         CooDatabase.getInstance().leaveGroup ( groupid );
         ( (MainActivity) getActivity() ).setMainView ( MainActivity.FRAG_GROUPS );
      }
      else if ( action.equalsIgnoreCase ( "share.." ) )
      {
         group gg = this.mCooApp.getCurrentGroup ();
         // The share text carries the group's name and join code and is sent as plain text through
         // ACTION_SEND.
         String message = "Join the private group '" + gg.mName + "' on Coo.\n\n"
                  + "Download the app at www.groupapp.example/app and use code " + gg.mCode + " to join me!";

         Intent sendIntent = new Intent();
         sendIntent.setAction(Intent.ACTION_SEND);
         sendIntent.putExtra(Intent.EXTRA_TEXT, message);
         sendIntent.setType("text/plain");
         startActivity(sendIntent);   
      }
      return ( true );
   }

   /**
    * Stores which member to remove and asks for confirmation. Nothing is removed unless the user
    * presses Yes.
    */
   @Override
   public void userRemoved ( int zUserID )
   {
      this.mRemoveUserID   = zUserID;
      this.mYesNo.show ();
   }

   /**
    * zUserID is not used. The chooser decides which users become moderators.
    */
   @Override
   public void GreyButtonPressed ( int zUserID )
   {
      // This follows the same path to FRAG_CHOOSEMEMBERS as the add-moderator button, but earlier
      // selections are not cleared first.
      this.mAlertForMods = true;
      CooApplication.getInstance().isGroupInfoUsers();
      CooApplication.getInstance().setAddMemberType ( CooApplication.ADD_MEMBERS_NOT_IN_MODS );
      getMainActivity().setMainView ( MainActivity.FRAG_CHOOSEMEMBERS );
   }
}

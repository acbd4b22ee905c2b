/*
 * Shows a group's read-only details and its member and moderator grids, and turns the settings
 * menu into server updates. onResume builds mBaseGroup from the app's current group. update fills
 * the views from the current group and records the sync and broadcast values as a baseline.
 * onCreateOptionsMenu creates the two checkable items, and onPause compares their checked state
 * with that baseline and sends only what changed. Chat now looks for an existing group with
 * exactly the selected members before starting a new one, and a picked picture is uploaded on a
 * background thread whose reply replaces the current group.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.contacts.contactmanager;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.basefragment;
import com.zensarix.social.fragments.components.useradapter;
import com.zensarix.social.fragments.components.usercheckedlistener;
import com.zensarix.social.fragments.components.userview;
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

public class groupinfo extends basefragment implements usercheckedlistener {
    
    /**
     * Working group for this screen, rebuilt from the current group on each resume. onPause writes
     * the broadcast type into it and sends it, and the add-contact choice hands it to the
     * add-members screen.
     */
    group mBaseGroup;
    MenuItem mSyncGroupCalendar;
    MenuItem mBroadCast;
    
    EditText mGroupName;
    EditText mGroupDescription;
    LinearLayout mDescriptionLayout;
    EditText mGroupCode;
    ImageView mGroupIcon;
    LinearLayout mMembersLayout;
    
    /**
     * Sync and broadcast values (1 or 0) as they stood when update last ran. onPause sends a
     * change only when a menu item's checked state differs from these.
     */
    int mOriginalSync;
    int mOriginalBroadcast;
    ArrayList<baseobjects> mCurrentMembers = new ArrayList();
    useradapter mMemberAdapter;
    ArrayList<baseobjects> mCurrentModerators = new ArrayList();
    useradapter mModeratorAdapter;
    
    Button mAddUsers;
    Button mRemoveUsers;
    Button mAddMods;
    Button mRemoveMods;
    Button mChatNow;
    
    ExpandableGridView mMemberGrid;
    ExpandableGridView mModeratorGrid;
    AlertDialog mYesNo;
    
    /**
     * Chooses which list the remove confirmation and the returning selection act on: true means
     * moderators, false means members.
     */
    boolean mAlertForMods;
    AlertDialog mShareOrAdd;

    public groupinfo() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainview = inflater.inflate(R.layout.groupinfo, container, false);
        mCooApp.getCurrentGroup();
        
        mGroupName = (EditText) mainview.findViewById(R.id.creategroup_name);
        mGroupName.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
        mGroupName.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mGroupCode = (EditText) mainview.findViewById(R.id.creategroup_code);
        mGroupCode.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
        mGroupCode.setImeOptions(EditorInfo.IME_ACTION_DONE); 
        
        mGroupDescription = (EditText) mainview.findViewById(R.id.creategroup_description);
        mGroupDescription.setTypeface(FontManager.getInstance().getAvenirBook());
        mGroupDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);
        
        mDescriptionLayout = (LinearLayout) mainview.findViewById(R.id.creategroup_descriptionlay);
        mMembersLayout = (LinearLayout) mainview.findViewById(R.id.group_memberslay);
        mGroupIcon = (ImageView) mainview.findViewById(R.id.creategroup_pic);

        // The three text fields are made display-only. They are not focusable, not clickable and
        // have no key listener, so the keyboard cannot open on them or change their text.
        mGroupName.setFocusable(false);
        mGroupName.setClickable(false);
        mGroupName.setKeyListener(null);

        mGroupDescription.setFocusable(false);
        mGroupDescription.setClickable(false);
        mGroupDescription.setKeyListener(null);

        mGroupCode.setFocusable(false);
        mGroupCode.setClickable(false);
        mGroupCode.setKeyListener(null);

        Button groupmembers = (Button) mainview.findViewById(R.id.creategroup_members);
        groupmembers.setVisibility(View.GONE);

        Button skip = (Button) mainview.findViewById(R.id.creategroup_skipmembers);
        skip.setVisibility(View.GONE);

        // The invite button is hidden here. When shown, it opens the share-or-add dialog built at
        // the end of this method, which already exists because clicks can only arrive after
        // onCreateView returns.
        Button invite = (Button) mainview.findViewById(R.id.groupinfo_invite);
        invite.setVisibility(View.GONE);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareOrAdd.show();
            }
        });
        
        mChatNow = (Button) mainview.findViewById(R.id.group_chatnow);
        mChatNow.setVisibility(View.GONE);
        mChatNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                ArrayList<user> sels = mMemberAdapter.getAllSelectedUsers(mCooApp.getUserID());
                if(sels.size() >=1) {
                    // A reusable group must hold the selection plus the current user. With two
                    // picked members totusers is 3, so only groups with exactly three users are
                    // checked.
                    int totusers = sels.size()+1;
                    ArrayList<baseobjects> grps = CooDatabase.getInstance().getAllgroups();
                    for(baseobjects obgrop : grps) {
                        group gg = (group)obgrop;
                        int usernum = gg.countUsers();
                        if(usernum == totusers) {
                            boolean found = true;
                            // A selected user who is the current user need not be listed. Any
                            // other selected user missing from the group rules it out. With A and
                            // B picked, a three-user group of A, B and the current user matches,
                            // and it is opened instead of creating a new one.
                            for(user uu : sels) {
                                if(!gg.isUser(uu.mUserID) && uu.mUserID != mCooApp.getUserID())
                                    found = false;
                            } 
                            if(found) {
                                Toast.makeText(getActivity(), "Group already exists!", Toast.LENGTH_LONG).show();
                                mCooApp.setCurrentGroup(gg);
                                ((MainActivity)getActivity()).setMainView(MainActivity.FRAG_POSTS);
                                return;
                            }
                        }
                    } 
                    // With no match, the selection is stored on the app object before chatnow
                    // starts, because chatnow receives only the app and the activity.
                    mCooApp.setSelectedUsers(sels);
                    Toast.makeText(getActivity(), "Creating group..", Toast.LENGTH_SHORT).show();
                    chatnow cg = new chatnow(mCooApp, getMainActivity());
                    cg.start();
                }
                else {
                    Toast.makeText(getActivity(), "Must select some members", Toast.LENGTH_SHORT).show();
                }
            }
        }); 

        mMemberGrid = (ExpandableGridView) mainview.findViewById(R.id.group_members);
        // Tapping any member or moderator tile opens that user's contact page. The view is cast to
        // userview, so the adapter must supply userview items.
        mMemberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                userview gv = (userview) v;
                user uu = gv.getUser();
                CooLogger.log("User Selected : " + uu.mFirstName + " "
                        + uu.mPhoneNumber);

                contactmanager.startContactPage(mActivity, uu);
                
            }
        });

        mModeratorGrid = (ExpandableGridView) mainview.findViewById(R.id.group_mods);
        mModeratorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                userview gv = (userview) v;
                user uu = gv.getUser();
                CooLogger.log("User Selected : " + uu.mFirstName + " "
                        + uu.mPhoneNumber);

                contactmanager.startContactPage(mActivity, uu);
                
            }
        });

        mAddUsers = (Button) mainview.findViewById(R.id.add_member);
        mAddUsers.setVisibility(View.GONE);
        
        mRemoveUsers = (Button) mainview.findViewById(R.id.remove_member);
        mAddMods = (Button) mainview.findViewById(R.id.add_moderator);
        mRemoveMods = (Button) mainview.findViewById(R.id.remove_moderator);

        // Handles the yes/no confirmation for removal. Only the positive button acts: it removes
        // the selected moderators or members of the current group, depending on mAlertForMods, and
        // skips the call when nothing is selected.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    
                    if (mAlertForMods) {
                        Toast.makeText(getActivity(), "Removing Moderators..",
                                Toast.LENGTH_SHORT).show();
                        ArrayList<user> users = mModeratorAdapter.getAllSelectedUsers();
                        if(users.size()>=1) {
                            DataApiManager.RemoveModMulti(users, mCooApp.getCurrentGroup().mGroupID);
                        }
                    } else {
                        Toast.makeText(getActivity(), "Removing Members..",
                                Toast.LENGTH_SHORT).show();
                        ArrayList<user> users = mMemberAdapter.getAllSelectedUsers();
                        if(users.size()>=1) {
                            DataApiManager.LeaveGroupMulti(users, mCooApp.getCurrentGroup().mGroupID);
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        };

        // Share-or-add dialog. Item 0 sends a plain-text invite with the group's name and join
        // code through the system share sheet. Item 1 hands mBaseGroup to the add-members screen
        // with an empty selection.
        CharSequence[] choices = { "Invite by link", "Add Coo Contact"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Members");
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selected) {
                if(selected==0) {
                    group gg = mCooApp.getCurrentGroup();
                    String message = "I've discovered a cool new app called Coo \u2013 it's like WhatsApp meets Google Calendar, and then some. I\u2019ve created a private group for us called '" 
                    + gg.mName + "'. Download the app at http://www.app.example/app and use the code " + gg.mCode + " to join me!";
               
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
                else {
                    // mBaseGroup is the group built in onResume, so this relies on the fragment
                    // having resumed before the dialog is used.
                    mCooApp.setNewGroup(mBaseGroup);
                    mCooApp.setSelectedUsers(new ArrayList<user>());
                    mCooApp.setAddMembersFromNew(false);
                    ((MainActivity)getActivity()).setMainView(MainActivity.FRAG_ADDMEMBERS);
                }
            }
        });
        mShareOrAdd = builder.create();


        return mainview;
    }

    /**
     * Refreshes every view from the app's current group; the message argument is not read. A
     * non-numeric ID in the user or moderator list makes Integer.parseInt throw
     * NumberFormatException, which propagates out and leaves the grids unbuilt for this pass.
     */
    @Override
    public void update(String message) throws Exception {
        group gg = mCooApp.getCurrentGroup();
        
        boolean moderator = gg.isModerator(mCooApp.getUserID());
        // Broadcast groups hide the member section from everyone but moderators.
        if(gg.isBroadCast() && !moderator) {
            mMembersLayout.setVisibility(View.GONE);
        }
        else {
            mMembersLayout.setVisibility(View.VISIBLE);
        }
        
        CooUtils.showImageInView(gg.mIcon, mGroupIcon);

        // When the app flags that users were picked for this group, they are sent here. They go as
        // new moderators when mAlertForMods is set; otherwise they go as members through the email
        // join call, with the group's name, code and ID. An empty selection sends nothing.
        if (mCooApp.isGroupInfoUsers()) {
            if(mAlertForMods) {
                Toast.makeText(getActivity(), "Adding Moderators..", Toast.LENGTH_LONG).show(); 
                ArrayList<user> users = mCooApp.getSelectedUsers();
                if(users.size()>0) {
                    DataApiManager.AddModMulti(users, mCooApp.getCurrentGroup().mGroupID);
                }                     
            }
            else {
                Toast.makeText(getActivity(), "Adding Members..", Toast.LENGTH_LONG).show();
                ArrayList<user> users = mCooApp.getSelectedUsers();
                if(users.size()>0) {                
                    DataApiManager.JoinGroupMultiEmail(
                            mCooApp.getUserID(),
                            users,
                            mCooApp.getCurrentGroup().mName,
                            mCooApp.getCurrentGroup().mCode, 
                            mCooApp.getCurrentGroup().mGroupID,true);
                } 
            }
        }

        mGroupName.setText(gg.mName);
        // Codes are shown upper-case. mCode and mDescriptor must be non-null or these calls throw.
        mGroupCode.setText(gg.mCode.toUpperCase());
        mGroupDescription.setText(gg.mDescriptor);
        mGroupDescription.setHint("");
        if (gg.mDescriptor.equals("")) {
            mDescriptionLayout.setVisibility(View.GONE);
        } else {
            mDescriptionLayout.setVisibility(View.VISIBLE);
        }
        mDescriptionLayout.setVisibility(View.GONE);

        // Baseline for onPause. Broadcast is stored as 1 or 0 to match the form of the sync value.
        mOriginalSync = gg.mSyncToCalendar;
        if(gg.isBroadCast())
            mOriginalBroadcast = 1;
        else
            mOriginalBroadcast = 0;
        
        // Selection flags are cleared before the new adapters are built, so no earlier pick
        // carries over.
        mCooApp.setAllUserNotSelected();
        mCurrentMembers = new ArrayList();
        mCurrentModerators = new ArrayList();
        ArrayList<Integer> alreadyadded = new ArrayList();
        // mUserList is a colon-separated list of user IDs. Duplicates are dropped, and IDs not in
        // the local database are logged and skipped. For "12:7:12" the grid gets users 12 and 7 in
        // that order; an empty list gives an empty grid.
        StringTokenizer strtok = new StringTokenizer(gg.mUserList, ":");
        CooLogger.log("Group Info UserList : " + gg.mUserList);
        while (strtok.hasMoreElements()) {
            String su = strtok.nextToken();
            int uid = Integer.parseInt(su);

            if (!alreadyadded.contains(uid)) {
                alreadyadded.add(uid);
                user uu = CooDatabase.getInstance().getUser(uid);
                if (uu != null) {
                    mCurrentMembers.add(uu);
                } else {
                    CooLogger.log("Group Info Member not found.. " + uid);
                }
            }
        }

        alreadyadded = new ArrayList();
        mCooApp.getUserID();
        // Moderators are parsed the same way, but missing moderators are dropped without a log
        // line.
        strtok = new StringTokenizer(gg.mModerators, ":");
        while (strtok.hasMoreElements()) {
            String su = strtok.nextToken();
            int uid = Integer.parseInt(su);

            if (!alreadyadded.contains(uid)) {
                alreadyadded.add(uid);
                user uu = CooDatabase.getInstance().getUser(uid);
                if (uu != null) {
                    mCurrentModerators.add(uu);
                }
            }
        }

        // New adapters replace the old ones because the lists were replaced above. This fragment
        // is their listener, and its callbacks do nothing.
        mMemberAdapter = new useradapter(getActivity(), mCurrentMembers, this);
        mMemberGrid.setAdapter(mMemberAdapter);
        mMemberGrid.setExpanded(true);

        mModeratorAdapter = new useradapter(getActivity(), mCurrentModerators,
                this);
        mModeratorGrid.setAdapter(mModeratorAdapter);
        mModeratorGrid.setExpanded(true);
        // Selection checkboxes are hidden and the add-moderator and remove buttons stay hidden, so
        // the grids are view-only on this screen.
        mModeratorAdapter.mShowSelector = false;
        mMemberAdapter.mShowSelector = false;
        
        mAddMods.setVisibility(View.GONE);
        mRemoveUsers.setVisibility(View.GONE);
        mRemoveMods.setVisibility(View.GONE);

        setFragmentTitle(gg.mName);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setKeyboardAdjust(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Rebuilt on each resume so that it matches the current group as it stands when the screen
        // returns.
        mBaseGroup = new group(mCooApp.getCurrentGroup());
    }

    /**
     * Applies the menu toggles when the screen leaves view. It reads mSyncGroupCalendar and
     * mBroadCast, so onCreateOptionsMenu must have run first. Only settings whose checked state
     * differs from the baseline recorded in update are sent.
     */
    @Override
    public void onPause() {
        super.onPause();

        boolean sync = mSyncGroupCalendar.isChecked();
        boolean oldsync = mOriginalSync == 1;

        boolean broadcast = mBroadCast.isChecked();
        boolean oldbroadcast = mOriginalBroadcast == 1;
        
        group gg = mBaseGroup;
        gg.isModerator(mCooApp.getUserID());
        
        // Calendar sync is changed on the server and in the local database. The working group's
        // flag is set to 1 or 0 to match, the local calendar is updated for this group, and a
        // refresh is requested.
        if (sync != oldsync) {
            CooLogger.log("SYNCING Calendar Option!");
            DataApiManager.EventSync("group", gg.mGroupID, mCooApp.getUserID(),
                    sync);
            CooDatabase.getInstance().groupCalSync(gg.mGroupID, sync);
            if (sync) {
                gg.mSyncToCalendar = 1;
            } else {
                gg.mSyncToCalendar = 0;
            }
            mCooApp.UpdateLocalcalendar(gg.mGroupID);
            CooApplication.setRefresh();
        } 
        // A broadcast change rewrites the group type and sends the whole working group from a new
        // thread, keeping the network call off the UI thread. The refresh flag is set without
        // waiting for that thread.
        if(broadcast != oldbroadcast) {
            if(mBroadCast.isChecked()) {
                mBaseGroup.mType = "broadcast";
            }
            else {
                mBaseGroup.mType = "standard";
            }
            
            Thread tt = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CooLogger.log("BROADCAST UPDATE " + mBaseGroup.getJSON().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DataApiManager.UpdateGroupText(mBaseGroup);
                }
            });
            tt.start();
                 
            CooApplication.setRefresh();
        }
        
        
    }

    @Override
    public void userSelected(boolean selected, int userID, String username) {
        
    }

    @Override
    public void userRemoved(int userID) {
        
    }

    @Override
    public void GreyButtonPressed(int buttonID) {
        
    }
    
    /**
     * File URI of a picture being uploaded. It is cleared only when the server reply parses as a
     * group.
     */
    String mNewIcon = "";
    
    public void resetPicToFile(String imageFileUri) {
        try {
            mNewIcon = imageFileUri; 
            ImageLoader.getInstance().displayImage(imageFileUri, mGroupIcon);
            
            Thread tt = new Thread(new Runnable() {
                @Override
                public void run() {
                    // strip the "file://" scheme prefix
                    String file = mNewIcon.substring(7);
                    File img = new File(file);
                    String ret = DataApiManager.UpdateGroupImage(mCooApp.getCurrentGroup().mGroupID, img);
                    CooLogger.log("Update group icon response : " + ret);

                    try {
                        // The reply is parsed as the updated group, which becomes the app's
                        // current group and carries the new icon.
                        group gg = new group(new JSONObject(ret));
                        mCooApp.setCurrentGroup(gg);
                        mNewIcon = "";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }    
                }
            });
            tt.start();
        } catch (Exception exc) {
            CooLogger.log("ERROR set group icon : " + exc);
        }
    }
    
    /**
     * Adds the two checkable items, checked from the current group. Only moderators get an enabled
     * broadcast toggle and an Edit item. For others the toggle is shown but disabled.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        group gg = mCooApp.getCurrentGroup();

        mSyncGroupCalendar = menu.add("Sync Group Calendar");
        mSyncGroupCalendar.setCheckable(true);
        mSyncGroupCalendar.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        mSyncGroupCalendar.setChecked(gg.mSyncToCalendar == 1);
        
        mBroadCast = menu.add("Broadcast Group");
        mBroadCast.setCheckable(true);
        mBroadCast.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        mBroadCast.setChecked(gg.isBroadCast());
        CooLogger.log("MENU BROADCAST " + gg.isBroadCast());
        
        boolean moderator = gg.isModerator(mCooApp.getUserID());
        if(moderator) {
            mBroadCast.setEnabled(true);
            MenuItem edit = menu.add("Edit");
            edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        else {
            mBroadCast.setEnabled(false);
        }
        
    }

    /**
     * Items are told apart by title, so these strings must match the ones given in
     * onCreateOptionsMenu. Checkable options-menu items do not toggle themselves, so each tap
     * flips the checked state here, and the change is sent only in onPause. Every item is reported
     * as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String action = (String) item.getTitle();
        if (action.equalsIgnoreCase("edit")) {
            ((MainActivity)getActivity()).setMainView(MainActivity.FRAG_GROUPEDIT);
        }
        
        if (action.equalsIgnoreCase("Sync Group Calendar")) {
            boolean newsync = !mSyncGroupCalendar.isChecked();
            mSyncGroupCalendar.setChecked(newsync);
        }

        if (action.equalsIgnoreCase("Broadcast Group")) {
            boolean newbroadcast = !mBroadCast.isChecked();
            mBroadCast.setChecked(newbroadcast);
        }

        return true;
    }
}

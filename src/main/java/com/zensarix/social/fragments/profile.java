/*
 * Shows a user's profile and, for the signed-in user, lets them edit it; the flag from setMainUser
 * decides which sections show, whether the pictures can be picked and whether edits are sent to
 * the server on pause. onCreateView looks up and styles every view, but setDetails fills them from
 * mUser, so setDetails (also reached through update) can only run after onCreateView.
 * resetPicToFile shows a picked image at once and uploads it on a background thread. That thread
 * then hands the server's reply to setUser, which clears the pending image URIs. mUser,
 * mNewProfile, mNewBack, mGroupNumber and mRowHeight are shared between these paths and the
 * threads they start.
 */
package com.zensarix.social.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.calendar.calendarmanager;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.groups.groupadapter;
import com.zensarix.social.fragments.groups.groupview;
import com.zensarix.social.http.CooDataUpdater;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.FontManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen for either the signed-in user or another user. setMainUser decides which fields
 * are editable, which sections show and whether edits are saved on pause.
 */
public class profile extends basefragment {

	TextView mFullName,mKnowAs,mTextContactPhone,mTextContactEmail;
	EditText mTextFirstName,mTextLastName,mTextKnownAs,mTextEmail;
	ImageView mProfilePic,mBackPic;
	GridView mGrid;
	groupadapter mAdapter;
	Button mPassword, mSignOut, mRefresh;
	Switch mNotification,mSyncCalendar,mSyncContacts;
	/**
	 * Static, so shared by every profile instance; true from the moment onPause starts a save
	 * thread until that thread ends, whether the update succeeded or threw.
	 */
	static boolean mIsSaving = false;
	/**
	 * Seven layouts, filled in onCreateView in the order profile_section1 to profile_section7;
	 * setDetails shows or hides them by index.
	 */
	LinearLayout[] mSections;
	
	
	/**
	 * Starts as an empty user so onCreateView can read mUserID before any setUser call; later
	 * replaced by setUser, by setDetails for the main user and by the save thread in onPause.
	 */
	user mUser = new user();
	
	public profile() {
		
	}
	
	/**
	 * Clearing both pending URIs makes setDetails fall back to the new user's stored picture links
	 * instead of a locally picked image.
	 */
	public void setUser(user zUser) {
		mUser = zUser;
		
		mNewBack = null;
		mNewProfile = null;
	}
	
	/**
	 * Local image URIs picked for the profile and background pictures; while non-null they win
	 * over the server links in setDetails, and the upload threads cut their first 7 characters to
	 * get a file path.
	 */
	String mNewProfile = null;
	String mNewBack = null;
	/**
	 * Number of groups in the adapter; the grid resize in setDetails turns it into a row count.
	 */
	int mGroupNumber = 0;
	/**
	 * Zero until the first delayed resize measures the grid, then kept as one row's height for the
	 * life of the fragment.
	 */
	int mRowHeight = 0;
	boolean mIsMainUser = false;
	
	/**
	 * Set before setDetails and before the options menu is built, since both read the flag;
	 * onPause and the picture click handlers read it too.
	 */
	public void setMainUser(boolean zMain) {
		mIsMainUser = zMain;
	}
	
	/**
	 * Inflates the layout, wires every listener and styles the text views, but puts no user data
	 * into them; setDetails does that later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View mainview = inflater.inflate(R.layout.userprofile, container, false);
		setFragmentTitle("Profile");
		
		// Loads the groups of whichever mUser is set when the view is built; setDetails reloads
		// them for other users, and hides the grid for the main user.
		ArrayList<baseobjects> grps = CooDatabase.getInstance().getAllUserGroups(mUser.mUserID);
		mGroupNumber = grps.size();
		mAdapter = new groupadapter(getActivity(), grps, true);
		
		mGrid = (GridView) mainview.findViewById(R.id.profile_groups);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The cast holds only as long as groupadapter returns groupview items.
				groupview groupView = (groupview) v;
				group selectedGroup = groupView.getGroup();
				// The current group is set before the switch so the posts view opens on the tapped
				// group.
				mCooApp.setCurrentGroup(selectedGroup);
				
				((MainActivity) getActivity()).setMainView(MainActivity.FRAG_POSTS);
			}
		});
		
		mProfilePic = (ImageView) mainview.findViewById(R.id.profile_mainpic);
		mProfilePic.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For any other user the tap does nothing.
				if (mIsMainUser) {
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			        photoPickerIntent.setType("image/*");
			        // The activity receives the result; RESULT_PROFILE_MAINPIC marks a profile
			        // picture pick and RESULT_PROFILE_BACKPIC a background pick.
			        getActivity().startActivityForResult(photoPickerIntent, MainActivity.RESULT_PROFILE_MAINPIC);
				}
			}
		});
		mBackPic = (ImageView) mainview.findViewById(R.id.profile_backpic);
		mBackPic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsMainUser) {
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			        photoPickerIntent.setType("image/*");
					getActivity().startActivityForResult(photoPickerIntent, MainActivity.RESULT_PROFILE_BACKPIC);
				}
			}
		});
		
		mFullName = (TextView) mainview.findViewById(R.id.profile_fullname);
		mFullName.setTypeface(FontManager.getInstance().getAvenirBook(),Typeface.BOLD);
		mKnowAs = (TextView) mainview.findViewById(R.id.profile_knownastext);
		mKnowAs.setTypeface(FontManager.getInstance().getAvenirBook());
		
		mTextFirstName = (EditText) mainview.findViewById(R.id.profile_firstname);
		mTextFirstName.setHint("Firstname");
		mTextFirstName.setTypeface(FontManager.getInstance().getAvenirBook(),Typeface.BOLD);
		mTextFirstName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		mTextLastName  = (EditText) mainview.findViewById(R.id.profile_lastname);
		mTextLastName.setHint("Lastname");
		mTextLastName.setTypeface(FontManager.getInstance().getAvenirBook(),Typeface.BOLD);
		mTextLastName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		mTextKnownAs  = (EditText) mainview.findViewById(R.id.profile_knownas);
		mTextKnownAs.setHint("Knownas");
		mTextKnownAs.setTypeface(FontManager.getInstance().getAvenirBook(),Typeface.BOLD);
		mTextKnownAs.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		mTextEmail = (EditText) mainview.findViewById(R.id.profile_email);
		mTextEmail.setHint("Email");
		mTextEmail.setTypeface(FontManager.getInstance().getAvenirBook(),Typeface.BOLD);
		mTextEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		mTextContactPhone = (TextView) mainview.findViewById(R.id.profile_contact_phone);
		mTextContactPhone.setTypeface(FontManager.getInstance().getAvenirBook(),Typeface.BOLD);

		mTextContactEmail = (TextView) mainview.findViewById(R.id.profile_contact_email);
		mTextContactEmail.setTypeface(FontManager.getInstance().getAvenirBook(),Typeface.BOLD);
		
		mNotification = (Switch) mainview.findViewById(R.id.profile_notifications);
		mNotification.setTypeface(FontManager.getInstance().getAvenirBook());
		
		mSyncCalendar = (Switch) mainview.findViewById(R.id.profile_synccalendar);
		mSyncCalendar.setTypeface(FontManager.getInstance().getAvenirBook());
		
		mSyncContacts = (Switch) mainview.findViewById(R.id.profile_synccontacts);
		mSyncContacts.setTypeface(FontManager.getInstance().getAvenirBook());
		
		mSignOut = (Button) mainview.findViewById(R.id.profile_signout);
		mSignOut.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// As the menu's Sign Out: the topics go first, while the database still lists the groups
				String gcmtoken = mCooApp.getGCMToken();
				for (baseobjects obj : CooDatabase.getInstance().getAllgroups())
					mCooApp.unsubscribeToTopic(gcmtoken, "/topics/group_" + ((group) obj).mGroupID);
				mCooApp.unsubscribeToTopic(gcmtoken, "/topics/global");
				mCooApp.unsubscribeToTopic(gcmtoken, "/topics/user_" + mCooApp.getUserID());
				// The local database is cleared only after the loop above has read the group ids
				// from it; the calendar and the session go next, then the logon view is shown.
				CooDatabase.getInstance().clearDatabase();
				calendarmanager.DeleteWholeCalendar(getActivity());
				mCooApp.logout();  
				getMainActivity().setMainView(MainActivity.FRAG_LOGON);
			}
		});

		mRefresh = (Button) mainview.findViewById(R.id.profile_refresh);
		mRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Calls OnlineUpdate with no arguments, unlike the menu's Refresh, which passes
				// "refresh" and GROUPID_HARDREFRESH.
				mCooApp.OnlineUpdate();
				Toast.makeText(getActivity(), "Refresh Started!", Toast.LENGTH_SHORT).show();
			}
		});
		
		mPassword = (Button) mainview.findViewById(R.id.profile_password);
		mPassword.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Change Password");
				
				final EditText input = new EditText(getActivity());
				input.setInputType(InputType.TYPE_CLASS_TEXT | 
			            InputType.TYPE_TEXT_VARIATION_PASSWORD); 
				builder.setView(input);
				builder.setMessage("You may change your password here..");

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						String pass = input.getText().toString().trim();
						
						// Input is trimmed first, so "   " becomes "" and is rejected with the
						// blank-password toast.
						if (pass.equals("")) {
							Toast.makeText(getActivity(), "Cannot have a blank password..", Toast.LENGTH_SHORT).show();
							dialog.cancel();
						}
						else {
							user appUser = mCooApp.getApplicationUser();
							try {
								// The stored password is passed as the old one before it is
								// overwritten, so these two lines must stay in this order; the
								// local copy is replaced only if the call returns without
								// UnsupportedEncodingException.
								DataApiManager.changePassword(appUser.mEmail, appUser.mPassword, pass);
								appUser.mPassword = pass;
								mCooApp.setAppUser(appUser);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							dialog.cancel();
							Toast.makeText(getActivity(), "Password Updated!", Toast.LENGTH_SHORT).show();
						}
					}});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}});
				builder.show();
			}
		});

		OnClickListener about = new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			getMainActivity().setMainView(MainActivity.FRAG_ABOUTCOO);
    		}
    	};
    	
    	LinearLayout click = (LinearLayout) mainview.findViewById(R.id.profile_txt_about);
    	click.setOnClickListener(about);
    	TextView aboutText = (TextView) mainview.findViewById(R.id.profile_tview_about);
    	aboutText.setTypeface(FontManager.getInstance().getAvenirBook());
    	
    	// Index i holds profile_section(i+1); setDetails depends on this mapping.
    	mSections = new LinearLayout[7];
    	mSections[0] = (LinearLayout) mainview.findViewById(R.id.profile_section1);
    	mSections[1] = (LinearLayout) mainview.findViewById(R.id.profile_section2);
    	mSections[2] = (LinearLayout) mainview.findViewById(R.id.profile_section3);
    	mSections[3] = (LinearLayout) mainview.findViewById(R.id.profile_section4);
    	mSections[4] = (LinearLayout) mainview.findViewById(R.id.profile_section5);
    	mSections[5] = (LinearLayout) mainview.findViewById(R.id.profile_section6);
    	mSections[6] = (LinearLayout) mainview.findViewById(R.id.profile_section7);
		
		return mainview;
	}

	
	/**
	 * With main true the image goes to the profile picture, otherwise to the background. The image
	 * is shown at once from the URI, then uploaded on a new thread. The server's JSON reply is
	 * parsed into a user that becomes both the app user and this fragment's user.
	 */
	public void resetPicToFile(final boolean main, String imageFileUri) {
		try {
			if (main) {
				mNewProfile = imageFileUri;
				ImageLoader.getInstance().displayImage(imageFileUri, mProfilePic);
				
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						// strip the "file://" prefix
						String file = mNewProfile.substring(7);
						File img = new File(file);
						
						// The reply string is logged, then parsed; if it is not valid JSON the
						// exception is printed and neither the app user nor mUser changes.
						String ret = DataApiManager.UpdateUserProfile(mCooApp.getUserID(), img);
						CooLogger.log("Update User profilepic response : " +ret);
						try {
							user appUser = new user(new JSONObject(ret));
							mCooApp.setAppUser(appUser);
							// setUser also nulls mNewProfile and mNewBack, so the next setDetails
							// loads both pictures from the server links in the reply.
							setUser(appUser);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			}
			else {
				mNewBack = imageFileUri;
				ImageLoader.getInstance().displayImage(imageFileUri, mBackPic);
				
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {

						String file = mNewBack.substring(7);
						File img = new File(file);
						
						String ret = DataApiManager.UpdateUserBackground(mCooApp.getUserID(), img);
						CooLogger.log("Update User backgroundpic response : " +ret);
						try {
							user appUser = new user(new JSONObject(ret));
							mCooApp.setAppUser(appUser);
							setUser(appUser);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			}
		}
		catch (Exception exc) {
			// Only catches what is thrown on the calling thread, such as from displayImage;
			// failures inside the upload threads do not reach here.
			CooLogger.log("ERROR set image profile : " + exc);
		}
	}
	
	public void setDetails() {
		

		if (mIsMainUser) {
			// For the main user the app user always replaces mUser, so any user passed to setUser
			// is ignored here.
			mUser = mCooApp.getApplicationUser();
			
			// Main user: sections 0 to 3 visible and email editable; sections 4 to 6 and the group
			// grid hidden.
			mSections[0].setVisibility(View.VISIBLE);
        	mSections[1].setVisibility(View.VISIBLE);
			mTextEmail.setEnabled(true);
			mTextEmail.setFocusable(true);
        	mSections[2].setVisibility(View.VISIBLE);
        	mSections[3].setVisibility(View.VISIBLE);
        	mSections[4].setVisibility(View.GONE);
        	mSections[5].setVisibility(View.GONE);
        	mSections[6].setVisibility(View.GONE);
        	mGrid.setVisibility(View.GONE);
		}
		else {
			
        	mSections[0].setVisibility(View.GONE);
        	
			// Another user's contact section and read-only email show only when mValidPhoneContact
			// is true, and section 5 only when the phone number is also non-empty.
			if (mUser.mValidPhoneContact) {
	        	mSections[1].setVisibility(View.VISIBLE);
	        	mTextEmail.setEnabled(false);
	        	mTextEmail.setFocusable(false);
				if (!mUser.mPhoneNumber.equals("")) {
					mSections[5].setVisibility(View.VISIBLE);
				}
				else {
					mSections[5].setVisibility(View.GONE);
				}
			}
			else {
				mSections[1].setVisibility(View.GONE);
				mSections[5].setVisibility(View.GONE);
			}
			
			// The groups are reloaded on every call, so the count used by the resize below matches
			// what the adapter holds.
			ArrayList<baseobjects> grps = CooDatabase.getInstance().getAllUserGroups(mUser.mUserID);
			mGroupNumber = grps.size();
			mAdapter = new groupadapter(getActivity(), grps, true);
			mGrid.setAdapter(mAdapter);
        	mAdapter.notifyDataSetChanged();
			
			// resize the grid to fit all group rows once it has been measured
			Runnable refreshRunnable = new Runnable() {
				@Override
				public void run() {
					mGrid.setVisibility(View.VISIBLE);
					
	            	// One row's height, measured before the first resize made the grid taller
	            	if (mRowHeight == 0) mRowHeight = mGrid.getMeasuredHeight();
	            	int measuredHeight = mRowHeight;
	            	ViewGroup.LayoutParams params = mGrid.getLayoutParams();
	            	// If the column count is not positive, rows stays 0 and the grid's height is
	            	// set to 0.
	            	int cols = mGrid.getNumColumns();
	            	int rows = 0;
	            	if (cols > 0) {
	            		// Adding 0.5 before rounding the division: 5 groups in 2 columns gives
	            		// round(2.75) = 3 rows, 4 groups in 2 columns gives round(2.25) = 2, and 4
	            		// groups in 3 columns gives round(1.5) = 2.
	            		rows = Math.round((mGroupNumber + 0.5f) / cols);
	            	}
	            	
	            	// The grid's first measured height is used as the height of one row.
	            	params.height = (measuredHeight * rows);
	            	mGrid.setLayoutParams(params);
	            	mGrid.requestLayout();
				}
			};
			
			// The 250 ms delay gives the grid time to be laid out, so getMeasuredHeight and
			// getNumColumns return laid-out values.
			mGrid.postDelayed(refreshRunnable, 250);
			
        	mSections[2].setVisibility(View.GONE);
        	mSections[3].setVisibility(View.GONE);
        	mSections[4].setVisibility(View.GONE);
		}
		
		// A pending local pick shows even when the stored picture value is empty.
		if (!mUser.mProfilePic.equals("") || mNewProfile != null) {
			try {
				String profilePic = mUser.mProfilePic;
				
				// A stored "content" URI is set directly and takes priority over a pending
				// mNewProfile; any other value goes through ImageLoader, using the pending pick
				// first and otherwise the link built by getImageLink.
				if (profilePic.startsWith("content")) {
					mProfilePic.setImageURI(Uri.parse(profilePic));
				}
				else {
					if (mNewProfile != null) {
						profilePic = mNewProfile;
					}
					else {
						profilePic = CooUtils.getImageLink(mUser.mProfilePic);
					}
					
					ImageLoader.getInstance().displayImage(profilePic, mProfilePic);
				}
				
				// Keeps the activity's profile icon in step with the signed-in user's picture.
				if (mIsMainUser) {
					getMainActivity().setProfileIcon(profilePic);
				}
			}
			catch (Exception exc) {}
		}
		// The link is built from the stored value first and then replaced by a pending pick, if
		// there is one.
		if (!mUser.mBackgroundPic.equals("") || mNewBack != null) {
			try {
				String img = CooUtils.getImageLink(mUser.mBackgroundPic);
				if (mNewBack != null) img = mNewBack;
				ImageLoader.getInstance().displayImage(img, mBackPic);
			}
			catch (Exception exc) {}
		}
		
		mTextFirstName.setText(mUser.mFirstName);
		mTextLastName.setText(mUser.mLastName);
		mTextKnownAs.setText(mUser.mKnownAs);
		mTextEmail.setText(mUser.mEmail);
		mTextContactPhone.setText(mUser.mPhoneNumber);
		// 1 means on; any other value leaves the switch off.
		mNotification.setChecked(mUser.mNotifications == 1);
		mSyncCalendar.setChecked(mUser.mSyncToCalendar == 1);
		// Contact sync is an app-wide setting from the local contact manager, not a field of the
		// user.
		mSyncContacts.setChecked(mCooApp.getLocalContactManager().mSyncLocalContactsGlobal);
		mFullName.setText(mUser.mFirstName + " " + mUser.mLastName);
		mKnowAs.setText(mUser.mKnownAs);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		
		if (mIsMainUser) {
			MenuItem item = menu.add("Refresh");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			
			item = menu.add("Change Password");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			
			item = menu.add("Sign Out");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by their title text ignoring case, so these strings must stay equal to
		// the ones added in onCreateOptionsMenu.
		String action = (String) item.getTitle();
		
		if (action.equalsIgnoreCase("Refresh")) {
			mCooApp.OnlineUpdate("refresh", CooDataUpdater.GROUPID_HARDREFRESH);
			Toast.makeText(getActivity(), "Refresh Started!", Toast.LENGTH_SHORT).show();
		}
		else if (action.equalsIgnoreCase("Change Password")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Change Password");
			
			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_CLASS_TEXT | 
		            InputType.TYPE_TEXT_VARIATION_PASSWORD); 
			builder.setView(input);
			builder.setMessage("You may change your password here..");

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					String pass = input.getText().toString().trim();
					
					if (pass.equals("")) {
						Toast.makeText(getActivity(), "Cannot have a blank password..", Toast.LENGTH_SHORT).show();
						dialog.cancel();
					}
					else {
						user appUser = mCooApp.getApplicationUser();
						try {
							DataApiManager.changePassword(appUser.mEmail, appUser.mPassword, pass);
							appUser.mPassword = pass;
							mCooApp.setAppUser(appUser);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						dialog.cancel();
						Toast.makeText(getActivity(), "Password Updated!", Toast.LENGTH_SHORT).show();
					}
				}});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}});
			builder.show();
		}
		else if (action.equalsIgnoreCase("Sign Out")) {
			// Unsubscribe the user from group, global and personal topics.
			String gcmtoken = mCooApp.getGCMToken();
			ArrayList<baseobjects> grps = CooDatabase.getInstance().getAllgroups();
			for (baseobjects obj : grps) {
				group gg = (group) obj;
				
				mCooApp.unsubscribeToTopic(gcmtoken, "/topics/group_" + gg.mGroupID);
			}
			mCooApp.unsubscribeToTopic(gcmtoken, "/topics/global");
			mCooApp.unsubscribeToTopic(gcmtoken, "/topics/user_" + mCooApp.getUserID());
			
			
			CooDatabase.getInstance().clearDatabase();
			calendarmanager.DeleteWholeCalendar(getActivity());
			mCooApp.logout();  
            getMainActivity().setMainView(MainActivity.FRAG_LOGON);
            return true;
		}
		
		// true is returned for every item, including titles that match none of the branches.
		return true;
	}
	
	@Override
	public void update(String message) throws Exception {
		setDetails();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Pan mode keeps the focused field in view above the soft keyboard.
		getMainActivity().setKeyboardAdjust(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (mIsMainUser) {
			final String cfname = mTextFirstName.getText().toString().trim();
			final String clname = mTextLastName.getText().toString().trim();
			final String cemail = mTextEmail.getText().toString().trim();
			final String cknown = mTextKnownAs.getText().toString().trim();
			final boolean notify = mNotification.isChecked();
			final boolean sync = mSyncCalendar.isChecked();
			
			// Contact sync is written straight to the application when it differs, and a refresh
			// is flagged.
			if (mSyncContacts.isChecked() != mCooApp.getLocalContactManager().mSyncLocalContactsGlobal) {
				mCooApp.setSyncLocalContacts(mSyncContacts.isChecked());
				CooApplication.setRefresh();
			}

			boolean unotify = mUser.mNotifications == 1;
			boolean usync = mUser.mSyncToCalendar == 1;
			
			// Any changed name, email, known-as text, notification switch or calendar switch
			// starts one save thread.
			if (!mUser.mFirstName.equals(cfname) || !mUser.mLastName.equals(clname) || !mUser.mEmail.equals(cemail) 
					|| notify != unotify || sync != usync  || !mUser.mKnownAs.equals(cknown)) {
				
				mIsSaving = true;
				
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// The thread reads the views again instead of using the final copies
							// above, so it sends what the fields hold when it runs.
							String cfname = mTextFirstName.getText().toString().trim();
							String clname = mTextLastName.getText().toString().trim();
							String cemail = mTextEmail.getText().toString().trim();
							String cknown = mTextKnownAs.getText().toString().trim();
							boolean notify = mNotification.isChecked();
							boolean sync = mSyncCalendar.isChecked();
							
							// The update is built from the app user, so fields not edited on this
							// screen keep their app-user values, and the password comes from the
							// app user as well.
							user newdet = new user(mCooApp.getApplicationUser());
							
							newdet.mFirstName = cfname;
							newdet.mLastName = clname;
							newdet.mEmail = cemail;
							newdet.mKnownAs = cknown;
							newdet.mPassword = mCooApp.getApplicationUser().mPassword;
							
							if (notify) {
								newdet.mNotifications = 1;
							}
							else {
								newdet.mNotifications = 0;
							}
							
							if (sync) {
								newdet.mSyncToCalendar = 1;
							} 
							else {
								newdet.mSyncToCalendar = 0;
							}
							
							// mUser is replaced before the network call, so a later pause compares
							// against the values just sent even if the call fails.
							mUser = newdet;
							
							CooApplication.setRefresh();
							
							DataApiManager.UpdateUserText(newdet);
							
						}
						catch (Exception exc) {
							CooLogger.log("ERROR Update User " + exc);
						}
						
						// Reached after both success and a logged exception, so the flag is always
						// reset.
						mIsSaving = false;
					}
				});
				
				thread.start();
			}
		}
	}
	
}

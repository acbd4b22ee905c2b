/*
 * Shows one contact's profile and lets the current user open a shared group, invite the contact to
 * another group, or start a chat. onCreate looks the contact up in three places in turn: the local
 * database by id, then the phone book by name, then the latest message from that id. It then fills
 * the header, the contact details and the group grid. The add-to-group and chat buttons share a
 * contact-method chooser, and the mFromAddToGroup flag set by the pressed button decides which
 * dialog follows the choice. Each path that picks an existing group stores it on the application,
 * returns result 1 and closes.
 */
package com.zensarix.social.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.contacts.contactmanager;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.baseobjects;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.database.objects.message;
import com.zensarix.social.database.objects.post;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.groups.groupadapter;
import com.zensarix.social.fragments.groups.groupview;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.FontManager;
import com.zensarix.social.util.groups.creategroup;

import java.util.ArrayList;

public class ContactPage extends BaseActivity {

	ImageView mProfilePic;
	ImageView mBackPic;

	TextView mFullName;
	TextView mKnowAs;

	TextView mTextEmail;
	TextView mTextPhone;

	GridView mGrid;
	groupadapter mAdapter;

	user mUser = new user();

	/**
	 * Count of groups the contact already shares, used later to size the groups grid.
	 */
	int mGroupNumber = 0;

	Button mAddToGroup;
	GridView mGroupChooseGrid;
	AlertDialog mAddToGroupDialog;
	groupadapter mGroupChooseAdapter;

	Button mChatNow;
	EditText mChatEditText;
	AlertDialog mChatDialog;

	AlertDialog mChooseContactInfo;

	/**
	 * True when at least one local group lacks this contact, so the add-to-group dialog has
	 * something to offer.
	 */
	boolean mGroupsAvailable = false;
	/**
	 * Set by whichever button opened mChooseContactInfo, so that after a choice the chooser
	 * continues into the group dialog or the chat dialog.
	 */
	boolean mFromAddToGroup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Profile");
		setContentView(R.layout.contactprofile);
		int userid = getIntent().getExtras().getInt("userid");

		String username = getIntent().getExtras().getString("username");

		// Cleared so each fallback lookup below runs only when the previous ones found no user.
		mUser = null;

		boolean fromphone = false;
		// Ids of zero or less skip the database and go straight to the phone-book lookup by name.
		if (userid > 0) {
			mUser = CooDatabase.getInstance().getUser(userid);
		}

		if (mUser == null) {
			mUser = contactmanager.getPhoneUser(username);
			if (mUser != null) {
				// fromphone later decides whether the email and phone sections are shown at all.
				fromphone = true;
			}
		}

		// Last resort is a placeholder user named after the sender of the latest message from this
		// id. When there is no such message, the placeholder carries a "No User found.." label
		// instead.
		if (mUser == null) {
			mUser = new user();
			message latest = CooDatabase.getInstance()
					.getLatestMessageForUser(userid);
			if (latest == null) {
				mUser.mFirstName = "No User found..";
			} else {
				mUser.mFirstName = latest.mSenderName;
				mUser.mProfilePic = latest.mSenderPic;
			}
		}

		CooLogger.log("Final Contact fromphone:" + fromphone + " details:"
				+ mUser.mAllPhoneBookDetails.size());

		ArrayList<baseobjects> grps = CooDatabase.getInstance()
				.getAllUserGroups(mUser.mUserID);
		mGroupNumber = grps.size();

		mAdapter = new groupadapter(this, grps, true);

		mGrid = (GridView) findViewById(R.id.profile_groups);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Grid cells are groupview instances, so the clicked group is taken from the view
				// rather than from the position.
				groupview gv = (groupview) v;
				group gg = gv.getGroup();
				mCooApp.setCurrentGroup(gg);
				// Result code 1 is returned after the chosen group has been set as current on the
				// application.
				setResult(1);
				finish();
			}
		});

		mProfilePic = (ImageView) findViewById(R.id.profile_mainpic);
		mBackPic = (ImageView) findViewById(R.id.profile_backpic);

		mFullName = (TextView) findViewById(R.id.profile_fullname);
		mFullName.setTypeface(FontManager.getInstance().getAvenirBook(),
				Typeface.BOLD);

		mKnowAs = (TextView) findViewById(R.id.profile_knownastext);
		mKnowAs.setTypeface(FontManager.getInstance().getAvenirBook());

		mTextEmail = (TextView) findViewById(R.id.profile_contact_email);
		mTextEmail.setTypeface(FontManager.getInstance().getAvenirBook(),
				Typeface.BOLD);

		mTextPhone = (TextView) findViewById(R.id.profile_contact_phone);
		mTextPhone.setTypeface(FontManager.getInstance().getAvenirBook(),
				Typeface.BOLD);

		// Pictures given as content URIs load straight into the view; any other non-empty value
		// goes through CooUtils.showImageInView.
		if (!mUser.mProfilePic.equals("")) {
			String profile = mUser.mProfilePic;
			if (profile.startsWith("content")) {
				mProfilePic.setImageURI(Uri.parse(profile));
			} else {
				CooUtils.showImageInView(mUser.mProfilePic, mProfilePic);
			}
		}

		if (!mUser.mBackgroundPic.equals("")) {
			String profile = mUser.mBackgroundPic;
			if (profile.startsWith("content")) {
				mBackPic.setImageURI(Uri.parse(profile));
			} else {
				CooUtils.showImageInView(mUser.mBackgroundPic, mBackPic);
			}

		}

		mFullName.setText(mUser.mFirstName + " " + mUser.mLastName);

		mKnowAs.setText(mUser.mKnownAs);

		// Sections 1 to 5 are always hidden on this screen; sections 6 and 7 depend on fromphone
		// below.
		LinearLayout lin = (LinearLayout) findViewById(R.id.profile_section1);
		lin.setVisibility(View.GONE);

		LinearLayout lin1 = (LinearLayout) findViewById(R.id.profile_section2);
		lin1.setVisibility(View.GONE);

		LinearLayout lin2 = (LinearLayout) findViewById(R.id.profile_section3);
		lin2.setVisibility(View.GONE);

		LinearLayout lin3 = (LinearLayout) findViewById(R.id.profile_section4);
		lin3.setVisibility(View.GONE);

		LinearLayout lin4 = (LinearLayout) findViewById(R.id.profile_section5);
		lin4.setVisibility(View.GONE);

		String emails = "";
		String phones = "";

		// Entries containing "@" count as emails and everything else as phone numbers. Each entry
		// is followed by ", ".
		for (String det : mUser.mAllPhoneBookDetails) {
			if (det.indexOf("@") != -1) {
				emails += det;
				emails = emails + ", ";
			} else {
				phones += det;
				phones = phones + ", ";
			}
		}

		if (emails.endsWith(", ")) {
			emails = emails.substring(0, emails.length() - 2);
		}
		if (phones.endsWith(", ")) {
			phones = phones.substring(0, phones.length() - 2);
		}

		if (!fromphone) {
			LinearLayout lin5 = (LinearLayout) findViewById(R.id.profile_section6);
			lin5.setVisibility(View.GONE);

			LinearLayout lin6 = (LinearLayout) findViewById(R.id.profile_section7);
			lin6.setVisibility(View.GONE);
		} else {
			// Section 7 holds emails and section 6 holds phones. Each one shows only when it has
			// at least one entry.
			LinearLayout lin5 = (LinearLayout) findViewById(R.id.profile_section7);
			if (!emails.equals("")) {
				lin5.setVisibility(View.VISIBLE);
				mTextEmail.setText(emails);
			} else {
				lin5.setVisibility(View.GONE);
			}

			lin5 = (LinearLayout) findViewById(R.id.profile_section6);
			if (!phones.equals("")) {
				lin5.setVisibility(View.VISIBLE);
				mTextPhone.setText(phones);
			} else {
				lin5.setVisibility(View.GONE);
			}
		}

		// Collects the local groups the contact is not yet in by comparing every group id against
		// every id in the contact's own groups.
		ArrayList<baseobjects> allgrps = CooDatabase.getInstance()
				.getAllgroups();
		ArrayList<baseobjects> allgrpsnotin = new ArrayList<baseobjects>();
		for (baseobjects obj : allgrps) {
			group gg = (group) obj;
			boolean found = false;
			for (baseobjects objin : grps) {
				group ggin = (group) objin;
				if (ggin.mGroupID == gg.mGroupID) {
					found = true;
				}
			}
			if (!found) {
				allgrpsnotin.add(gg);
			}
		}

		if (allgrpsnotin.size() > 0) {
			mGroupsAvailable = true;
		} else {
			mGroupsAvailable = false;
		}

		mGroupChooseAdapter = new groupadapter(this, allgrpsnotin, true);

		mGroupChooseGrid = new GridView(this);
		mGroupChooseGrid.setNumColumns(2);
		mGroupChooseGrid.setAdapter(mGroupChooseAdapter);
		// Choosing a group sends an invite for this single contact with the group's name, code and
		// id, then switches to that group and closes.
		mGroupChooseGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				groupview gv = (groupview) v;
				group gg = gv.getGroup();
				ArrayList<user> users = new ArrayList<user>();
				users.add(mUser);
				CooApplication.getInstance().setAllUserNotSelected();
				DataApiManager.JoinGroupMultiEmail(CooApplication.getInstance()
						.getUserID(), users, gg.mName, gg.mCode,
						gg.mGroupID, true);

				Toast.makeText(ContactPage.this,
						"Inviting user to " + gg.mName + "!",
						Toast.LENGTH_LONG).show();

				mCooApp.setCurrentGroup(gv.getGroup());
				setResult(1);
				finish();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose Group");
		builder.setView(mGroupChooseGrid);
		mAddToGroupDialog = builder.create();

		mAddToGroup = (Button) findViewById(R.id.contacts_joingroup);
		mAddToGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFromAddToGroup = true;
				// A user who is not a valid group user must be reached by one email or phone
				// number. With exactly one phone-book entry it is picked automatically; otherwise
				// the chooser asks.
				if (!mUser.mValidGroupUser) {
					if (mUser.mAllPhoneBookDetails.size() == 1) {
						String selected = mUser.mAllPhoneBookDetails.get(0);
						mUser.mEmail = "";
						mUser.mPhoneNumber = "";
						if (selected.indexOf("@") != -1) {
							mUser.mEmail = selected;
						} else {
							mUser.mPhoneNumber = selected;
						}

						mAddToGroupDialog.show();
					} else {
						mChooseContactInfo.show();
					}
				} else {
					// A valid group user needs no contact method, only a group they are not
					// already in.
					if (mGroupsAvailable) {
						mAddToGroupDialog.show();
					} else {
						Toast.makeText(
								ContactPage.this,
								"This user is already a member of all your Groups!",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		mChatEditText = new EditText(this);
		mChatEditText.setHint("Start conversation..");
		AlertDialog.Builder chatbuilder = new AlertDialog.Builder(this);
		chatbuilder.setTitle("Chat Now");
		chatbuilder.setView(mChatEditText);

		chatbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Blank or whitespace-only text closes the dialog without doing anything.
				String chat = mChatEditText.getText().toString().trim();
				if (chat.equals(""))
					return;
				ArrayList<baseobjects> grps = CooDatabase.getInstance()
						.getAllgroups();
				// Reuse an existing two-person group with this user if there is one
				for (baseobjects obgrop : grps) {
					group gg = (group) obgrop;
					// Only groups with exactly two users count as an existing chat with this
					// contact.
					if (gg.countUsers() != 2) {
						continue;
					}

					boolean found = true;
					// A match is a two-person group that contains the contact, or any two-person
					// group when the contact is the current user.
					if (gg.isUser(mUser.mUserID)
							|| mUser.mUserID == mCooApp.getUserID()) {

					} else {
						found = false;
					}

					if (found) {
						Toast.makeText(ContactPage.this,
								"Group already exists!", Toast.LENGTH_SHORT)
								.show();
						// Posts the typed text into the existing group as a standard post signed
						// with the current user's name and picture, then opens that group.
						post pp = new post();
						pp.mGroupID = gg.mGroupID;
						pp.mUserID = mCooApp.getUserID();
						pp.mDataString = chat;
						pp.mPicture = "";
						pp.mType = "standard";
						pp.mPosterName = mCooApp.getApplicationUser().mFirstName
								+ " "
								+ mCooApp.getApplicationUser().mLastName;
						pp.mPosterPic = mCooApp.getApplicationUser().mProfilePic;

						DataApiManager.AddNewPost(pp);

						mCooApp.setCurrentGroup(gg);
						setResult(1);
						finish();
						return;
					}
				}

				// No matching pair group exists, so creategroup is given the contact and the first
				// message and started. Unlike the paths above, the activity is not finished here.
				Toast.makeText(ContactPage.this, "Creating Group..",
						Toast.LENGTH_LONG).show();
				mCooApp.setAllUserNotSelected();
				CooApplication.setRefresh();
				creategroup cg = new creategroup(ContactPage.this);
				cg.mAdduser = mUser;
				cg.mNewPost = chat;
				cg.start();

			}
		});

		chatbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		mChatDialog = chatbuilder.create();
		mChatNow = (Button) findViewById(R.id.contacts_chatnow);
		mChatNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mFromAddToGroup = false;
				// Uses the same contact-method selection as the add-to-group button, but valid
				// group users go straight to the chat dialog.
				if (mUser.mValidGroupUser) {
					mChatDialog.show();
				} else {
					if (mUser.mAllPhoneBookDetails.size() == 1) {
						String selected = mUser.mAllPhoneBookDetails.get(0);
						mUser.mEmail = "";
						mUser.mPhoneNumber = "";
						if (selected.indexOf("@") != -1) {
							mUser.mEmail = selected;
						} else {
							mUser.mPhoneNumber = selected;
						}

						mChatDialog.show();
					} else {
						mChooseContactInfo.show();
					}
				}

			}
		});

		ListView lv = new ListView(this);
		// The chooser lists mAllPhoneBookDetails in order, so the clicked position indexes that
		// same list.
		String[] items = mUser.mAllPhoneBookDetails
				.toArray(new String[mUser.mAllPhoneBookDetails.size()]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, items);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String selected = mUser.mAllPhoneBookDetails.get(position);
				mUser.mEmail = "";
				mUser.mPhoneNumber = "";
				// Sets exactly one of email or phone from the choice and clears the other.
				if (selected.indexOf("@") != -1) {
					mUser.mEmail = selected;
				} else {
					mUser.mPhoneNumber = selected;
				}
				mChooseContactInfo.dismiss();
				if (mFromAddToGroup) {
					mAddToGroupDialog.show();
				} else {
					mChatDialog.show();
				}
			}
		});

		AlertDialog.Builder infobuilder = new AlertDialog.Builder(this);
		infobuilder.setTitle("Choose Contact Method");
		infobuilder.setView(lv);
		// Not cancelable, so the dialog closes only when an entry is chosen.
		infobuilder.setCancelable(false);

		mChooseContactInfo = infobuilder.create();

		// On one's own profile both actions are hidden.
		if (mUser.mUserID == CooApplication.getInstance().getUserID()) {
			mAddToGroup.setVisibility(View.GONE);
			mChatNow.setVisibility(View.GONE);
		}

		// Resize the groups grid to fit all its rows once it has been measured
		Runnable rr = new Runnable() {

			@Override
			public void run() {

				mGrid.setVisibility(View.VISIBLE);

				int measuredHeight = mGrid.getMeasuredHeight();
				ViewGroup.LayoutParams params = mGrid.getLayoutParams();

				int cols = mGrid.getNumColumns();
				int rows = 0;

				if (cols > 0) {
					// Rounds (groups + 0.5) / columns to get a row count. With 2 columns, 3 groups
					// give round(1.75) = 2 rows, 5 groups give round(2.75) = 3, and 0 groups give
					// 0. A column count that is not positive leaves rows at 0.
					rows = Math.round((mGroupNumber + 0.5f) / cols);
				}

				// The grid's current measured height is taken as one row's height and multiplied
				// by the row count.
				params.height = measuredHeight * rows;

				mGrid.setLayoutParams(params);

				mGrid.requestLayout();

			}
		};

		// Runs after a 250 ms delay, giving the grid time to be measured before its height is
		// read.
		mGrid.postDelayed(rr, 250);

	}

	@Override
	public void newGCMreceived(String message) {

	}

}

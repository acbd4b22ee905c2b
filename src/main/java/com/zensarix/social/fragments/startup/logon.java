/*
 * Builds the account-creation screen, with first name, surname and email fields, a create button
 * and a button that switches to the sign-in screen. A create tap trims the input, rejects blank
 * fields and invalid emails on the UI thread, disables every input and starts a newaccount worker.
 * The worker clears the local database, sends a user with a generated password and parses the
 * server reply. The worker does not change the views' enabled state itself; it calls resetEnabled
 * or setLoggedIn, and both post their work to the UI thread through mActivity.
 */
package com.zensarix.social.fragments.startup;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.CooDatabase;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.fragments.basefragment;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.CooUtils;
import com.zensarix.social.util.EmailValidator;
import com.zensarix.social.util.FontManager;

import org.json.JSONObject;

public class logon extends basefragment {
    TextView mJoinGroupTxt;
	EditText mNewFirst,mNewLast, mNewEmail;
	Button mNewButton,mLogonButton;
	
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		
		View mainview = inflater.inflate(R.layout.logon, container, false);
		
		mJoinGroupTxt = (TextView) mainview.findViewById(R.id.intro_parenttxt);
		mJoinGroupTxt.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
		
		mNewFirst = (EditText) mainview.findViewById(R.id.create_firstname);
		mNewLast = (EditText) mainview.findViewById(R.id.create_surname);
		mNewEmail = (EditText) mainview.findViewById(R.id.create_email);
		mNewFirst.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
		mNewLast.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
		mNewEmail.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
		
		mNewButton = (Button) mainview.findViewById(R.id.logon_create);
		mNewButton.setTypeface(FontManager.getInstance().getAvenirBlack());
		mNewButton.setOnClickListener(
    		    new View.OnClickListener() {
    		        @Override
    		        public void onClick(View v) {
    		        	closeKeyboard(mNewEmail);
    		        	String first = mNewFirst.getText().toString().trim();
    		        	String last = mNewLast.getText().toString().trim();
    		        	String email = mNewEmail.getText().toString().trim();
    		        	// Fields are trimmed first, so input made only of spaces counts as blank.
    		        	if (first.equals("") || last.equals("") || email.equals("")) {
    		        		Toast.makeText(getActivity(), "Cannot leave blank fields..", Toast.LENGTH_SHORT).show();
    		        	} else {
    		        		
    		        		EmailValidator ev = new EmailValidator();
    		            	if (!ev.validate(email)){
    		            		Toast.makeText(getActivity(), "Inavlid Email..", Toast.LENGTH_SHORT).show();
    		            	} else {	
    		            		Toast.makeText(getActivity(), "Creating account.. Please wait", Toast.LENGTH_LONG).show();
    		            		// All inputs are disabled before the worker starts, so a second
    		            		// tap cannot begin a parallel sign-up. Only the worker's result
    		            		// paths enable them again.
    		            		setEnableAllButtons(false);
    		            		// The constructor starts the thread itself, so creating the object
    		            		// is enough and no reference is kept.
    		            		new newaccount();
    		            	}
    		        	}
    		        }
    		    }
    		);	
		
		mLogonButton = (Button) mainview.findViewById(R.id.logon_signin);
		mLogonButton.setOnClickListener(
    		    new View.OnClickListener() {
    		        @Override
    		        public void onClick(View v) {
    		        	getMainActivity().setMainView(MainActivity.FRAG_SIGNIN);
    		        }
    		    }
    		);	
		
		setFragmentTitle("Welcome!");
		return mainview;
	}
	
	/**
	 * Does the blocking server work on its own thread instead of the UI thread.
	 */
	public class newaccount implements Runnable {
		public newaccount() {
			Thread tt = new Thread(this);
			tt.start();
		}
		
		@Override
		public void run() {
				try {
					// The local database is wiped before the server call, whether or not the
					// sign-up then succeeds.
					CooDatabase.getInstance().clearDatabase();
					
					user uu = new user();
					uu.mFirstName = mNewFirst.getText().toString().trim();
					uu.mLastName = mNewLast.getText().toString().trim();
					uu.mEmail = mNewEmail.getText().toString().trim();
					uu.mKnownAs = "";
					// The account gets a generated password, because this screen has no password
					// field.
					uu.mPassword = CooUtils.getRandomCode();
					
					//send new user to server
					String resp = DataApiManager.AddNewUser(uu);
					CooLogger.log("New User : " + resp);
					JSONObject json = new JSONObject(resp);
					user nu = new user(json);
					
					// A parsed user ID of zero or below is reported as an existing email. For
					// example, a reply giving mUserID 0 shows the duplicate toast and re-enables
					// the form.
					if (nu.mUserID <= 0){
						ThreadSafeToast("This email already exists..");
						resetEnabled();
					} else {
						// The refresh flag and the app user are set on this thread, and only then
						// does setLoggedIn hand off to the UI thread.
						CooApplication.setRefresh();
						
						mCooApp.setAppUser(nu);
						mCooApp.log("New user created " + nu.mEmail);
						setLoggedIn();
					}
				} catch (Exception e) {
					e.printStackTrace();
					ThreadSafeToast("Error trying to login..!");
					resetEnabled();
				}
		
		}
	}
	
	/**
	 * Toggles both buttons and all three fields together. It changes views, so it must run on the
	 * UI thread.
	 */
	public void setEnableAllButtons(final boolean enable){
		mLogonButton.setEnabled(enable);
		mNewButton.setEnabled(enable);
		mNewFirst.setEnabled(enable);
		mNewLast.setEnabled(enable);
		mNewEmail.setEnabled(enable);
	}
	
	/**
	 * Wraps setEnableAllButtons(true) in a runnable so that worker threads can call it.
	 */
	public void resetEnabled(){
    	Runnable rr = new Runnable() {
    		public void run(){
    			 setEnableAllButtons(true);
    		}
    	};
    	mActivity.runOnUiThread(rr);
	}
	
	/**
	 * Re-enables the inputs and calls logonSuccess with true, whereas the sign-in screen passes
	 * false.
	 */
	public void setLoggedIn(){
    	Runnable rr = new Runnable() {
    		public void run(){
    			setEnableAllButtons(true);
    			getMainActivity().logonSuccess(true);
    		}
    	};
    	mActivity.runOnUiThread(rr);
	}
		
	@Override
	public void update(String message) throws Exception {
		// Replaces the intro text with the application's current join-group text.
		mJoinGroupTxt.setText(CooApplication.getInstance().getJoinGroupTxt());
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Pan mode shifts the window rather than resizing it when the soft keyboard opens.
		getMainActivity().setKeyboardAdjust(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
}

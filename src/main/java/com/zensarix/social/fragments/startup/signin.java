/*
 * Builds the sign-in screen, with email and password fields, a sign-in button and a
 * forgot-password button. A sign-in tap empties the password field, rejects blank input, wipes the
 * local database on the UI thread, disables the inputs and starts a logonthread. That worker posts
 * the credentials and reads the first element of the returned JSON array as the user. Results come
 * back through resetEnabled or setLoggedIn, and both post to the UI thread. onResume empties both
 * fields whenever the screen returns.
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
import com.zensarix.social.util.FontManager;

import java.net.ConnectException;

import org.json.JSONArray;
import org.json.JSONObject;

public class signin extends basefragment {
    TextView mJoinGroupTxt;
	EditText mLogonEmail;
	EditText mLogonPassword;
	EditText mNewFirst,mNewLast, mNewEmail;
	Button mNewButton,mLogonButton;
	
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		
		View mainview = inflater.inflate(R.layout.signin, container, false);
		
		mJoinGroupTxt = (TextView) mainview.findViewById(R.id.intro_parenttxt);
		mJoinGroupTxt.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
		
		mLogonEmail 	= (EditText) 		 mainview.findViewById(R.id.logon_email);
		mLogonPassword 	= (EditText) 		 mainview.findViewById(R.id.logon_password);
		mLogonEmail.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
		mLogonPassword.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
		
		mLogonButton = (Button) mainview.findViewById(R.id.logon_buttonlogon);
		mLogonButton.setOnClickListener(
    		    new View.OnClickListener() {
    		        @Override
    		        public void onClick(View v) {
    		        	closeKeyboard(mLogonEmail);
    		        	String email = mLogonEmail.getText().toString().trim();
    		        	String password = mLogonPassword.getText().toString().trim();
    		        	// The password field is cleared right after it is read and before
    		        	// validation. Any rejected attempt therefore needs the password typed
    		        	// again.
    		        	mLogonPassword.setText("");
    		        	if (email.equals("") || password.equals("")) {
    		        		Toast.makeText(getActivity(), "Cannot leave blank fields..", Toast.LENGTH_SHORT).show();
    		        	} else {	
    		        		// The wipe happens before the network call, so a failed sign-in also
    		        		// leaves the local database empty.
    		        		CooDatabase.getInstance().clearDatabase();
    		        		setEnableAllButtons(false);
    		            	// Creating the object starts its worker thread.
    		            	new logonthread(email,password );
    		        	}
    		        }
    		    }
    		);	
		
		Button forgot = (Button)mainview.findViewById(R.id.logon_forgot);
		forgot.setOnClickListener(
    		    new View.OnClickListener() {
    		        @Override
    		        public void onClick(View v) {
    		        	closeKeyboard(mLogonEmail);
    		        	String email = mLogonEmail.getText().toString().trim();
    		            // The reset request checks only that the email is not empty.
    		            if (email.equals("")){
    		            	Toast.makeText(getActivity(), "Must provide an email..", Toast.LENGTH_SHORT).show();
    		            } else {
    		            	Toast.makeText(getActivity(), "We have sent you an email with your password to " + email, Toast.LENGTH_SHORT).show();
    		            	DataApiManager.ForgotPassword(email);
    		            }
    		        	
    		        }
    		    }
    		);
		
		setFragmentTitle("Welcome!");
		return mainview;
	}
	
	/**
	 * Calls logonSuccess with false, whereas the account-creation screen passes true.
	 */
	public void setLoggedIn(){
    	Runnable rr = new Runnable() {
    		public void run(){
    			setEnableAllButtons(true);
    			getMainActivity().logonSuccess(false);
    		}
    	};
    	mActivity.runOnUiThread(rr);
	}
	
	
	/**
	 * Covers only the sign-in button and the two fields, so the forgot-password button stays
	 * usable during a sign-in attempt.
	 */
	public void setEnableAllButtons(final boolean enable){
		mLogonButton.setEnabled(enable);
		mLogonEmail.setEnabled(enable);
		mLogonPassword.setEnabled(enable);
	}
	
	public void resetEnabled(){
    	Runnable rr = new Runnable() {
    		public void run(){
    			 setEnableAllButtons(true);
    		}
    	};
    	mActivity.runOnUiThread(rr);
	}
	
	public class logonthread implements Runnable {
		String mEmail;
		String mPassword;
		
		public logonthread(String email, String password) {
			mEmail = email;
			mPassword = password;
			Thread tt = new Thread(this);
			tt.start();
		}
		
		@Override
		public void run() {
				try {
					// Builds a URL that carries both credentials, and that URL is then sent as a
					// POST request.
					String check = DataApiManager.getUserFromEmailURL(mEmail,mPassword);
					String resp = DataApiManager.doPOSTRequest(check );
					
					// The reply must be a JSON array, and only element 0 is read. An empty array
					// makes getJSONObject(0) throw, which lands in the general catch.
					JSONArray  ja = new JSONArray(resp );
					JSONObject json = ja.getJSONObject(0);
					user uu = new user(json );
					
					// A user ID of exactly 0 means the credentials were not matched.
					if (uu.mUserID == 0){
						mCooApp.log("Sign in failed " + mEmail);
						ThreadSafeToast("Log on details not found!");
						resetEnabled();
	
					} else {
						mCooApp.log("Sign in success " + mEmail);
						CooApplication.setRefresh();
						mCooApp.setAppUser(uu);
						setLoggedIn();
					}
				} catch (ConnectException ce) {
					ThreadSafeToast("Cannot connect to server!");
					resetEnabled();
				}catch (Exception e) {
					CooLogger.log("Error logon : " + e);
					resetEnabled();
					ThreadSafeToast("Error logging on!.. Check internet Connection..");
				}
		
		}
	}

	@Override
	public void update(String message) throws Exception {
		mJoinGroupTxt.setText(CooApplication.getInstance().getJoinGroupTxt());
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Emptying both fields on each resume means credentials are not kept when the user comes
		// back to this screen.
		mLogonEmail.setText("");
    	mLogonPassword.setText("");
		getMainActivity().setKeyboardAdjust(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
}

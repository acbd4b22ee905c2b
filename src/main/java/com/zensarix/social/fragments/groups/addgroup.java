/*
 * Screen for joining a group by code or creating a new one. The code button and the keyboard's
 * editor action both start a joingroup thread, which resolves the code to a group, sends a join
 * request for the application user, passes the reply to processNewGCM, and then switches to the
 * groups view on the UI thread. The new-group button opens a dialog built once in onCreateView,
 * whose OK starts a creategroup worker. The skip button, revealed by update after
 * setLogonAddgroup, goes straight to the groups view; each of these actions calls
 * CooApplication.setRefresh when it acts.
 */
package com.zensarix.social.fragments.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.objects.group;
import com.zensarix.social.fragments.basefragment;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.groups.creategroup;

import org.json.JSONArray;
import org.json.JSONObject;

public class addgroup extends basefragment {

	TextView mCodeText;
	EditText mCodeInput;
	Button mCodeButton;
	Button mNewButton;
	Button mSkipButton;
	AlertDialog mCreateGroup;
	EditText mNewGroupName;
	
	/**
	 * Set through setLogonAddgroup; update reads it to hide the new-group button and show the skip
	 * button.
	 */
	boolean mLogonAdd = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup zContainer, Bundle savedInstanceState) {
		View mainview = inflater.inflate(R.layout.groupnew, zContainer, false);
		setFragmentTitle("Connect with Parents");
		
		mCodeText = (TextView)mainview.findViewById(R.id.groupnew_codetext);
		mCodeInput = (EditText)mainview.findViewById(R.id.groupnew_codeedit);
		mCodeButton = (Button)mainview.findViewById(R.id.groupnew_codebutton);
		mNewButton = (Button)mainview.findViewById(R.id.groupnew_newbutton);
		mSkipButton = (Button)mainview.findViewById(R.id.groupnew_skip);
		mSkipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CooApplication.setRefresh();
		        getMainActivity().setMainView(MainActivity.FRAG_GROUPS);
			}
		});
		
		// The dialog's input field lives as long as this view, and the new-group button clears its
		// text before each show, so a cancelled entry does not reappear.
		mNewGroupName = new EditText (getMainActivity());
		mNewGroupName.setHint("Enter group name..");
            
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		builder.setMessage("Create New Group :");
		builder.setView(mNewGroupName);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = mNewGroupName.getText().toString().trim();
				// A blank or whitespace-only name closes the dialog with no message and no
				// request.
				if (!name.equals("")){
					Toast.makeText(getActivity(), "Creating Group..", Toast.LENGTH_LONG).show();
					
					CooApplication.setRefresh();
					creategroup cg = new creategroup(getMainActivity(),MainActivity.FRAG_GROUPS,name);
					cg.start();
				}
			}
		});
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		mCreateGroup = builder.create();
        
        mNewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNewGroupName.setText("");
				mCreateGroup.show();
			}
		});
		mCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard(mCodeInput);
				
				// Removes every space, not just the ends, so a code typed as "AB 12" becomes
				// "AB12".
				String code = mCodeInput.getText().toString().trim().replaceAll(" ", "");
				if(code.equals(""))
					ThreadSafeToast("Must enter a code..");
				else { 
					CooApplication.setRefresh();
					new joingroup(code);
				}
			}
		});
		 mCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    		closeKeyboard(mCodeInput);
		    		
            		// This path trims only the ends and clears the field after reading it; an
            		// empty code is ignored silently, and returning true consumes the action
            		// either way.
            		String code = mCodeInput.getText().toString().trim();
            		mCodeInput.setText("");
            		if(!code.equals("")){
            			CooApplication.setRefresh();
            			new joingroup(code);
        			}
					return true;
		    	}
		    });    
		return mainview;
	}
	
	public void setLogonAddgroup(){
		 mLogonAdd = true;
	}

	/**
	 * Each call shows its own text; the activity kept since onCreate still shows it after this
	 * screen is left.
	 */
	String mText;
	public void setErrorLogon(final String zText){
		mText= zText;
		Runnable rr = new Runnable(){
	        @Override
	        public void run() {
	        	Toast.makeText(mActivity, zText, Toast.LENGTH_LONG).show();
	        }
	    };
	    mActivity.runOnUiThread(rr);
	}
	
	/**
	 * The constructor starts its own thread, so creating an instance is enough to run the join;
	 * run touches views only through runOnUiThread.
	 */
	public class joingroup implements Runnable {
		String mCode;
    	public joingroup (String zCode){
    		mCode = zCode;
    		Thread tt = new Thread(this);
    		tt.start();
    	}
		public void run() {
	   		String gcode = DataApiManager.getGroupFromCodeURL(mCode);
	   		
    		try {
	   			String resp = DataApiManager.doGETRequest(gcode); 		
				JSONArray response = new JSONArray(resp);
	    		// Only the first element of the reply array is used; an empty array throws and
	    		// lands in the catch below.
	    		JSONObject json = response.getJSONObject(0);
	    		
	    		group gg = new group(json);
	    		// A group ID of 0 in the parsed JSON is treated as an unknown code.
	    		if (gg.mGroupID == 0) 
	    			ThreadSafeToast("Group "+mCode+" not found!");
	    		else {
	    			ThreadSafeToast("Joining Group..");
	    			
	    			String join = DataApiManager.getJoinGroupURL(mCooApp.getApplicationUser().mUserID, gg.mGroupID);
	    			String joinresp = DataApiManager.doGETRequest(join);
	    			// Hands the join reply to the application's message handler under the
	    			// "local_GCM" tag before the view switch.
	    			mCooApp.processNewGCM("local_GCM", joinresp);
		    		
    				mActivity.runOnUiThread(new Runnable(){
						public void run() {
							getMainActivity().setMainView(MainActivity.FRAG_GROUPS);
						}
					});
	    		}
			} catch (Exception e) {
				// Any failure, whether network, JSON or group parsing, is reported as not found,
				// through setErrorLogon so the toast runs on the UI thread.
				setErrorLogon("Group not found!");
			}
			
		}	
	}
	
	@Override
	public void update(String zMessage) throws Exception {
		// Clears the code field each time update runs.
		mCodeInput.setText("");
		if (mLogonAdd){
			mNewButton.setVisibility(View.GONE);
			mSkipButton.setVisibility(View.VISIBLE);
		}
	}
}

/*
 * Base for the app's screen fragments. onCreate caches the application and the activity, enables
 * the options menu and builds a title span. onResume shows that title, then sends a JSON refresh
 * message to the subclass's update. Subclasses set their title with setFragmentTitle from
 * onCreateView, which runs after onCreate.
 */
package com.zensarix.social.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.util.CooLogger;
import com.zensarix.social.util.FontManager;

import org.json.JSONObject;

public abstract class basefragment extends Fragment
{
// ------------------------------------------------------------------------

	protected CooApplication 	mCooApp;
	protected View 				mMainView = null;
	protected String 			mTitle = "Coo";
	protected SpannableString 	mTitleSpan; 
	protected Activity			mActivity;
	
	/**
	 * Starts true, so the first isResetView call after creation reports a reset.
	 */
	protected boolean			mResetView = true;

	
	String		mText;

	
	
	/**
	 * Receives small JSON messages such as {"function":"refresh"} from onResume; subclasses may
	 * ignore the content.
	 */
	abstract public void update(String zMessage) throws Exception;


	@Override
	public void onCreate(Bundle zBundle)
	{
		super.onCreate(zBundle);
		
		mCooApp = (CooApplication) getActivity().getApplication();
		
		mActivity = getActivity();
		
		setHasOptionsMenu(true);
		
	    mTitleSpan = new SpannableString(mTitle);
	    mTitleSpan.setSpan(FontManager.getInstance().getAvenirRoman(), 0, mTitleSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	

	public MainActivity getMainActivity()
	{
		return((MainActivity) mActivity);
	}
	

	/**
	 * Marks the fragment to be reset when shown again
	 */
	public void resetView()
	{
		mResetView = true;
	}
	
	
	public boolean isResetView()
	{
		// Read-and-clear: returns the flag and sets it false, so only the first caller after
		// resetView sees true.
		boolean ret = mResetView;
		mResetView = false;
		
		return(ret);
	}

	
	
    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().setTitle(mTitleSpan);
        
        CooApplication.activityResumed();
        
		try
		{
			JSONObject refresh = new JSONObject();
			refresh.put("function", "refresh");
			// Any exception from update is logged and swallowed, so the resume still completes.
			update(refresh.toString());
		}
		catch (Exception e)
		{
			CooLogger.log("update error : " + e);
		}
    }
	
	public void setFragmentTitle(String zTitle)
	{
		mTitle = zTitle;
	    mTitleSpan = new SpannableString(mTitle);
	    mTitleSpan.setSpan(FontManager.getInstance().getAvenirRoman(), 0, mTitleSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    // Applies the title at once as well as on later resumes. It calls getActivity, so the
	    // fragment must be attached.
	    getActivity().setTitle(mTitleSpan);
	}
	
	
	/**
	 * Closes the soft keyboard
	 */
	public void closeKeyboard(View zInput)
	{
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(zInput.getWindowToken(), 0);
	}

	
	public void ThreadSafeToast(final String zText)
	{
		mText = zText;
		
		Runnable rr = new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(mActivity, zText, Toast.LENGTH_SHORT).show();
			}
		};
			   
		// Runs at once on the UI thread; from other threads it is posted there. The activity
		// kept since onCreate is used, so a screen left before the thread ends still shows it.
		mActivity.runOnUiThread(rr);
	}
}

/*
 * Runs the new-account form: it collects four trimmed text fields and a profile picture, then
 * creates the account on a worker thread and hands the result to the activity. A picked image
 * comes in through setProfilePic, which decodes it off the UI thread, saves a scaled JPEG to a
 * fixed app file and only then marks the picture as chosen. The create button will not send
 * anything until every field is filled and that flag is set. On success the returned user becomes
 * the application user and the activity's logonSuccess(true) runs on the UI thread. On failure the
 * status shows an error and the inputs are unlocked again.
 */
package com.zensarix.social.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensarix.social.CooApplication;
import com.zensarix.social.R;
import com.zensarix.social.activities.MainActivity;
import com.zensarix.social.database.objects.user;
import com.zensarix.social.http.DataApiManager;
import com.zensarix.social.util.CooUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class newuser extends basefragment
{
	EditText mFirstnameInput;
	EditText mLastnameInput;
	EditText mKnownasInput;
	EditText mEmailInput;
	
	TextView mStatus;	
	
	String mFirstname;
	String mLastname;
	String mKnownas;
	String mEmail;
	String mPassword;	

	ImageView mProfilePic;	
	
	Button mCreateButton;
	
	/**
	 * Opened on the calling thread in setProfilePic and closed by the worker thread once it has
	 * been decoded.
	 */
	Uri mImageURI;
	InputStream mImageStream;	
	File mImageFile;		
	
	/**
	 * Becomes true only after the scaled JPEG is fully written, so pressing create too early still
	 * gets the "Must choose a Profile Image" toast.
	 */
	boolean mImageChosen;
	
	CooApplication mCooApp;
	
	user mUser;
	
	boolean mEditMode = false;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup zContainer, Bundle savedInstanceState)
	{
		View mainview = inflater.inflate(R.layout.newuser, zContainer, false);
		
		mCooApp = (CooApplication) getActivity().getApplication();		
		
		mImageChosen = false;
				
		
		mProfilePic = (ImageView)mainview.findViewById(R.id.newuser_profile_edit);	
		mEmailInput = (EditText)mainview.findViewById(R.id.newuser_email_edit);	
		mFirstnameInput = (EditText)mainview.findViewById(R.id.newuser_firstname_edit);
		mLastnameInput = (EditText)mainview.findViewById(R.id.newuser_surname_edit);
		mKnownasInput = (EditText)mainview.findViewById(R.id.newuser_knownas_edit);
		
		mStatus = (TextView)mainview.findViewById(R.id.newuser_status);	
				
		// A fixed name under the app's files directory, so each new pick replaces the previous
		// image.
		mImageFile = new File(getActivity().getFilesDir(), "profileimage.jpg");
		
		mProfilePic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{					
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				// Started from the activity, so RESULT_NEWUSER_MAINPIC comes back to the activity, not to
				// this fragment.
				getActivity().startActivityForResult(photoPickerIntent, MainActivity.RESULT_NEWUSER_MAINPIC);		
				
			}	
		});	
		
		

		mCreateButton = (Button)mainview.findViewById(R.id.newuser_createuser);
	    mCreateButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				// Any user set through setEditUser puts the button in edit mode, where pressing it
				// only shows a toast and sends nothing.
				if (mUser!= null)
				{						
					Toast.makeText(getActivity(), "No EDITTING yet..", Toast.LENGTH_LONG).show();	
				}
				else
				{					
					mEmail = mEmailInput.getText().toString().trim();
					mFirstname = mFirstnameInput.getText().toString().trim();
					mLastname = mLastnameInput.getText().toString().trim();
					mKnownas = mKnownasInput.getText().toString().trim();
					
					// A new random password is made on each create attempt and goes out with the
					// new user.
					mPassword = CooUtils.getRandomString();
					
					// The values are already trimmed, so an entry of only spaces counts as blank.
					if (mEmail.equals("") || mFirstname.equals("") || mLastname.equals("") || mKnownas.equals(""))
					{						
						Toast.makeText(getActivity(), "Cannot leave blank entries..", Toast.LENGTH_LONG).show();	
					}
					else if (!mImageChosen)
					{												
						Toast.makeText(getActivity(), "Must choose a Profile Image..", Toast.LENGTH_LONG).show();		
					}
					else
					{					
						// Only the four text inputs are locked; the error path in oldnewaccount
						// unlocks them again.
						enableEdits(false);
						mStatus.setText("Creating Account..");
						
						new oldnewaccount();										
					}
				}				
			}   	
	    });		   		    
		
		return mainview;
	}
	
	public void setProfilePic(Uri zImage)
	{
		try
		{			
			mImageURI = zImage;
			// If opening fails, only the stack trace is printed and the worker below still runs
			// with whatever stream the field holds.
			mImageStream = getActivity().getContentResolver().openInputStream(mImageURI);	
			
			mImageFile.delete();						
		}
		catch (FileNotFoundException e)
		{				
			e.printStackTrace();
		}	
		
		// Scale and save the chosen image off the UI thread, then show the saved file
		Thread tt = new Thread(new Runnable()
		{				
			@Override
			public void run()
			{											
				try
				{	
					// decodeStream returns null for data that is not an image; throwing here sends
					// that case to the catch, so mImageChosen keeps its earlier value.
					Bitmap decodedImage = BitmapFactory.decodeStream(mImageStream);
					if (decodedImage == null)
						throw new IOException("Not an image: " + mImageURI);
					mImageStream.close();
					// Always scaled to exactly 1024 by 1024, so a non-square picture is stretched,
					// not cropped.
					Bitmap scaledImage = Bitmap.createScaledBitmap(decodedImage, 1024, 1024, true);
				
					FileOutputStream fOutputStream  = new FileOutputStream(mImageFile);
				    
				    scaledImage.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
				    fOutputStream.flush();
				    fOutputStream.close();
				    
				    mImageChosen = true;
				  
				    Runnable rr = new Runnable()
					{				
						@Override
						public void run()
						{
							String file = "file://" + mImageFile.getAbsolutePath();		
							
							ImageLoader.getInstance().displayImage(file, mProfilePic);
						}
					};						
					
					getActivity().runOnUiThread(rr);	    
				}
				catch (IOException e)
				{				
					e.printStackTrace();					
				}	
				
			}
		});							
		
		tt.start();
		
		// Shows the picked image straight away; the worker's UI runnable later swaps in the saved,
		// scaled copy.
		mProfilePic.setImageURI(zImage);	
	}
	
	public boolean isEditMode()
	{
		return mEditMode;
	}
	
	public void setEditUser(user zUser)
	{	
		if (zUser==null)
		{
			mUser = null;		
			mEditMode = false;		
		}
		else
		{
			try
			{
				// A copy is kept, not the caller's object; if the copy constructor throws, the
				// exception is swallowed and mUser and mEditMode keep their earlier values.
				mUser = new user(zUser);
				mEditMode = true;	
			}
			catch (JSONException e) {}				
		}
	}
	
	@Override
	public void onResume()
	{	
		super.onResume();
		
		enableEdits(true);
		
		mStatus.setText("");
		
		// With no user to edit, every resume clears the form, so returning to this screen discards
		// whatever was typed.
		if (mUser== null)
		{	
			mEditMode = false;	
			mEmailInput.setText("");
			mFirstnameInput.setText("");
			mLastnameInput.setText("");
			mKnownasInput.setText("");		
			
			mCreateButton.setText(" Create User ");
		}
		else
		{
			mEditMode = true;
			mEmailInput.setText(mUser.mEmail);
			mFirstnameInput.setText(mUser.mFirstName);
			mLastnameInput.setText(mUser.mLastName);
			mKnownasInput.setText(mUser.mKnownAs);						
			
			mCreateButton.setText(" Edit User ");
		}	
	}
	
	public void enableEdits(boolean zEnabled)
	{		
		mEmailInput.setEnabled(zEnabled);
		mFirstnameInput.setEnabled(zEnabled);
		mLastnameInput.setEnabled(zEnabled);
		mKnownasInput.setEnabled(zEnabled);
	}
	
	@Override
	public void update(String zMessage) throws Exception{};
	
	// Creates the account on a background thread as soon as it is constructed
	public class oldnewaccount implements Runnable
	{
		/**
		 * Starting the thread in the constructor means that `new oldnewaccount()` by itself sends
		 * the request.
		 */
		public oldnewaccount()
		{			
			final Thread tt = new Thread(this);			
			tt.start();
		}
		
		@Override
		public void run()
		{
			
			try
			{
				// Reads the outer fields, which the click handler filled in on the UI thread
				// before it constructed this object.
				user uu = new user();
				uu.mFirstName = mFirstname;
				uu.mLastName = mLastname;
				uu.mEmail = mEmail;
				uu.mKnownAs = mKnownas;
				uu.mPassword = mPassword;							
				
				// On any failure no app user is set and logonSuccess is not called. The status
				// says so and the inputs are unlocked again.
				String resp = DataApiManager.AddNewUser(uu);
				JSONObject json = new JSONObject(resp);				
				
				// Any failure here or above, whether from the request, the JSON parse or the user
				// constructor, falls through to the catch below.
				user nu = new user(json);
				
				// The application user is stored before logonSuccess is posted, so the activity
				// already has it when that runs.
				mCooApp.setAppUser(nu);
				
				setLoggedIn();				
			}
			catch (Exception e)
			{				
				e.printStackTrace();
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mStatus.setText("Error creating account!");
						enableEdits(true);
					}
				});
			}	
		}	
	}	
	
	/**
	 * Called from the worker thread, so the activity callback is posted to the UI thread.
	 */
	public void setLoggedIn()
	{
		Runnable rr = new Runnable()
		{					
			@Override
			public void run()
			{	
				((MainActivity)getActivity()).logonSuccess(true);			
			}
		};		
		
		getActivity().runOnUiThread(rr);		
	}
}

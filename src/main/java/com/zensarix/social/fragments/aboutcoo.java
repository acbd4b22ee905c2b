/*
 * Builds a fixed About screen with four labelled rows for help, contact, privacy and terms. Each
 * row hands off to another app through an intent: contact goes to a mail app and the other three
 * to a web viewer. The fragment keeps no state, so its update hook has nothing to refresh.
 */
package com.zensarix.social.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarix.social.R;
import com.zensarix.social.util.FontManager;

public class aboutcoo extends basefragment
{
// ------------------------------------------------------------------------

	
    @Override
    public void update(String zMessage) throws Exception
    {
    }	
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup zContainer, Bundle savedInstanceState)
    {
    	View mainview = inflater.inflate(R.layout.aboutcoo, zContainer, false);
        setFragmentTitle("About");
        
        // The four row labels get the same bold typeface from the shared FontManager singleton,
        // and tv is reused for each lookup.
        TextView tv = (TextView) mainview.findViewById(R.id.about_tview_help);
        tv.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
    
        
        tv = (TextView) mainview.findViewById(R.id.about_tview_contact);
        tv.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);
        
        tv = (TextView) mainview.findViewById(R.id.about_tview_privacy);
        tv.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);

        tv = (TextView) mainview.findViewById(R.id.about_tview_terms);
        tv.setTypeface(FontManager.getInstance().getAvenirBook(), Typeface.BOLD);

        
        // Builds an ACTION_SEND intent with a fixed recipient, a fixed subject and an empty body.
        // It is wrapped in a chooser, so the user picks the sending app each time.
        View.OnClickListener email = new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/html");
	            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@company.example"} );
	            intent.putExtra(Intent.EXTRA_SUBJECT, "Contact request");
	            intent.putExtra(Intent.EXTRA_TEXT, "");
	            startActivity(Intent.createChooser(intent, "Send Email"));				
			}
		}; 
		
		LinearLayout contactRow = (LinearLayout) mainview.findViewById(R.id.about_lay_contact);
		contactRow.setOnClickListener(email);	
		
		LinearLayout helpRow = (LinearLayout) mainview.findViewById(R.id.about_lay_help);
		helpRow.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The help, privacy and terms rows each fire a plain ACTION_VIEW for a web address
				// without a chooser, so the system's default handler opens it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/help"));
				startActivity(intent);				
			}
		});
		
		LinearLayout privacyRow = (LinearLayout) mainview.findViewById(R.id.about_lay_privacy);
		privacyRow.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/privacy-policy/"));
				startActivity(intent);				
			}
		});
		
		LinearLayout termsRow = (LinearLayout) mainview.findViewById(R.id.about_lay_terms);
		termsRow.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/terms-and-conditions/"));
				startActivity(intent);				
			}
		});
        
		return(mainview);
    }		
}

package com.zensarix.social.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Holds the six app typefaces, loaded from assets and shared through a static instance.
 */
public class FontManager {

	//Singleton implementation
	private static FontManager mFonts = null;
	
	Typeface mAvenirBlack;
	Typeface mAvenirBook;
	Typeface mAvenirHeavy;
	Typeface mAvenirLight;
	Typeface mAvenirMedium;
	Typeface mAvenirRoman;
	
	public static FontManager getInstance()
	{
		// Returns null until InitialiseFonts has run.
		return mFonts;
	}
	
	/**
	 * Initialise everything to do with fonts - this also has a constructor
	 * called when the fonts need to be loaded - call once at app start.
	 */
	public static void InitialiseFonts(Context zContext)
	{
		// Each call replaces the shared instance and reloads all six fonts.
		mFonts = new FontManager(zContext);
	}

	/**
	 * Load all the fonts used by the app from the assets folder
	 * when the FontManager is created
	 */
	public FontManager(Context zContext)
	{
	    // Each name must match a file under assets/fonts exactly.
	    mAvenirBlack = Typeface.createFromAsset(zContext.getAssets(), "fonts/Avenir-Black.ttf");
	    mAvenirBook = Typeface.createFromAsset(zContext.getAssets(), "fonts/Avenir-Book.ttf");
	    mAvenirHeavy = Typeface.createFromAsset(zContext.getAssets(), "fonts/Avenir-Heavy.ttf");
	    mAvenirLight = Typeface.createFromAsset(zContext.getAssets(), "fonts/Avenir-Light.ttf");
	    mAvenirMedium = Typeface.createFromAsset(zContext.getAssets(), "fonts/Avenir-Medium.ttf");
	    mAvenirRoman = Typeface.createFromAsset(zContext.getAssets(), "fonts/Avenir-Roman.ttf");
	}

	public Typeface getAvenirBlack() {
		return mAvenirBlack;
	}

	public Typeface getAvenirBook() {
		return mAvenirBook;
	}

	public Typeface getAvenirHeavy() {
		return mAvenirHeavy;
	}

	public Typeface getAvenirLight() {
		return mAvenirLight;
	}

	public Typeface getAvenirMedium() {
		return mAvenirMedium;
	}

	public Typeface getAvenirRoman() {
		return mAvenirRoman;
	}
	
	
	
}

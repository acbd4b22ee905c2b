package com.zensarix.social.util;

import android.content.Context;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarix.social.http.DataApiManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;

public class CooUtils {
	
	/**
	 * Get the location of an image on the server when given the filename
	 * as supplied by the database
	 * @param zImage
	 * @return
	 */
	public static String getImageLink(String zImage)
	{
		// Plain concatenation, so no separator is inserted between the server location and the
		// filename.
		return  DataApiManager.getImageLocation() + zImage;
	}

    /**
     * Load the thumbnail for a group into an ImageView
     * @param zImage
     * @param zView
     */
    public static void showImageInView(String zImage,ImageView zView)
    {

    	// Null or empty names return at once and leave the view and its visibility untouched.
    	if (zImage == null || zImage.equals(""))
    	{
    		return;
    	}
    	zView.setVisibility(View.VISIBLE);
		// Content URIs are set directly on the view. A load failure is only logged, and the view
		// stays visible.
		if (zImage.startsWith("content"))
		{
            try {
                Uri uri = Uri.parse(zImage);
                zView.setImageURI(uri);
            }
            catch (Exception exc)
            {
            	CooLogger.log("Content URI Load EXCEPTION : " + exc);
            }

            return;
		}
		else
		{
			if (zImage.startsWith("file://"))
			{
				ImageLoader.getInstance().displayImage(zImage, zView);	
				return;
			}
		}

		// Anything else is taken as a server filename. Load errors here are silently ignored.
		String img;
		try {
			img = CooUtils.getImageLink(zImage);
            ImageLoader.getInstance().displayImage(img,zView);

		 }
		catch (Exception exc)
		{ }
    }

    /**
     * Get the orientation of an image that was taken by the camera
     * @param context Current Context of the activity this is being called from
     * @param photoUri URI representing the image that was taken
     * @param zImage Path on the sdcard of the image file that was saved
     * @return Degree rotation needed to bring image to "standard" position
     */
    public static int getCameraPhotoOrientation(Context context, Uri photoUri, String zImage){
        // Stays 0 when the file can't be read, the tag is missing, or the tag holds any value
        // other than the three rotations below.
        int rotate = 0;
        try {

            context.getContentResolver().notifyChange(photoUri, null);
            File imageFile = new File(zImage);

            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the pure rotations map to degrees. Mirrored orientations fall through as 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            CooLogger.log("Exif orientation: " + orientation);
            CooLogger.log("Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Get a random string for use in a group code
     * @return
     */
    public static String getRandomString()
    {
        SecureRandom random = new SecureRandom();
        // Each part is below 2^20 = 32^4, so it prints as 1 to 4 base-32 digits. The largest,
        // 2^20-1, prints as VVVV. Leading zeros are dropped, so part lengths vary.
        String code = new BigInteger(20, random).toString(32).toUpperCase();
        String code2 = new BigInteger(20, random).toString(32).toUpperCase();
        return code + "-" + code2;
    }

    /**
     * Set all the controls in an activity to use the app typeface
     * @param zContainer Root view of the controls in the activity
     * @param zFont App typeface
     * @param reflect since we want this to be more efficient, if all the views are children of
     *                container views, it will not use istanceof() and reflection. Otherwise
     *                the flag must be set to true to allow this.
     */
    public static void setAppFont(ViewGroup zContainer, Typeface zFont,boolean reflect)
    {
        // A null container or font does nothing.
        if (zContainer == null || zFont == null) return;

        final int count = zContainer.getChildCount();

        for (int i = 0; i < count; ++i)
        {
            final View child = zContainer.getChildAt(i);
            // TextView subclasses such as Button and EditText get the font in this branch too.
            if (child instanceof TextView)
            {
                ((TextView)child).setTypeface(zFont);
            }
            else if (child instanceof ViewGroup) {
                // Nested containers are handled by recursion, with the same flag passed down.
                setAppFont((ViewGroup)child, zFont,reflect);
            }
            else if (reflect)
            {
                // Views without a public setTypeface(Typeface) method throw here and are skipped.
                try {
                    Method setTypeface = child.getClass().getMethod("setTypeface", Typeface.class);
                    setTypeface.invoke(child, zFont);
                } catch (Exception e) { }
            }
        }

    }

    /**
     * Get a six character random code with easily confused characters replaced
     * @return
     */
    public static String getRandomCode()
    {
        // 80 random bits print as up to 16 base-32 digits (0-9, A-V). Only the first six are kept.
        String code = new BigInteger(80, new SecureRandom()).toString(32).toUpperCase();
        code = code.substring(0,6);
        // X, Y and Z never occur in base-32 output, but R, S, H and A do, so the mapping is not
        // one-to-one. For example, A0L1QO becomes AXSYAR.
        String result = code.replaceAll("0","X");
        result = result.replaceAll("1","Y");
        result = result.replaceAll("O","R");
        result = result.replaceAll("L","S");
        result = result.replaceAll("J","H");
        result = result.replaceAll("I","Z");
        result = result.replaceAll("Q","A");
        return result;
    }

}

/*
 * Builds dialogs for showing images: a plain alert holding the app logo, and a borderless
 * full-screen dialog whose image can be zoomed and panned through a PhotoViewAttacher. Both
 * methods only build and return the dialog, and the caller shows it.
 */
package com.zensarix.social.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableRow;

import com.zensarix.social.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewDialog {

	/**
	 * Get an instance of an ImageView dialog showing the app logo
	 */
	public AlertDialog getImageView(Activity zActivity)
	{
        ImageView im = new ImageView(zActivity);
        im.setImageResource(R.drawable.coologo);

        AlertDialog.Builder builder = new AlertDialog.Builder(zActivity);
        builder.setTitle("Choose Group");
        builder.setView(im);
        return builder.create();		
	}

    public String mImage;

    /**
     * Get an instance of a full screen, zoomable dialog for displaying a drawable
     */
    public Dialog getImageDialog(Activity zActivity,Drawable zDraw)
    {
        final ImageView im = new ImageView(zActivity);
        im.setImageDrawable(zDraw);

        final Dialog dd = new Dialog(zActivity);
        dd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A color value of zero has zero alpha, so the window background is fully transparent and
        // only the image shows.
        dd.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000000));


        ViewGroup.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);



        dd.setContentView(im, lp);

        // Setting the window layout to match parent in both directions makes the dialog fill the
        // screen rather than wrap its image.
        dd.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);

        // The attacher adds zoom and pan gestures to the view, and FIT_CENTER starts the image
        // scaled to fit with its aspect kept.
        PhotoViewAttacher attach = new PhotoViewAttacher(im);
        attach.setScaleType(ImageView.ScaleType.FIT_CENTER);

        return dd;
    }

}

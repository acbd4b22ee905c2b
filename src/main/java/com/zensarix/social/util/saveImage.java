/*
 * Downloads one or more images on a background thread into a "Coo" folder on external storage,
 * each under its paired name, and asks the media scanner to index each saved file. The single-name
 * constructor wraps its arguments in one-element arrays so that run treats both cases alike.
 */
package com.zensarix.social.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class saveImage implements Runnable {

	String mImage[] = new String[1];
	String mName[] = new String[1];
	Context mContext;
	
	public saveImage(Context zContext, String zURL, String zName)
	{
		mImage[0] = zURL;
		mName[0] = zName;
		this.mContext = zContext;
	}

    /**
     * Names are matched to URLs by index, so zName needs at least as many entries as zURL.
     */
    public saveImage(Context zContext, String zURL[], String zName[])
    {
        mImage = zURL;
        mName = zName;
        this.mContext = zContext;
    }

	/**
	 * Start  the Thread to download the image
	 */
	public void start()
	{
		Thread tt = new Thread(this);
		tt.start();
	}
	
	@Override
	public void run() {
        File store = Environment.getExternalStorageDirectory();
        File coo = new File (store,"Coo");
        coo.mkdirs();

        int len = mImage.length;
        for (int i = 0; i < len; ++i)
        {
            // A malformed URL or an I/O error is printed and skipped, and the loop goes on with
            // the next image.
            try {

                URL url = new URL(mImage[i]);

                InputStream in = new BufferedInputStream(url.openStream());
                // The whole image is read into memory before any file is touched, so a failed
                // download leaves an existing file in place.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n = 0;
                while (-1!=(n=in.read(buf)))
                {
                    out.write(buf, 0, n);
                }

                out.close();
                in.close();
                byte[] response = out.toByteArray();

                File image = new File(coo, mName[i]);
                if (image.exists())
                {
                    // An existing file of that name is deleted, so the new download replaces it.
                    image.delete();
                }
                FileOutputStream fos = new FileOutputStream(image);
                fos.write(response);
                fos.close();

                MediaScannerConnection.scanFile(mContext,
                        new String[] {image.getAbsolutePath()}, null,
                        null);


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

	}

}

/*
 * Runs a save in the background while a progress dialog is shown. The listener is also used as the
 * Activity and Context. onPreExecute shows the dialog. doInBackground takes positional arguments,
 * may crop away margins that match a border color, and then either posts the image to a URL or
 * writes it to a PNG file. onPostExecute dismisses the dialog and hands the Boolean result and the
 * shared message field to the listener. The message is written in the background and read
 * afterwards on the UI thread.
 */
package biz.talronix.signature.save;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a bitmap either to a file or a web server and performs cropping
 * if required.
 */
public class SaveBitmapTask extends AsyncTask
{
	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	/**
	 * Interface capable of receiving events on a bitmap being
	 * saved
	 */
	public static interface SaveListener {
		/**
		 * Message is empty unless the file-writing path failed.
		 */
		public void onBitmapSaved(final Boolean result, final String message);
	}

	// ===========================================================
	// Fields
	// ===========================================================

	/**
	 * The object which will receive events during the background
	 * task
	 */
	protected  SaveListener listener;
	/**
	 * Only the file-save branch changes this, so upload results always report an empty message.
	 */
	protected String message = "";

	private ProgressDialog mProgressDialog;

	// ===========================================================
	// Constructors
	// ===========================================================

	public SaveBitmapTask(final SaveListener _listener) {
		listener = _listener;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Open the given URL.
	 * @param url
	 */
	private void openUrl(final String url) {
		
		// Null or empty means no success or failure page was supplied, so nothing is opened.
		if (url == null) {
			return;
		}

		if (url.length() <= 0) {
			return;
		}
		
		try	{
			// ACTION_VIEW lets the system choose which app handles the URL.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			((Activity)listener).startActivity(intent);
		}
		catch (Exception e) {
			// in case we don't have an application to cater for the url
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(final Object... args) {

		// Callers must pass at least six values in this order, and index 3 must be a non-null
		// Boolean because it is unboxed.
		String filename    	= (String)   args[0];
		String uri         	= (String)   args[1];
		Bitmap bitmap      	= (Bitmap)   args[2];
		boolean crop       	= (Boolean)  args[3];
	    String uri_success 	= (String)   args[4];
	    String uri_failure 	= (String)   args[5];

		// Stays 0 when a seventh argument is absent or null.
		Integer border_color = new Integer(0);
		if (args.length> 6) {
			if (args[6] != null) {
				border_color = (Integer)args[6] ;
			}
		}

        if (crop) {  // try to crop

        	int left   = 0;
        	int right  = 0;
        	int top    = 0;
        	int bottom = 0;
        	int width  = 0;

            //
            // Find bottom
            //
        	width = bitmap.getWidth();
        	// Scans rows upward and stops at the first row that has any pixel differing from the
        	// border color. For example, ink on rows 10–30 of a 50-row image gives bottom 30 and,
        	// below, top 10.
        	bottom = bitmap.getHeight()-1;
        bottom_loop:
        	for (int y=bottom; y>=0; y--) {
        		for (int x=0; x<width;x++) {
        			if (bitmap.getPixel(x,y) != border_color) {
            			bottom=y;
        				break bottom_loop;
        			}
        		}
        	}
            //
            // Find top
            //
        	width = bitmap.getWidth();
        	int height = bitmap.getHeight();
        top_loop:
        	for (int y=0; y<height; y++) {
        		for (int x=0; x<width;x++) {
        			if (bitmap.getPixel(x,y) != border_color) {
            			top=y;
        				break top_loop;
        			}
        		}
        	}
            //
            // Find left
            //
        	width = bitmap.getWidth();
        	height = bitmap.getHeight();

        // Same idea column-wise: the first column from the left containing a non-border pixel
        // becomes left.
        left_loop:
        	for (int x=0; x<width; x++) {
        		for (int y=0; y<height;y++) {
        			if (bitmap.getPixel(x,y) != border_color) {
            			left=x;
        				break left_loop;
        			}
        		}
        	}
            //
            // Find right
            //
        	width = bitmap.getWidth();
        	height = bitmap.getHeight();
        	right = width-1;

        right_loop:
        	for (int x=right; x>=0; x--) {
        		for (int y=0; y<height;y++) {
        			if (bitmap.getPixel(x,y) != border_color) {
            			right=x;
        				break right_loop;
        			}
        		}
        	}
			// Bounds are inclusive, hence the +1. For example, left 5 and right 94 give a width of
			// 90.
			bitmap = Bitmap.createBitmap(bitmap, left, top, right-left+1, bottom-top+1);
        }

		// A non-empty URI selects upload, and the file name is then ignored.
		if (uri != null && uri.length() > 0) {
			// we should post the signature to a URL
			final BitmapUploader uploader = new BitmapUploader(uri,bitmap,(Activity)listener);
			boolean successfulUpload = uploader.upload();
			// Status 200 decides which page opens, independently of the returned value. A request
			// that threw leaves status 0, so the failure page opens.
			if (uploader.getStatusCode() == 200) { // OK
				openUrl(uri_success);
			}
			else {
				openUrl(uri_failure);
			}
			return successfulUpload;
			
		} else {
			// we should save the bitmap to a file
			FileOutputStream stream;
			boolean compress_result;
			// A null name fails early with a message instead of reaching the stream constructor.
			if (filename == null) {
				message = "Error writing file (no file name)";
				return false;
			}
			try {
				stream = new FileOutputStream(filename);
				// The compress outcome is returned even if flush or close fails afterwards; those
				// failures only set the message.
				compress_result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				try {
					stream.flush();
					stream.close();
				} catch (IOException e) {
					message = "Error writing file (IOException)";
					((Activity)listener).getPackageName();
				}
				return compress_result;
			} catch (FileNotFoundException e) {
				message = "Error writing file (FileNotFoundException)";
				((Activity)listener).getPackageName();
				return false;
			}
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(final Object result) {
		// doInBackground returns an autoboxed boolean, so this cast matches it.
		final Boolean res = (Boolean)result;
        // make the progress bar disappear
        if (mProgressDialog != null) {
            // Any error from dismiss is swallowed so the listener is still notified.
            try { mProgressDialog.dismiss(); } catch (Exception e) {}
            mProgressDialog = null;
        }
		// Runs on the UI thread after the background work has finished.
		listener.onBitmapSaved(res, message);
	}
	
    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {

        // The string is looked up by name at runtime, so the host package must define
        // biz_talronix_signature_ProgressMessage.
        int id =  ((Context) listener).getResources().getIdentifier("biz_talronix_signature_ProgressMessage",
        		"string",((Context) listener).getPackageName());

        // The dialog has an empty title and indeterminate progress.
        mProgressDialog = ProgressDialog.show(((Context) listener), "",((Context) listener).getString(id),true);
    }

}

/*
 * Encodes a bitmap as PNG in memory and sends those bytes as the raw body of an HTTP POST to a
 * fixed URL. It records the response status code for the caller. The caller builds one uploader
 * per image, calls upload, and then reads getStatusCode. A fresh HTTP client is created and shut
 * down inside each upload call.
 */
package biz.talronix.signature.save;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Uploads the bitmap to the given URL.
 */
final class BitmapUploader {

	private String url;
	private Bitmap bitmap;
 	private Activity activity;
	/**
	 * Keeps its default 0 until a response arrives, so a request that threw leaves 0 here.
	 */
	private int statusCode;

	public BitmapUploader(final String url_, final Bitmap bitmap_, final Activity activity_) {
		url = url_;
		bitmap = bitmap_;
		activity = activity_;
	}
    
    public final Boolean upload() {
    	
		// we have to post the signature to a URL
		// first get the bytes
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		byte[] bytes = outputStream.toByteArray();
		int length = bytes.length;

		ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
		AbstractHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		InputStreamEntity inputStreamEntity;
		// Passing the exact byte count gives the request a known content length.
		inputStreamEntity = new InputStreamEntity(inputStream, length);

		inputStreamEntity.setContentType("binary/octet-stream");
		httppost.setEntity(inputStreamEntity);

		boolean result;
		try {
			HttpResponse response = httpclient.execute(httppost);
			StatusLine sl = response.getStatusLine();
			statusCode = sl.getStatusCode();
			// True means only that some response came back, including 4xx or 5xx, so callers must
			// check getStatusCode.
			result = true;
		} catch (Exception e) {
			activity.getPackageName();
			result = false;
		} finally {
			// Runs on success and on exception, so the per-call client's connections are always
			// released.
			httpclient.getConnectionManager().shutdown();
		}
		
		return result;
    }
    
    public final int getStatusCode() {
    	return statusCode;
    }
    
}

/*
 * Shows an HTML string passed in intent extras in a zoomable WebView and lets the user send the
 * report by email. onCreate copies the extras into static fields. Because those fields outlive the
 * activity instance, a key missing from a later launch keeps the value from an earlier one.
 * onResume encodes and loads the HTML each time the activity becomes visible. The email button and
 * the menu item both send the report with title, filename, client, project and the text/html type.
 */
package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/**
 * Shows an HTML-Document in a webview. Document can be emailed subsequently...
 *
 */
public class FormHTMLViewer extends Activity
{
	//static variables holding the data passed by extras
	private static String html = "";
	/**
	 * Static, so the value is shared by every instance and survives until overwritten by a later
	 * launch's extras.
	 */
	private static String title = "";
	private static String fileName = "";
	private static String clientNr = "";
	private static String projectNr = "";
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		try 
		{
			// html becomes null only when an "html" extra exists with a null value; in that case
			// no content is loaded.
			if (html != null)
			{
				WebView wv = (WebView) findViewById(R.id.wvHTML);
				WebSettings ws = wv.getSettings();
				ws.setBuiltInZoomControls(true);
				ws.setUseWideViewPort(true);
				wv.setInitialScale(0);				
				html = XTFuncs.HTMLEncode(html);
				// Loads from the string rather than from a file, using the given base URL and
				// UTF-8.
				wv.loadDataWithBaseURL("fake://fake.de",html,"text/html", "utf-8", null);

				ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				// Sets the zoom to 40 percent after loading, replacing the scale of 0 set before
				// the load.
				wv.setInitialScale(40);
			}
		} 
		catch (Exception e)
		{
			e.getMessage();
			
			// Any failure while loading is reported to the user as a toast instead of closing the
			// activity.
			XTFuncs.XTShowToast(this, "Error loading file to HTML-Viewer: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Does the same as the email menu item, so the button and the menu send identical data.
	 */
	public void onClickEmail(View v)
	{
		XTFuncs.XTSendReportByEmail(this, title, fileName, clientNr, projectNr, "text/html");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.htmlviewer);
        
		MyApplication.manageActionbar(this, true);

        //receive content from extras
        Bundle extras = getIntent().getExtras();

        // Only keys that are present overwrite the static fields; all others keep their earlier
        // values.
        if (extras != null)
        {
        	if (extras.containsKey("html"))
        		html = extras.getString("html");
        	
        	if (extras.containsKey("filename"))
        		fileName = extras.getString("filename");
        	
        	if (extras.containsKey("title"))
        		title = extras.getString("title");

        	if (extras.containsKey("client_nr"))
        		clientNr = extras.getString("client_nr");

        	if (extras.containsKey("project_nr"))
        		projectNr = extras.getString("project_nr");
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.htmlviewer_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.opt_htmlviewer_email:
				//execute click event...
				XTFuncs.XTSendReportByEmail(this, title, fileName, clientNr, projectNr, "text/html");
				
				return true;

			case android.R.id.home://activities home button in actionbar
			  finish();
			  return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}

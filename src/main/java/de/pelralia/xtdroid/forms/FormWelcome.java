/*
 * Shows a welcome or information screen. The screen picks a message template from the "mode" extra
 * and builds an HTML version string. That string combines the app version, trial allowance, test
 * flag, SQLite engine version and license or module states. It goes into the template and is
 * rendered with links; the close button finishes the activity.
 */
package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.util.regex.Pattern;

/**
 * This class displays a short welcome message.
 */
public class FormWelcome extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.welcome);        
    	
    	TextView text = (TextView) findViewById(R.id.DialogTextView);
    	String sTextFormat = getString(R.string.WelcomeMessage);
    	Bundle extras = getIntent().getExtras();    	
        if (extras != null) {
           // Modes 1, 2 and 3 choose the history, sync and trial-copy texts; a missing or other
           // mode keeps the welcome text.
           if(extras.containsKey("mode")){
        	   if(extras.getInt("mode") == 1) {
        		   sTextFormat = getString(R.string.HistoryMessage);
        	   } else if(extras.getInt("mode") == 2) {
        		   sTextFormat = getString(R.string.WelcomeMessageSync);
        	   } else if(extras.getInt("mode") == 3) {
        		   sTextFormat = getString(R.string.WelcomeMessageCopyTrialDB);
        	   }
           }
        }

	    // Stays empty if the package lookup fails, so the version line then starts with the next
	    // part.
	    String sDatabaseVersionName = ""; 
		// add app version name
		try {    		
		    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0); 
		    sDatabaseVersionName = "V" + packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    	// ignore
	    }
           
	    // get sqlite version
	    String sSQLiteDatabaseVersion = "";
		try {    		
			// A throwaway in-memory database is opened only to ask the SQLite engine for its
			// version; on any error the version stays empty and the "[SQLite v…]" part is left
			// out.
			SQLiteDatabase local_database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);		
		    // get sqlite version
			String sSQL = "select sqlite_version() AS sqlite_version";		        
		    Cursor cursor = local_database.rawQuery(sSQL, null);        
	        // iterate through fields
	        while(cursor.moveToNext()) {
	        	// The query returns one row, so the loop appends a single value.
	        	sSQLiteDatabaseVersion += cursor.getString(0);
	        }
	        
	        // cleanup
	        cursor.close(); 	                    
	        local_database.close();
	   } catch (Exception e) {	   
			// ignore issue
	   }
	    
		// compose verion info
	    String sVersion = new StringBuilder().append(sDatabaseVersionName)
	    		.append(MyApplication.isTrialBuild ? 
	    				new StringBuilder().append(" ")
	    						.append(String.format(getString(R.string.txtTrial), Math.max(0, MyApplication.maxLimit - SqlHelper.OpenSqlGetFieldValue("select count(*) from times", 0))))
	    						.toString() 
	    				: "")
	    		.append(MyApplication.isTestBuild ? " TEST" : "")
	    		.append(sSQLiteDatabaseVersion.equals("") ? "" : new StringBuilder().append(" - [SQLite v").append(sSQLiteDatabaseVersion).append("]").toString())
	    		.append(MyApplication.isTrialBuild ? "" : new StringBuilder()
	    				.append("<br>")
	    				.append(getString(MyApplication.isReportingEnabled ? R.string.msgBillingSupported : R.string.msgBillingNotSupported)) + 
	    				((MyApplication.isPhotoUploadEnabled && MyApplication.isReportingEnabled) ? new StringBuilder().append("<br>").append(getString(R.string.msgBillingPurchasedFull)).toString() : "") +
	    				((MyApplication.isPhotoUploadEnabled && MyApplication.trialExpired && MyApplication.lastSyncDate.getTime() > 0 && MyApplication.isReportingEnabled) ? new StringBuilder()
		    				.append("<br>")
		    				.append(getString(R.string.msgGracePeriod))
		    				.append(" ")
		    				.append(XTFuncs.shortDateFormat.format(MyApplication.LVLGetGracePeriod().getTime())).toString() : "") +
	    		
	    				// show rights system state
	    				(MyApplication.hasRestrictedRights ? 
						    new StringBuilder().append("<br> ")
						    		.append(getString(R.string.msgRightssystemActive)).toString() : "") +
						
	    				(MyApplication.isPhotoUploadAllowed && MyApplication.isReportingEnabled ? 
						    new StringBuilder().append("<br> ")
								.append(String.format(getString(R.string.msgBillingPurchased), getString(R.string.txtPhotoUpload)))
								.append(" (").append(MyApplication.photoUploadData).append(")")
								.toString() : "") +
							
						(MyApplication.isCallDetectionAllowed && MyApplication.isReportingEnabled ? 
						    new StringBuilder().append("<br> ")
								.append(String.format(getString(R.string.msgBillingPurchased), getString(R.string.txtCallDetection)))
								.append(" (").append(MyApplication.callDetectionData).append(")")
							
								.toString() : "") + 
						(MyApplication.isPdfReportingEnabled && MyApplication.isReportingEnabled ? 
						    new StringBuilder().append("<br> ")
								.append(String.format(getString(R.string.msgBillingPurchased), getString(R.string.txtPDFReporting)))
								.append(" (").append(MyApplication.pdfReportingData).append(")")
								.toString() : "") +
		                         (MyApplication.isNfcAllowed && MyApplication.isReportingEnabled ? 
		                        		 new StringBuilder().append("<br> ")
		                        		 .append(String.format(getString(R.string.msgBillingPurchased), getString(R.string.txtNfc)))
		                        		 .append(" (").append(MyApplication.nfcModuleData).append(")")
		                        		 .toString() : "")+
		                         (MyApplication.isSignatureModuleEnabled && MyApplication.isReportingEnabled ? 
			                        		 new StringBuilder().append("<br> ")
			                        		 .append(String.format(getString(R.string.msgBillingPurchased), getString(R.string.txtSignatureModule)))
			                        		 .append(" (").append(MyApplication.signatureModuleData).append(")")
			                        		 .toString() : "")
	    				.toString()) 
	    		.toString();
    	// sVersion is the format argument for the template. In trial builds it shows the remaining
    	// allowance, maxLimit minus the row count of times, floored at 0: limit 100 with 120 rows
    	// shows 0. Other builds add "<br>" separated lines instead. A module line appears only
    	// when reporting is enabled and that module's flag is set. The grace-period line also
    	// needs photo upload, an expired trial and a lastSyncDate above zero.
    	text.setText(Html.fromHtml(String.format(sTextFormat, sVersion)));
    	// The pattern runs from "http" to the end of its line, and the empty scheme prefix keeps
    	// the matched text as the link.
    	Linkify.addLinks(text, Pattern.compile("http.*"), "");
    	
    	ImageView icon = (ImageView) findViewById(R.id.DialogImageView);
    	icon.setImageResource(R.drawable.product_logo_xt_mobil_new);
    	// Captured so that the anonymous listener can finish this activity.
    	final Activity activity = this;
    	Button button_close = (Button) findViewById(R.id.DialogButton);
    	button_close.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	    	activity.finish();
    	    }
    	});
	}	
		
	/**
	 * Has the same effect as the close button's listener.
	 */
	public void onClickOk(View view) {		
		finish();
	}			
}

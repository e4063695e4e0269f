/*
 * Counts app launches in the private apprater preferences. From the 50th launch, once 30 days have
 * passed since the first launch, it shows a rating dialog built in code on every launch until the
 * user declines. One preferences editor is shared with the decline listener, and a cancelled
 * dialog is routed to the decline button. Once dontshowagain is set, the method returns at once
 * without counting.
 */
package de.pelralia.xtdroid.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.pelralia.xtdroidtrial.R;

public class AppRater {

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) { return ; }
		
		// The same editor goes to DontShowAgainListener, so its commit also writes the pending
		// launch count and first-launch date.
		SharedPreferences.Editor editor = prefs.edit();
		
		// increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// date firstLaunch
		long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 means no first launch is recorded yet, so the first call stores the current time.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// prompt once the app has been launched often enough
		if (launch_count >= 50) {
			// 30 days after the first launch
			if (System.currentTimeMillis() >= date_firstLaunch + 30L * 24 * 60 * 60 * 1000) {
				// Reached only after the 30-day window of 2,592,000,000 ms; the L suffix keeps
				// that product from overflowing int.
				Dialog dialog = new Dialog(mContext);
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        
		        ScrollView sv = new ScrollView(mContext);
		        LinearLayout ll = new LinearLayout(mContext);
		        ll.setOrientation(LinearLayout.VERTICAL);
		        
		        // App logo
		        ImageView imgLogo = new ImageView(mContext);
		        imgLogo.setImageResource(R.drawable.product_logo_xt_mobil_new);
		        imgLogo.setBackgroundColor(mContext.getResources().getColor(R.color.lightgray));
		        imgLogo.setPadding(16, 0, 16, 10);
		        ll.addView(imgLogo);
		        
		        TextView tv = new TextView(mContext);
		        String text = String.format(mContext.getString(R.string.txtAppRaterMessage), "Demo-App");
		        tv.setText(text);
		        tv.setBackgroundColor(mContext.getResources().getColor(R.color.darkgray));
		        tv.setTextColor(mContext.getResources().getColor(R.color.lightgray));
		        tv.setWidth(240);
		        tv.setPadding(8, 8, 8, 10);
		        ll.addView(tv);
		        
		        Button btn = new Button(mContext);
		        String rate = String.format(mContext.getString(R.string.txtAppRaterRate), "Demo-App");
		        btn.setText(rate);
		        btn.setOnClickListener(new MarketRedirectClickListener(mContext, dialog));
		        ll.addView(btn);

		        Button btnRemind = new Button(mContext);
		        btnRemind.setText(mContext.getString(R.string.txtAppRaterRemindMeLater));
		        btnRemind.setOnClickListener(new DismissClickListener(dialog));
		        ll.addView(btnRemind);
		        
		        Button btnNo = new Button(mContext);
		        btnNo.setText(mContext.getString(R.string.txtAppRaterNoThanks));
		        btnNo.setOnClickListener(new DontShowAgainListener(editor, dialog));
		        ll.addView(btnNo);
		        
		        sv.addView(ll);
		        
		        dialog.setContentView(sv); 
		        dialog.setCancelable(true); 
		        // Cancelling, for example with the back key, clicks No thanks, so it also sets
		        // dontshowagain.
		        dialog.setOnCancelListener(new ButtonCancelListener(btnNo));
		        dialog.show();
			}
		}
		// Runs right after show returns, because show does not block, and saves the counter
		// asynchronously.
		editor.apply();
	}	
}

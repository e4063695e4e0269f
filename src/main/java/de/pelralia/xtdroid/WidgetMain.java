package de.pelralia.xtdroid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.JobIntentService;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.pelralia.xtdroid.database.DatabaseAccess;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.forms.FormMain;
import de.pelralia.xtdroid.forms.FormTimestampEdit;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetMain extends AppWidgetProvider {

	/**
	 * These are set in onEnabled and read in onDisabled, which rebuilds them from the context while
	 * they are null.
	 */
	static AlarmManager alarmManager;
	static PendingIntent pendingIntent;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context, 0,
				new Intent("de.pelralia.UPDATE_WIDGETMAIN", null, context, WidgetMain.class), 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Service.ALARM_SERVICE);
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		now.add(Calendar.SECOND, 1);
		// The first update comes 1 second after enabling and then repeats every 10000 ms (10 s).
		// RTC does not wake the device, so updates wait while it sleeps.
		alarmManager.setRepeating(AlarmManager.RTC,
				now.getTimeInMillis(),
				10000, 
				pendingIntent);
		// remember this for disabling the widget later
		WidgetMain.alarmManager = alarmManager;
		WidgetMain.pendingIntent = pendingIntent;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		/* Without cancelling the alarm the AlarmManager keeps sending
		 * "de.pelralia.UPDATE_WIDGETMAIN" to the receiver.
		 */  
		if(alarmManager == null || pendingIntent == null) {
			alarmManager = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
			pendingIntent = PendingIntent.getBroadcast(
					context, 0,
					new Intent("de.pelralia.UPDATE_WIDGETMAIN", null, context, WidgetMain.class), 0);
		}
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Handles the update broadcast
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// super.onReceive already handles the standard widget broadcasts. The custom alarm action
		// refreshes every instance of this provider.
		if("de.pelralia.UPDATE_WIDGETMAIN".equals(intent.getAction())) {
			// The widget's Stop button (command 2) comes here: a background app may not start
			// StartStopService at target SDK 26+, so the provider stops the project itself.
			if(intent.getIntExtra("de.pelralia.command", 0) == 2) {
				new StartStopService().StopProject(context);
			}
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetMain.class));
			onUpdate(context, appWidgetManager, ids);
		}
	}

	/**
	 * Receiver for automatic updating at specified time.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The ids are ignored. UpdateService pushes one layout to all instances through the
		// ComponentName. It runs as queued work: a background app may not startService at target
		// SDK 26+.
		Intent service = new Intent(context, UpdateService.class);
		JobIntentService.enqueueWork(context, UpdateService.class, 1, service);
	}

	/**
	 * Subclass UpdateService
	 * 
	 */
	public static class UpdateService extends JobIntentService {
		@Override
		protected void onHandleWork(Intent intent) {
			String comment = "", projectname = "";
			String times_nr = "", project_nr = "";
			Calendar fromtime = new GregorianCalendar();
			/** Open the database */
			final DatabaseAccess dbHelper = new DatabaseAccess(this);
			final SQLiteDatabase db = dbHelper.getDb();
			SqlHelper.database = dbHelper.getDb(); // shared connection used by the SQL helper

			try {
				// The newest record with no tilltime that is not cancelled counts as running. The
				// result is "" when there is none.
				times_nr = SqlHelper.OpenSqlGetFieldValue("select times_nr from times where tilltime is null and storniert is null order by fromtime desc",
														  "", db);
				// The follow-up queries run only for a running record. Otherwise project_nr stays
				// "" and fromtime stays at the current time.
				if(!times_nr.equals("")) {
					fromtime.setTimeInMillis(SqlHelper.OpenSqlGetFieldValue("select fromtime from times where times_nr = \"" + times_nr + "\"",
																		    0L, db));
					project_nr = SqlHelper.OpenSqlGetFieldValue("select project_nr from times where times_nr = \"" + times_nr + "\"",
																"", db);
					comment = SqlHelper.OpenSqlGetFieldValue("select comment from times where times_nr = \"" + times_nr + "\"",
															 "", db);
				}
				if(!project_nr.equals("")) {
					projectname = XTFuncs.XTGetFullprojectnameHTML(project_nr, true, true, true, db);
				} else {
					projectname = "- " + getString(R.string.txtNoRunningProject) + " -";
				}
			} catch (Exception e) {
				// After any exception the project line is blank. Values that were read before the
				// failure are still used below.
				projectname = "";
			}

	        /** Views */
	        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_main);
	        views.setTextViewText(R.id.lbProjectname, Html.fromHtml(projectname));
	
	        /** Zeile für Kommentar, nur wenn vorhanden */
	        views.setTextViewText(R.id.lbComment, comment);
	        // The comment row takes no space when the comment is empty.
	        views.setViewVisibility(R.id.lbComment, (comment != null && !comment.equals("")) ? View.VISIBLE : View.GONE);

	        int visibility = View.GONE;
	        DateFormat timeFormat = XTFuncs.timeFormat;
	        GregorianCalendar now = new GregorianCalendar();
	        long minutesneeded = 0;
	        double totalprice = 0;
	        if(!project_nr.equals("")) {
		        // This is the elapsed minutes from the running start to now less the recorded pause
		        // minutes, and it is recomputed on each 10 s refresh.
		        minutesneeded = XTFuncs.XTCalcMinutesNeeded(fromtime, now,
		        		SqlHelper.OpenSqlGetFieldValue("select minutespause from times where times_nr = ?", new String[] {times_nr}, 0L));
		        views.setTextViewText(R.id.lbFromTime, timeFormat.format(fromtime.getTime()));
		        views.setTextViewText(R.id.lbTotalTime, " = " + XTFuncs.XTMinutesToTimeStringTextual(this, minutesneeded, true));
				totalprice = XTFuncs.XTMinutesToMoney(minutesneeded, project_nr);
		        views.setTextViewText(R.id.lbTotalMoney, " (" + DecimalFormat.getCurrencyInstance().format(totalprice) + ")");
		        views.setViewVisibility(R.id.lbSince, View.VISIBLE);
		        // The money label is shown only when the computed price is above 0.
		        visibility = (totalprice > 0 ? View.VISIBLE : View.GONE);
	        } else {
		        views.setTextViewText(R.id.lbFromTime, "");
		        views.setTextViewText(R.id.lbTotalTime, "");
		        views.setViewVisibility(R.id.lbSince, View.GONE);
	        }
	        views.setViewVisibility(R.id.lbTotalMoney, visibility);
	        
			/** Set button resources */
			Boolean RunningProject = !times_nr.equals("");
			// Button state follows times_nr, not project_nr. Start is grayed while something runs,
			// and Stop and Pause are grayed otherwise.
			views.setImageViewResource(R.id.btnStart, RunningProject ? R.drawable.ic_start_gray : R.drawable.ic_start);
			views.setImageViewResource(R.id.btnStop,  RunningProject ? R.drawable.ic_stop         : R.drawable.ic_stop_gray);
			views.setImageViewResource(R.id.btnPause, RunningProject ? R.drawable.ic_pause        : R.drawable.ic_pause_gray);

	        /** Events Show Activity */
			Intent clickIntent = new Intent(Intent.ACTION_MAIN, null, this, FormMain.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget, pendingIntent);
			
	        /** Events Button Start */
			String action = Intent.ACTION_MAIN;
			clickIntent = new Intent(action, null, this, FormMain.class)
							.putExtra("de.pelralia.command", 1);
			// To tell both PendingIntents apart, you need to set the intent URI:
			clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			// All four button intents use request code 0 with FLAG_UPDATE_CURRENT. Intents that
			// differ only in extras count as equal, so without the distinct data URI they would
			// share one PendingIntent and the last extras written would apply to every button.
			pendingIntent = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.btnStart, pendingIntent);

	        /** Events Button Stop */
			action = "de.pelralia.UPDATE_WIDGETMAIN";
			clickIntent = new Intent(action, null, this, WidgetMain.class)
							.putExtra("de.pelralia.command", 2);
			// To tell both PendingIntents apart, you need to set the intent URI:
			clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			// This is a broadcast to the provider, so Stop is handled in the background by
			// StartStopService.StopProject rather than by opening FormMain.
			pendingIntent = PendingIntent.getBroadcast(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        views.setOnClickPendingIntent(R.id.btnStop, pendingIntent);

	        /** Events Button Pause */
			action = Intent.ACTION_MAIN;
			clickIntent = new Intent(action, null, this, FormMain.class)
							.putExtra("de.pelralia.command", 3);
			// To tell both PendingIntents apart, you need to set the intent URI:
			clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			pendingIntent = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        views.setOnClickPendingIntent(R.id.btnPause, pendingIntent);

	        /** Events new timestamp */
			clickIntent = new Intent(Intent.ACTION_MAIN, null, this, FormTimestampEdit.class);
			// To tell both PendingIntents apart, you need to set the intent URI:
			clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			pendingIntent = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        views.setOnClickPendingIntent(R.id.btnNewTimestamp, pendingIntent);

	        /** Push update for this widget to the home screen */
	        ComponentName thisWidget = new ComponentName(this, WidgetMain.class);
	        AppWidgetManager manager = AppWidgetManager.getInstance(this);
	        manager.updateAppWidget(thisWidget, views);
		}
	}	/** Subclass UpdateService */
	
	/**
	 * Subclass StartStopService
	 * 
	 */
	public static class StartStopService extends Service {
		
		DatabaseAccess dbHelper = null;
		SQLiteDatabase db;
		
		/** StopProject ***********************************************************************************************************
		 *************************************************************************************************************************/
		public boolean StopProject(Context context) {
			long minutesneeded;

			Calendar from = new GregorianCalendar();
			Calendar till = new GregorianCalendar();

			ContentValues cv = new ContentValues();

	        /** Get the correct timesNr to close */
	        String timesNr = SqlHelper.OpenSqlGetFieldValue("select times_nr from times where tilltime is null and storniert is null order by fromtime desc", "");
	        /** Get the project of running timesNr */
	        String project_nr = "";
	        if(!timesNr.equals("")) {
	        	project_nr = SqlHelper.OpenSqlGetFieldValue("select project_nr from times where times_nr = \"" + timesNr + "\"", "");
	        }

	        /** Till time of running timesNr */
	        if(!project_nr.equals("")) {
	        	if(!timesNr.equals("")) {
	        		// A running pause counts before the entry is closed, as on FormMain's Stop.
	        		FormMain.endPause(timesNr);
	        		long fromTimeMillis = SqlHelper.OpenSqlGetFieldValue("select fromtime from times where times_nr = '" + timesNr + "'", 0L);
	        		from.setTimeInMillis(fromTimeMillis);
	        	}
	        	// from starts as the current time and reaches 0 only when the stored fromtime is
	        	// missing and the 0L default is used. In that case nothing is changed.
	        	if(from.getTimeInMillis() <= 0) {
	                return true;
	            }
	            till = new GregorianCalendar();
	            minutesneeded = XTFuncs.XTCalcMinutesNeeded(from, till,
	            		SqlHelper.OpenSqlGetFieldValue("select minutespause from times where times_nr = ?", new String[] {timesNr}, 0L));

	            // A zero-minute record is deleted instead of closed, so a short start/stop leaves
	            // no entry.
	            if(minutesneeded > 0 ) {
	                // The stored tilltime has its seconds cleared, but minutesneeded was already
	                // computed from the unrounded time.
	                till.set(Calendar.SECOND, 0);
	                String text = XTFuncs.XTGetFullprojectname(project_nr, true, false, false) + "\n" +
	                			  XTFuncs.XTMinutesToTimeStringTextual(context, minutesneeded, false);
	                XTFuncs.XTShowToast(context, text, XTFuncs.XTToastPosition.VERYBOTTOM);
	                /* Update running timestamp */
					cv.put("lastchange", Calendar.getInstance().getTimeInMillis());
					cv.put("minutesneeded", minutesneeded);
					cv.put("tilltime", till.getTimeInMillis());
	                // This closes every open record of the project, not only timesNr.
	                SqlHelper.database.update("times", cv, "tilltime is null and project_nr = ?", new String[]{project_nr});
	                /* Update Project total minutesneeded */
	                long minutesneededProject = SqlHelper.OpenSqlGetFieldValue("select minutesneeded from projects where project_nr = '" + project_nr + "'", 0);
	                // The project total is read, summed here and written back. For example, 90
	                // stored minutes plus 25 gives 115.
	                minutesneededProject += minutesneeded;
	                SqlHelper.database.execSQL("update projects set minutesneeded = ? where project_nr = ?",
							new String[] {String.valueOf(minutesneededProject), project_nr});
	            } else {
	                /* No time needed for this timestamp. Delete it without asking */
					XTFuncs.XTShowToast(context, context.getString(R.string.txtDeletingTimestamp0Minutes), XTFuncs.XTToastPosition.VERYBOTTOM);
					SqlHelper.database.delete("times", "tilltime is null and project_nr = ?", new String[]{project_nr});
					/* If it was a quickstartproject and minutesneeded=0, then delete it */
	    			String projectname = SqlHelper.OpenSqlGetFieldValue("select projectname from projects where project_nr = \"" + project_nr + "\"", "");
	    			// A quickstart project is removed only when its name starts with the
	    			// quickstart prefix and its total is still 0 minutes.
	    			if(projectname.startsWith(context.getString(R.string.txtQuickstart))) {
	    				long minutesneededProject = SqlHelper.OpenSqlGetFieldValue("select minutesneeded from projects where project_nr = \"" + project_nr + "\"", 0);
	    				if(minutesneededProject == 0) {
		                	XTFuncs.XTProjectDelete(project_nr);
	    				}
	    			}
	            }	/* if(minutesneeded > 0 ) {...} else {...} */
			}	/* if(!project_nr.equals("")) */

	        // It returns true on every path, including when nothing was running.
	        return true;
		}	/** StopProject */
		
		@Override
		public void onStart(Intent intent, int startId) {
			Toast.makeText(this, "StartStopService", Toast.LENGTH_LONG).show();
			/** Open the database */
			dbHelper = new DatabaseAccess(this);
			db = dbHelper.getDb();
			// This must be set before StopProject runs, because StopProject's queries and updates
			// go through SqlHelper.database rather than through db.
			SqlHelper.database = dbHelper.getDb(); // shared connection used by the SQL helper
			
			/** Get command action intent */
			Bundle extras = intent.getExtras();
			if(extras != null) {
				if(extras.containsKey("de.pelralia.command")) {
					// Only command 2 acts here. Commands 1 and 3 are handled in FormMain.
					int command = extras.getInt("de.pelralia.command");
					XTFuncs.XTShowToast(this, "ServiceIntent: command = " + command, XTFuncs.XTToastPosition.VERYBOTTOM);
					/** Which button was pressed */
					switch(command) {
					case 1: /* Start button - done in base activity */
							break;
					case 2: /* Stop button */
							StopProject(this);
							break;
					case 3: /* Pause button - done in base activity */
							break;
					default:
							break;
					}
				}
			}

			// The refresh is broadcast after every command, including ignored ones, so the widget
			// redraws with the button state after Stop.
			sendBroadcast(new Intent("de.pelralia.UPDATE_WIDGETMAIN", null, this, WidgetMain.class));
		}

		/**
		 * (non-Javadoc)
		 * @see android.app.Service#onBind(android.content.Intent)
		 */
		@Override
		public IBinder onBind(Intent intent) {
			// Wird *nicht* aufgerufen wenn wir per startService und startIntent einen Service erzeugen.
			// Diese Funktion wird nur abgearbeitet, wenn per bindService ein Service gestartet wird.
			return null; 
		}
	}	/** Subclass StartStopService */
}

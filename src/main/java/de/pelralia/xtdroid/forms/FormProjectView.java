package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditProjectEdit;
import de.pelralia.xtdroid.utils.Project;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import android.widget.Toast;
import java.util.Locale;

public class FormProjectView extends Activity {

	/**
	 * Static, so every instance shares one preferences object. It is assigned in handleIntent,
	 * which means displayrecord, onPrepareOptionsMenu and the option handlers depend on
	 * handleIntent having run first. onCreate calls it before the activity can reach any of them.
	 */
	private static SharedPreferences prefs = null;
	/**
	 * Per instance, so each FormProjectView keeps its own project number. The dialogs, date
	 * listeners and menu actions all read this field, not projectData.
	 */
	private String projectNr = "";
	/**
	 * Scratch date shared by the two date pickers. onClickSetStartDate and onClickSetEndDate load
	 * the stored date into these fields right before showDialog(0) or showDialog(1), and
	 * onCreateDialog passes them to the DatePickerDialog. The month is zero-based, just as
	 * Calendar.MONTH returns it.
	 */
	private static int year = 2011, month = 1, day = 1;

	/**
	 * Every displayrecord call refills these from the layout. Within that same call they are read
	 * back to set each userdef panel's visibility and the separator's.
	 */
	TextView userdef1Value, userdef2Value, userdef3Value, userdef4Value, userdef5Value;
	TextView userdef1Label, userdef2Label, userdef3Label, userdef4Label, userdef5Label;
	RelativeLayout userdef1Panel, userdef2Panel, userdef3Panel, userdef4Panel, userdef5Panel;
	/**
	 * Looked up in handleIntent. onResume and RecordTotalsTask.onPreExecute show it; reloadHandler
	 * and onPostExecute hide it again.
	 */
	private ProgressBar progressBar = null;
	/**
	 * The screen's single data holder. readrecord refills it from the database by projectNr,
	 * RecordTotalsTask overwrites minutesAccountable and totalMoney in it, and displayrecord only
	 * reads it.
	 */
	private final Project projectData = new Project();
	/**
	 * The date labels' original text colors, captured on the first displayrecord. Later redraws
	 * can then turn a date red and still restore its normal color when the condition no longer
	 * holds.
	 */
	private ColorStateList startDateDefaultColors = null, endDateDefaultColors = null;

	/**
	 * Runs when the start-date picker is confirmed. It stores the chosen day as epoch milliseconds
	 * together with a fresh lastchange, then reloads and redraws the record.
	 */
	private final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Built in the device's default time zone at midnight, so the stored value is local
			// midnight of the picked day. The picker delivers a zero-based month: the third month
			// arrives as monthOfYear 2.
			final GregorianCalendar projectstart = new GregorianCalendar(year, monthOfYear, dayOfMonth);

			// Numbers are formatted with Locale.US so the digits inside the SQL stay ASCII
			// whatever the device locale is. Only projectNr is bound as a parameter.
			final String insertQuery = String.format(Locale.US,
			                                  "update projects set startdate = %d,lastchange = %d where project_nr = ?",
			                                  projectstart.getTimeInMillis(),
			                                  XTFuncs.XTUTCNowInMillis());
			SqlHelper.database.execSQL(insertQuery, new Object[]{projectNr});

			// rereadrecord loads the row back into projectData before redrawing, so the label
			// shows what was actually saved rather than the picker's value.
			rereadrecord();
		}
	};

	/**
	 * Same flow as startDateListener, but it writes the enddate column. displayrecord later shows
	 * this date in red once it has been reached.
	 */
	private final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			final GregorianCalendar projectend = new GregorianCalendar(year, monthOfYear, dayOfMonth);

			final String insertQuery = String.format(Locale.US,
			                                  "update projects set enddate = %d,lastchange = %d where project_nr = ?",
			                                  projectend.getTimeInMillis(),
			                                  XTFuncs.XTUTCNowInMillis());
			SqlHelper.database.execSQL(insertQuery, new Object[]{projectNr});

			rereadrecord();
		}
	};

	/**
	 * Sums accountable minutes and money in the background. onPreExecute shows the progress bar,
	 * doInBackground writes two fields of projectData, and onPostExecute redraws on the UI thread.
	 * reloadHandler creates a new instance each time it fires.
	 */
	public class RecordTotalsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			// Works on the activity's shared projectData. The two fields written here reach the
			// screen only through the displayrecord call in onPostExecute.
			final Project projectData = FormProjectView.this.projectData;
			// When no project number is loaded, the query is skipped and the totals keep whatever
			// values projectData already holds.
			if (!projectData.projectNr.equals("")) {
				// Sums closed time rows (tilltime set) of this project and of every project whose
				// parent_project_nr is this one. Rows with storniert set or state 1 are left out,
				// and so are rows of projects with accountmode 0 or a nonzero getpricefrom. Money
				// per row uses the row's own project rate: 90 minutes at 60 per 15-minute billing
				// unit adds 90 × 60 / 15 = 360.
				try (Cursor read_cursor = SqlHelper.database.rawQuery(
						"SELECT  sum(times.minutesneeded) as totalminutesneeded_accountable, " +
						" sum(times.minutesneeded*projects.priceperbillingunit/projects.billingunit) as totalmoney " +
						" from times " +
						" inner join projects on times.project_nr = projects.project_nr " +
						" where times.tilltime not null and times.storniert is null " +
						" and ((times.project_nr = ?) or " +
						"(projects.parent_project_nr = ?)) " +
						" and (projects.accountmode <> 0) " +
						" and projects.getpricefrom = 0 " +
						String.format(Locale.US, " and (times.state <> %d) ", 1),
						new String[]{projectData.projectNr, projectData.projectNr}
				)) {
					// The guards leave both fields untouched when the cursor is null or has no
					// row.
					if (read_cursor != null) {
						if (read_cursor.getCount() > 0) {
							read_cursor.moveToFirst();
							projectData.minutesAccountable = read_cursor.getLong(0);
							projectData.totalMoney = read_cursor.getFloat(1);
						}
					}
				} catch (Exception ignored) {
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			displayrecord();
			progressBar.setVisibility(View.GONE);
			displayrecord();
		}
	}

	/**
	 * Copies projectData into every label and sets each panel's visibility from the data, the
	 * user's rights and the preferences. Apart from the price-table lookup it reads nothing from
	 * the database, so callers must refresh projectData first. When projectData.loading is set,
	 * the activity finishes instead of drawing.
	 */
	public void displayrecord() {

		if (!projectData.loading) {
			// The full date-time format is used only for the last-change label. The short,
			// app-chosen format is used for the created, start and end dates.
			final DateFormat dateFormatFull = DateFormat.getDateTimeInstance();
			final DateFormat dateFormatShort = XTFuncs.XTGetDateFormatSave(this);

			final TextView header = findViewById(R.id.lbHeader);
			final TextView headersub = findViewById(R.id.lbHeaderSub);

			final TextView total = findViewById(R.id.lbTotal);
			final TextView totalmoney = findViewById(R.id.lbTotalMoney);
			final TextView totaltodos = findViewById(R.id.lbTotalTodos);
			final TextView clientname = findViewById(R.id.lbClientname);
			final TextView mainprojectname = findViewById(R.id.lbMainprojectname);
			final TextView projectnr = findViewById(R.id.lbProjectNumber);
			final TextView comment = findViewById(R.id.lbComment);
			final TextView billingunit = findViewById(R.id.lbBillingUnit);
			final TextView priceperbillingunit = findViewById(R.id.lbPricePerBillingUnit);
			final TextView flatrateprice = findViewById(R.id.lbFlatratePrice);
			final TextView flatrateprice_profit = findViewById(R.id.lbFlatratePriceProfit);
			final TextView lbAccountable = findViewById(R.id.lbAccountable);
			final ImageView ivFavorite = findViewById(R.id.ivFavorite);
			final ImageView ivTemplate = findViewById(R.id.ivTemplate);
			final TextView dateCreated = findViewById(R.id.lbDateCreated);
			final TextView lastChange = findViewById(R.id.lbLastChange);
			final TextView lbStartDate = findViewById(R.id.lbStartDate);
			final TextView lbEndDate = findViewById(R.id.lbEndDate);
			final TextView lbProgress = findViewById(R.id.lbProgress);
			final TextView lbProjectstate = findViewById(R.id.lbProjectstate);
			final TextView minutesestimated = findViewById(R.id.lbMinutesEstimated);
			final TextView lbAutocommentmode = findViewById(R.id.lbAutoCommentMode);
			final TextView lbProgressMode = findViewById(R.id.lbProgressMode);
			final TextView tvPhone = findViewById(R.id.lbPhone);
			final TextView tvPricetablename = findViewById(R.id.lbPricetable);

			final RelativeLayout paPricetable = findViewById(R.id.paPricetable);

			final RelativeLayout paPhone = findViewById(R.id.paPhone);
			final RelativeLayout paLastChange = findViewById(R.id.paLastChange);
			final RelativeLayout paTemplate = findViewById(R.id.paTemplate);
			final RelativeLayout paProgress = findViewById(R.id.paProgress);
			final RelativeLayout paFavorite = findViewById(R.id.paFavorite);

			final RelativeLayout paTotalMoney = findViewById(R.id.paTotalMoney);
			final RelativeLayout paTotalTodos = findViewById(R.id.paTotalTodos);

			final RelativeLayout paProjectNumber = findViewById(R.id.paProjectNumber);
			final RelativeLayout paBillingUnit = findViewById(R.id.paBillingUnit);
			final RelativeLayout paPricePerBillingUnit = findViewById(R.id.paPricePerBillingUnit);
			final RelativeLayout paFlatratePrice = findViewById(R.id.paFlatratePrice);
			final RelativeLayout paAccountable = findViewById(R.id.paAccountable);
			final LinearLayout paComment = findViewById(R.id.paComment);
			final RelativeLayout paStartDate = findViewById(R.id.paStartDate);
			final RelativeLayout paEndDate = findViewById(R.id.paEndDate);

			final RelativeLayout paClientname = findViewById(R.id.paClientname);
			final RelativeLayout paMainprojectname = findViewById(R.id.paMainprojectname);

			final RelativeLayout paProjectstate = findViewById(R.id.paProjectstate);
			final RelativeLayout paMinutesEstimated = findViewById(R.id.paMinutesEstimated);
			final RelativeLayout paAutoCommentMode = findViewById(R.id.paAutoCommentMode);
			final RelativeLayout paProgressMode = findViewById(R.id.paProgressMode);

			final ImageView ivClients = findViewById(R.id.ivClients);
			final ImageView ivProjects = findViewById(R.id.ivProjects);
			final ImageView ivTodos = findViewById(R.id.ivTodos);

			userdef1Value = findViewById(R.id.lbUserdef1);
			userdef2Value = findViewById(R.id.lbUserdef2);
			userdef3Value = findViewById(R.id.lbUserdef3);
			userdef4Value = findViewById(R.id.lbUserdef4);
			userdef5Value = findViewById(R.id.lbUserdef5);
			userdef1Label = findViewById(R.id.lbUserdef1Label);
			userdef2Label = findViewById(R.id.lbUserdef2Label);
			userdef3Label = findViewById(R.id.lbUserdef3Label);
			userdef4Label = findViewById(R.id.lbUserdef4Label);
			userdef5Label = findViewById(R.id.lbUserdef5Label);
			userdef1Panel = findViewById(R.id.paUserdef1);
			userdef2Panel = findViewById(R.id.paUserdef2);
			userdef3Panel = findViewById(R.id.paUserdef3);
			userdef4Panel = findViewById(R.id.paUserdef4);
			userdef5Panel = findViewById(R.id.paUserdef5);

			// The last-change text is filled in, but this call always hides its panel.
			lastChange.setText(dateFormatFull.format(projectData.lastChange.getTime()));
			paLastChange.setVisibility(View.GONE);

			header.setText(getString(R.string.txtProject));
			headersub.setText(XTFuncs.XTBuildProjectname(projectData.clientName,
			                                             projectData.mainProjectName,
			                                             projectData.projectName,
			                                             projectData.projectNumber,
			                                             projectData.clientId,
			                                             projectData.mainProjectNumber));
			// Shows the needed time, followed by a bracketed accountable time only when that
			// differs from the needed time and is nonzero. With 120 needed and 90 accountable,
			// both are shown. Before RecordTotalsTask has run, or when nothing is accountable,
			// minutesAccountable is 0 and only the needed time appears.
			total.setText(XTFuncs.XTMinutesToTimeStringTextual(this, projectData.minutesNeeded, true) +
					              ((projectData.minutesNeeded != projectData.minutesAccountable) && projectData.minutesAccountable != 0 ?
							              "[" + getString(R.string.txtAccountableShort) + " " +
							              XTFuncs.XTMinutesToTimeStringTextual(this, projectData.minutesAccountable, true) + "]"
							              : ""));
			totalmoney.setText(XTFuncs.XTMoneyString(projectData.totalMoney));
			minutesestimated.setText(XTFuncs.XTMinutesToTimeStringTextual(this, projectData.minutesEstimated, true));
			// The estimate panel needs the project-view right and an estimate above zero. The
			// value turns red when more time has been used than estimated: 600 estimated against
			// 660 needed is red, and 600 against 600 stays dark blue.
			paMinutesEstimated.setVisibility((XTFuncs.XTCheckUserright(XTFuncs.rightProjectView) && projectData.minutesEstimated > 0) ? View.VISIBLE : View.GONE);
			minutesestimated.setTextColor((projectData.minutesEstimated < projectData.minutesNeeded) ?
			                              getResources().getColor(R.color.red) : getResources().getColor(R.color.darkblue));

			totaltodos.setText(String.format(Locale.getDefault(), "%d / %d", projectData.todosDone, projectData.todosTotal));

			clientname.setText(XTFuncs.XTBuildClientname(projectData.clientName, projectData.clientId));

			// Passes mainProjectName as both the main and the project name, with an empty client,
			// client id 0 and an empty number, so the label is built from the parent's name and
			// number only.
			mainprojectname.setText(XTFuncs.XTBuildProjectname("",
			                                                   projectData.mainProjectName,
			                                                   projectData.mainProjectName,
			                                                   projectData.mainProjectNumber,
			                                                   0, ""));

			projectnr.setText(projectData.projectNumber);

			lbProjectstate.setText(projectData.state.getName(this));
			// Any state other than Active is drawn in dark red, so a paused or closed project
			// stands out.
			lbProjectstate.setTextColor((projectData.state != XTFuncs.XTProjectState.Active) ? getResources().getColor(R.color.darkred) : getResources().getColor(R.color.black));

			comment.setText(projectData.description);

			billingunit.setText(String.format(Locale.getDefault(), "%d ", projectData.billingUnit) + getString(R.string.txtMinutesShort));
			priceperbillingunit.setText(NumberFormat.getCurrencyInstance().format(projectData.pricePerBillingUnit));

			// Profit is computed only when both the flat rate and the money total are positive. A
			// flat rate of 1000 against 1200 earned gives -200, shown in red; against 800 it gives
			// 200, shown in gray. If either value is 0 the profit is 0 and the label is hidden,
			// which also hides an exact break-even.
			final double profit = (projectData.flatRatePrice > 0 && projectData.totalMoney > 0) ? (projectData.flatRatePrice - projectData.totalMoney) : 0;
			flatrateprice.setText(NumberFormat.getCurrencyInstance().format(projectData.flatRatePrice));
			flatrateprice_profit.setText((profit == 0) ? "" : " (" + getString(R.string.txtProfit) + "=" + NumberFormat.getCurrencyInstance().format(profit) + ")");
			flatrateprice_profit.setVisibility((profit == 0) ? View.GONE : View.VISIBLE);
			final Resources res = getResources();
			flatrateprice_profit.setTextColor((profit < 0) ? res.getColor(R.color.red) : res.getColor(R.color.gray));

			lbAccountable.setText(projectData.accountMode.getName(this));
			// Colors the account-mode label: red for No, dark green for Yes, black for any other
			// mode.
			lbAccountable.setTextColor((projectData.accountMode == XTFuncs.XTAccountMode.No) ? getResources().getColor(R.color.red) :
			                           (projectData.accountMode == XTFuncs.XTAccountMode.Yes) ? getResources().getColor(R.color.darkgreen) :
			                           getResources().getColor(R.color.black));

			ivFavorite.setImageResource(projectData.favorite ?
			                            android.R.drawable.btn_star_big_on :
			                            android.R.drawable.btn_star_big_off);

			ivTemplate.setImageResource(projectData.template ?
			                            android.R.drawable.checkbox_on_background :
			                            android.R.drawable.checkbox_off_background);

			dateCreated.setText(dateFormatShort.format(projectData.dateCreated.getTime()));

			// Captured only once, on the first call, before any red has been applied. The labels
			// still carry their layout colors at that point, so the saved lists hold the normal
			// colors.
			if (startDateDefaultColors == null) {
				startDateDefaultColors = lbStartDate.getTextColors();
				endDateDefaultColors = lbEndDate.getTextColors();
			}
			lbStartDate.setTextColor(startDateDefaultColors);
			// A start date of 0 or less counts as unset, and the label text is not touched.
			// paStartDate's visibility check further down then sees whatever text the layout or an
			// earlier call left there.
			if (projectData.dateBegin.getTimeInMillis() > 0) {
				lbStartDate.setText(XTFuncs.XTGetWeekDayShort(projectData.dateBegin) + " " +
						                    dateFormatShort.format(projectData.dateBegin.getTime()));

				// The start date turns red only when it is today or earlier and no minutes are
				// recorded yet. Once any work is logged, it stays in its default color.
				if (projectData.dateBegin.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()) {
					// only show red if no work is recorded yet
					if (projectData.minutesNeeded == 0) {
						lbStartDate.setTextColor(getResources().getColor(R.color.red));
					}
				}
			}

			lbEndDate.setTextColor(endDateDefaultColors);
			if (projectData.dateEnd.getTimeInMillis() > 0) {
				lbEndDate.setText(XTFuncs.XTGetWeekDayShort(projectData.dateEnd) + " " +
						                  dateFormatShort.format(projectData.dateEnd.getTime()));

				// Unlike the start date, the end date turns red as soon as it has been reached,
				// however much work is recorded.
				if (projectData.dateEnd.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()) {
					lbEndDate.setTextColor(getResources().getColor(R.color.red));
				}
			}

			// Progress is drawn in green only at exactly 100. Every other value, including
			// anything above 100, stays black.
			lbProgress.setText(NumberFormat.getNumberInstance().format(projectData.progress) + "%");
			lbProgress.setTextColor((projectData.progress == 100) ? getResources().getColor(R.color.green) :
			                        getResources().getColor(R.color.black));

			lbAutocommentmode.setText(projectData.addTimestampMode.getName(this));
			lbProgressMode.setText(projectData.progressMode.getName(this));

			// The number is formatted for display only. Dialog 16 stores the raw text and a
			// separator-stripped copy.
			tvPhone.setText(PhoneNumberUtils.formatNumber(projectData.callDetectionPhone));

			// Works out which price table applies and shows its name. Each lookup builds its SQL
			// with DatabaseUtils.sqlEscapeString, because the values are concatenated into the
			// query rather than bound.
			String pricetablename = "";
			String pricetable_id_nr = "";
			String project_nr = projectData.projectNr;

			// The lookup order is the project's own pricetable_id_nr, then the parent's, then the
			// client's, then the system row. Each later step runs only while XTCheckGuidEmpty
			// still reports the id as empty. If the project itself has none but its parent does,
			// the parent's id is used and neither the client nor the system table is queried. An
			// empty projectNr skips every step, and the name is then looked up for "".
			if (!project_nr.equals("")) {
				// look in current project first
				pricetable_id_nr = SqlHelper.OpenSqlGetFieldValue("select pricetable_id_nr from projects where project_nr = " + DatabaseUtils.sqlEscapeString(project_nr), "");
				if (XTFuncs.XTCheckGuidEmpty(pricetable_id_nr)) {
					// look in parent project second
					final String Query =
						"select parent_project_nr from projects where project_nr = " + DatabaseUtils.sqlEscapeString(project_nr);
					// A main project is its own parent, so for it this second lookup reads the
					// same row again and finds the same empty id.
					final String parentProjectNr =
						SqlHelper.OpenSqlGetFieldValue(Query, "");
					pricetable_id_nr = SqlHelper.OpenSqlGetFieldValue("select pricetable_id_nr from projects where project_nr = " + DatabaseUtils.sqlEscapeString(parentProjectNr), "");
				}
				if (XTFuncs.XTCheckGuidEmpty(pricetable_id_nr)) {
					// look in client third
					String client_nr;
					// The client is taken from the project row, not from projectData.clientNr, so
					// the row's current value decides which client's table applies.
					client_nr = SqlHelper.OpenSqlGetFieldValue("select client_nr from projects where project_nr = " + DatabaseUtils.sqlEscapeString(project_nr), "");
					pricetable_id_nr = SqlHelper.OpenSqlGetFieldValue("select pricetable_id_nr from clients where client_nr = " + DatabaseUtils.sqlEscapeString(client_nr), "");
				}
				if (XTFuncs.XTCheckGuidEmpty(pricetable_id_nr)) {
					// fallback to system default pricetable
					pricetable_id_nr = SqlHelper.OpenSqlGetFieldValue("select pricetable_id_nr from system", "");
				}
			}
			// The name is resolved as of the current moment, for the id chosen above.
			pricetablename = XTFuncs.XTGetPricetablenameFromPricetableIdNr(pricetable_id_nr,
			                                                               new GregorianCalendar());
			tvPricetablename.setText(pricetablename);

			userdef1Value.setText(projectData.userDefined1);
			userdef2Value.setText(projectData.userDefined2);
			userdef3Value.setText(projectData.userDefined3);
			userdef4Value.setText(projectData.userDefined4);
			userdef5Value.setText(projectData.userDefined5);

			// The labels come from the configured project userdef field names, indexed 1 to 5 to
			// match userdefined1 to userdefined5.
			userdef1Label.setText(XTFuncs.XTGetUserdefFieldnameProjects(1));
			userdef2Label.setText(XTFuncs.XTGetUserdefFieldnameProjects(2));
			userdef3Label.setText(XTFuncs.XTGetUserdefFieldnameProjects(3));
			userdef4Label.setText(XTFuncs.XTGetUserdefFieldnameProjects(4));
			userdef5Label.setText(XTFuncs.XTGetUserdefFieldnameProjects(5));

			// Userdef panels can appear only for a sync user whose showuserfields preference is
			// on. The preference defaults to true.
			final Boolean showuserfields =
				XTFuncs.XTIsSyncUser() && prefs.getBoolean("showuserfields", true);

			// fields whose label starts with "_" stay hidden
			userdef1Panel.setVisibility((!userdef1Label.getText().toString().substring(0, 1).equals("_") &&
					(showuserfields)) ? View.VISIBLE : View.GONE);
			// Each label must have at least one character here, because substring(0, 1) is taken
			// on it. A non-underscore label shows its panel whenever showuserfields is true.
			userdef2Panel.setVisibility((!userdef2Label.getText().toString().substring(0, 1).equals("_") && (showuserfields)) ? View.VISIBLE : View.GONE);
			userdef3Panel.setVisibility((!userdef3Label.getText().toString().substring(0, 1).equals("_") && (showuserfields)) ? View.VISIBLE : View.GONE);
			userdef4Panel.setVisibility((!userdef4Label.getText().toString().substring(0, 1).equals("_") && (showuserfields)) ? View.VISIBLE : View.GONE);
			userdef5Panel.setVisibility((!userdef5Label.getText().toString().substring(0, 1).equals("_") && (showuserfields)) ? View.VISIBLE : View.GONE);

			final View vUserdefsSeparator = findViewById(R.id.sepUserdefs);
			// The separator is hidden only when all five userdef panels are hidden. If any one is
			// visible, it stays visible.
			vUserdefsSeparator.setVisibility((userdef1Panel.getVisibility() == View.GONE &&
					userdef2Panel.getVisibility() == View.GONE &&
					userdef3Panel.getVisibility() == View.GONE &&
					userdef4Panel.getVisibility() == View.GONE &&
					userdef5Panel.getVisibility() == View.GONE) ? View.GONE : View.VISIBLE);

			// The price-table panel needs a resolved name, the showpricetable preference, a sync
			// user, price mode Pricetable and the billing right. All of these must hold at once.
			paPricetable.setVisibility(!tvPricetablename.getText().equals("") &&
					                          (prefs.getBoolean("showpricetable", true) && XTFuncs.XTIsSyncUser()
							                          && (projectData.priceFromMode == XTFuncs.XTGetPriceFromMode.Pricetable))
					&& XTFuncs.XTCheckUserright(XTFuncs.rightBilling) ?
					                          View.VISIBLE : View.GONE);

			// The phone panel needs a stored number, the showphone preference and call detection
			// switched on. usecalldetection defaults to false.
			paPhone.setVisibility(!tvPhone.getText().equals("") &&
					                      (prefs.getBoolean("showphone", true) && prefs.getBoolean("usecalldetection", false)) ?
					                      View.VISIBLE : View.GONE);

			paTemplate.setVisibility(!projectData.template ?
					                         View.GONE : View.VISIBLE);

			// The flat-rate panel needs the money-view right, a nonzero flat rate, an account mode
			// other than No and the showbilling preference.
			paFlatratePrice.setVisibility(XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView) && (projectData.flatRatePrice != 0) &&
					                              (projectData.accountMode != XTFuncs.XTAccountMode.No) &&
					                              (prefs.getBoolean("showbilling", true)) ?
					                              View.VISIBLE : View.GONE);

			// The money total is shown only with the money-view right, a nonzero total and price
			// mode Project. Projects priced from a table never show this total.
			paTotalMoney.setVisibility(XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView) && (projectData.totalMoney != 0) &&
					                           (projectData.priceFromMode == XTFuncs.XTGetPriceFromMode.Project) ?
					                           View.VISIBLE : View.GONE);

			paTotalTodos.setVisibility((projectData.todosTotal != 0) ?
			                           View.VISIBLE : View.GONE);

			// The billing unit has the same conditions as the price per unit below, except that it
			// does not need the money-view right. A user without that right can still see the unit
			// length.
			paBillingUnit.setVisibility((projectData.pricePerBillingUnit != 0) &&
					                            (projectData.accountMode != XTFuncs.XTAccountMode.No) &&
					                            (projectData.priceFromMode == XTFuncs.XTGetPriceFromMode.Project) &&
					                            (prefs.getBoolean("showbilling", true)) ?
					                            View.VISIBLE : View.GONE);

			paPricePerBillingUnit.setVisibility(XTFuncs.XTCheckUserright(XTFuncs.rightMoneyView) && (projectData.pricePerBillingUnit != 0) &&
					                                    (projectData.accountMode != XTFuncs.XTAccountMode.No) &&
					                                    (projectData.priceFromMode == XTFuncs.XTGetPriceFromMode.Project) &&
					                                    (prefs.getBoolean("showbilling", true)) ?
					                                    View.VISIBLE : View.GONE);

			// Checks the label's text rather than projectData, so an empty project number hides
			// the panel.
			paProjectNumber.setVisibility(prefs.getBoolean("showprojectnumber", true) && (!projectnr.getText().equals("")) ?
					                              View.VISIBLE : View.GONE);

			paAccountable.setVisibility(prefs.getBoolean("showaccountmode", true) ? View.VISIBLE : View.GONE);
			paProjectstate.setVisibility(prefs.getBoolean("showprojectstate", true) ? View.VISIBLE : View.GONE);

			paProgress.setVisibility(prefs.getBoolean("showprogress", true) ? View.VISIBLE : View.GONE);
			paFavorite.setVisibility(prefs.getBoolean("showfavorite", true) ? View.VISIBLE : View.GONE);
			paComment.setVisibility((prefs.getBoolean("showcomment", true) && !(comment.getText().equals(""))) ? View.VISIBLE : View.GONE);
			paStartDate.setVisibility((prefs.getBoolean("showbeginend", true) && !(lbStartDate.getText().equals(""))) ? View.VISIBLE : View.GONE);
			paEndDate.setVisibility((prefs.getBoolean("showbeginend", true) && !(lbEndDate.getText().equals(""))) ? View.VISIBLE : View.GONE);

			paAutoCommentMode.setVisibility(prefs.getBoolean("showautocommentmode", true) ? View.VISIBLE : View.GONE);
			paProgressMode.setVisibility(prefs.getBoolean("showprogressmode", true) ? View.VISIBLE : View.GONE);

			// A project whose clientNr equals this fixed id literal hides both the client panel
			// and the client icon.
			paClientname.setVisibility(projectData.clientNr.equals("11111111-1111-1111-1111-111111111111") ?
					                           View.GONE : View.VISIBLE);
			ivClients.setVisibility(projectData.clientNr.equals("11111111-1111-1111-1111-111111111111") ?
					                        View.GONE : View.VISIBLE);

			// A main project, one that is its own parent, hides the parent-project panel. The
			// projects icon is shown only for main projects, and only when usemainprojects is on;
			// that preference defaults to false here.
			paMainprojectname.setVisibility(projectData.parentProjectNr.equals(projectData.projectNr) ?
					                                View.GONE : View.VISIBLE);
			ivProjects.setVisibility((projectData.parentProjectNr.equals(projectData.projectNr) && prefs.getBoolean("usemainprojects", false)) ?
					                         View.VISIBLE : View.GONE);

			ivTodos.setVisibility(prefs.getBoolean("usetodos", true) ?
					                      View.VISIBLE : View.GONE);
			final View vTodosSeparator = findViewById(R.id.vTodos);
			vTodosSeparator.setVisibility(prefs.getBoolean("usetodos", true) ?
					                              View.VISIBLE : View.GONE);

			// A new listener is attached on every redraw, replacing the old one. Tapping the
			// subtitle opens the edit form, just as the header panel does.
			headersub.setOnClickListener(new ProjectEditClickListener());
			headersub.setFocusable(true);

			// Called last, after every view has its final text and visibility.
			MyApplication.refreshActionbar(this);
		} else {
			// When projectData.loading is set, the activity closes instead of drawing anything.
			finish();
		}
	}

	/**
	 * Opens the project edit form for projectNr. Without rightProjectEdit the click does nothing,
	 * not even vibrate.
	 */
	public class ProjectEditClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View arg0) {
			if (XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
				XTFuncs.XTVibrateOnClick();
				XTFuncs.XTShowFormProjectEdit(arg0, projectNr);
			}
		}
	}

	public class TodoListClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View arg0) {
			XTFuncs.XTVibrateOnClick();
			XTFuncs.XTShowFormTodoList(arg0, projectData.clientNr, projectData.projectNr);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		final Activity activity = this;

		// Enables NFC foreground dispatch for this activity. onPause turns it off again, so the
		// two always come in pairs.
		FormMain.appInstance.NfcSetupForegroundDispatch(activity);
		XTFuncs.setActivityOrientationSubforms(this);

		progressBar.setVisibility(View.VISIBLE);

		// The progress bar stays visible until reloadHandler hides it.
		final ProjectViewLoaderThread thread = new ProjectViewLoaderThread(this);
		thread.start();

		// MyApplication.first_run is set by onKeyLongPress on the back key. Any instance resumed
		// while the flag is set finishes itself, even though the loader thread has already been
		// started above.
		if(MyApplication.first_run) {
			finish();
		}
	}

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs the activity, the main thread. Every message it gets redraws the record,
	 * hides the progress bar and starts a fresh totals run.
	 */
	Handler reloadHandler = new Handler() {
		@Override
		public void handleMessage(final Message message) {
			displayrecord();

			progressBar.setVisibility(View.GONE);

			// A new RecordTotalsTask is created each time, because an AsyncTask instance can run
			// only once.
			new RecordTotalsTask().execute();
		}
	};

	/**
	 * Refills projectData for the current projectNr without redrawing. displayrecord has to follow
	 * before the screen changes.
	 */
	public void readrecord() {
		projectData.read(projectNr);
	}

	/**
	 * Every edit handler calls this right after its update, so the screen always shows values read
	 * back from the database.
	 */
	public void rereadrecord() {
		readrecord();
		displayrecord();
	}

	/**
	 * Called from onCreate and from onNewIntent. It must run after setContentView, because it
	 * looks up views and stores the preferences that later methods use.
	 */
	private void handleIntent(final Intent intent) {
		prefs = PreferencesEdit.getXTPreferences(this);

		progressBar = findViewById(R.id.ProgressBar);

		final RelativeLayout paHeader = findViewById(R.id.paHeader);
		paHeader.setOnClickListener(new ProjectEditClickListener());
		paHeader.setFocusable(true);

		final RelativeLayout paTotalTodos = findViewById(R.id.paTotalTodos);
		paTotalTodos.setOnClickListener(new TodoListClickListener());
		paTotalTodos.setFocusable(true);

		// Reads the extras from getIntent(), not from the parameter. onNewIntent calls setIntent
		// first, so both refer to the same intent.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without a project_nr extra, projectNr keeps its current value.
			if (extras.containsKey("project_nr")) {
				projectNr = extras.getString("project_nr");
			}
		}

		// NFC is handled only when the device supports it, the app allows it and the usenfc
		// preference is on. Otherwise tag intents are ignored here.
		if (MyApplication.hasNfcSupport && MyApplication.isNfcAllowed && prefs.getBoolean("usenfc", false)) {
			final String action = intent.getAction();
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

				Log.i("Xpert-Timer", "NfcAdapter.ACTION_NDEF_DISCOVERED");

				final String type = intent.getType();
				// Only an NDEF tag with a text/plain payload leads to a write. Other MIME types
				// fall through without action.
				if ("text/plain".equals(type)) {

					final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

					// Write the text to a tag.
					if (FormMain.appInstance.NfcGetWriteMode()) {
						// When write mode is on, a writer task puts projectNr on the tag. Write
						// mode is switched on through the write-NFC menu item.
						FormMain.appInstance.NfcCreateWriterTask(tag, projectNr);
					}
				}
			} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

				Log.i("Xpert-Timer", "NfcAdapter.ACTION_TECH_DISCOVERED");

				final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				// Scans the tag's technology list for the Ndef class name. The break stops after
				// the first match, so at most one writer task is started per tag.
				final String[] techList = tag.getTechList();
				final String searchedTech = Ndef.class.getName();

				for (final String aTechList : techList) {
					if (searchedTech.equals(aTechList)) {
						// Write the text to a tag.
						if (FormMain.appInstance.NfcGetWriteMode()) {
							FormMain.appInstance.NfcCreateWriterTask(tag, projectNr);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Opens the client's view and then closes this screen, so this screen does not stay open
	 * beneath it.
	 */
	public void onClickClientView(final View v) {
		XTFuncs.XTVibrateOnClick();
		XTFuncs.XTShowFormClientView(v, projectData.clientNr);
		finish();
	}

	public void onClickParentProjectView(final View v) {
		XTFuncs.XTVibrateOnClick();
		// Opens the parent project in a new view and finishes this one, so moving up the hierarchy
		// does not stack screens.
		XTFuncs.XTShowFormProjectView(v.getContext(), projectData.parentProjectNr);
		finish();
	}

	public void onClickProjectList(final View v) {
		XTFuncs.XTVibrateOnClick();
		// For a main project, the list is filtered by this project as parent. For a subproject, ""
		// is passed, so only the client filter applies.
		XTFuncs.XTShowFormProjectList(v, projectData.clientNr, (projectData.parentProjectNr.equals(projectData.projectNr)) ? projectData.parentProjectNr : "");
	}

	/**
	 * All onClickSet* handlers follow one pattern: check a right, vibrate and open a numbered
	 * dialog. Ids 0 and 1 are the start and end dates, 2 progress, 3 price per unit, 4 billing
	 * unit, 5 active, 6 account mode, 7 comment, 8 favorite, 9 template, 11 state, 12 estimate, 13
	 * auto-comment mode, 14 progress mode, 15 flat rate, 16 phone, and 17 to 21 userdefined1 to
	 * userdefined5.
	 */
	public void onClickSetAccountable(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(6);
	}

	public void onClickSetActive(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(5);
	}

	public void onClickSetAutoCommentMode(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(13);
	}

	public void onClickSetBillingUnit(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(4);
	}

	public void onClickSetComment(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(7);
	}

	/**
	 * Before opening the picker, the stored end date is read straight from the database and split
	 * into the static year, month and day that dialog 1 reads.
	 */
	public void onClickSetEndDate(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();

		final GregorianCalendar c = new GregorianCalendar();
		// Reads enddate milliseconds by projectNr; 0L is the default argument passed to the
		// lookup.
		c.setTimeInMillis(SqlHelper.OpenSqlGetFieldValue("select enddate from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0L));

		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		showDialog(1);
	}

	public void onClickSetFavorite(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(8);
	}

	public void onClickSetFlatratePrice(View view) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(15);
	}

	public void onClickSetMinutesEstimated(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(12);
	}

	public void onClickSetPhone(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(16);
	}

	public void onClickSetPricePerBillingUnit(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(3);
	}

	public void onClickSetProgress(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(2);
	}

	/**
	 * Changing the progress mode needs both the edit and the delete right. Either one alone does
	 * nothing.
	 */
	public void onClickSetProgressMode(final View v) {
		if (XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit) &&
		    XTFuncs.XTCheckUserright(XTFuncs.rightProjectDelete)) {
			XTFuncs.XTVibrateOnClick();
			showDialog(14);
		}
	}

	/**
	 * Changing the project state needs both the edit and the add right.
	 */
	public void onClickSetProjectstate(final View v) {
		if (XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit) &&
		    XTFuncs.XTCheckUserright(XTFuncs.rightProjectAdd)) {
			XTFuncs.XTVibrateOnClick();
			showDialog(11);
		}
	}

	/**
	 * Mirrors onClickSetEndDate with the startdate column and dialog 0.
	 */
	public void onClickSetStartDate(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();

		final GregorianCalendar c = new GregorianCalendar();
		c.setTimeInMillis(SqlHelper.OpenSqlGetFieldValue("select startdate from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0L));

		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		showDialog(0);
	}

	public void onClickSetTemplate(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(9);
	}

	public void onClickSetUserdef1(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(17);
	}

	public void onClickSetUserdef2(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(18);
	}

	public void onClickSetUserdef3(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(19);
	}

	public void onClickSetUserdef4(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(20);
	}

	public void onClickSetUserdef5(final View v) {
		if (!XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit)) {
			return;
		}
		XTFuncs.XTVibrateOnClick();
		showDialog(21);
	}

	/**
	 * Opens the report chooser, dialog 10. It checks no user right, unlike the setters.
	 */
	public void onClickTimestampList(final View v) {
		XTFuncs.XTVibrateOnClick();
		showDialog(10);
	}

	public void onClickTodoList(final View v) {
		XTFuncs.XTVibrateOnClick();
		XTFuncs.XTShowFormTodoList(v, projectData.clientNr, projectData.projectNr);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projectview);
		MyApplication.manageActionbar(this, true);
		handleIntent(getIntent());
	}

	@Override
	protected Dialog onCreateDialog(final int id) { // old dialog builder
		final ContentValues cv = new ContentValues();

		final DecimalFormat df = new DecimalFormat("####0.##");

		switch (id) {
			case 0:
				// Both date pickers open on the static year, month and day that the matching
				// onClickSet* handler has just loaded.
				return new DatePickerDialog(this, startDateListener, year, month, day);

			case 1:
				return new DatePickerDialog(this, endDateListener, year, month, day);

			case 2: {
				final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_slider_entry, null);

				final SeekBar v_slider = dialogView.findViewById(R.id.slider_edit);
				// The slider starts at the stored progress. The text starts with the stored value
				// as a string plus "%".
				v_slider.setProgress(SqlHelper.OpenSqlGetFieldValue("select progress from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0));

				final TextView v_text = dialogView.findViewById(R.id.slider_view);
				v_text.setText(SqlHelper.OpenSqlGetFieldValue("select progress from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), "") + "%");

				v_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seek, final int progress, final boolean fromtouch) {
						// Snaps the shown value down to a multiple of 5. progress / 5 is integer
						// division done before Math.round, so 47 becomes 9 and then 45, 49 also
						// gives 45, and 50 stays 50. The slider itself still moves in single
						// steps.
						final int roundprogress = Math.round(progress / 5) * 5;
						final TextView v_text = dialogView.findViewById(R.id.slider_view);
						v_text.setText(String.format(Locale.US, "%d%%", roundprogress));
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seek) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seek) {
					}
				});

				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.txtTitleProgress))
						.setView(dialogView)
						.setPositiveButton(getString(R.string.txtOk),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
								                   final SeekBar v_slider = dialogView.findViewById(R.id.slider_edit);
								                   // Saving applies the same snapping, so the stored
								                   // progress is always a multiple of 5 and matches the
								                   // text the user last saw.
								                   final int newprogress = Math.round(v_slider.getProgress() / 5) * 5;

								                   final String insertQuery = String.format(Locale.US,
								                                    "update projects set progress = %d,lastchange = %d where project_nr = ?",
								                                    newprogress,
								                                    XTFuncs.XTUTCNowInMillis());
								                   SqlHelper.database.execSQL(insertQuery, new Object[]{projectNr});

								                   rereadrecord();
							                   }
						                   })
						.setNegativeButton(getString(R.string.txtCancel),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
							                   }
						                   }).create();
			}

			case 3: {
				// Shown through df, so a stored 12.5 appears as "12.5" and a stored 0 appears as
				// "0".
				final float Price = SqlHelper.OpenSqlGetFieldValue("select priceperbillingunit from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0f);

				final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_number_decimal_entry, null);
				final EditText v_edittext = dialogView.findViewById(R.id.text_edit);
				v_edittext.setText(df.format(Price));
				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.txtTitlePricePerUnit))
						.setView(dialogView)
						.setPositiveButton(getString(R.string.txtOk),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
								                   final EditText v_edittext =
										                   dialogView.findViewById(R.id.text_edit);

								                   // lastchange is put into the same ContentValues, so
								                   // the price and the timestamp are written in one
								                   // update.
								                   cv.put("lastchange", XTFuncs.XTUTCNowInMillis());

								                   // update value in database
								                   if (!(v_edittext.getText().toString().equals("")))
									                   cv.put("priceperbillingunit", XTFuncs.XTParseFloat(v_edittext.getText().toString()));
								                   else
									                   cv.put("priceperbillingunit", 0);

								                   // An empty field stores 0 for the price. Any other
								                   // text goes through XTFuncs.XTParseFloat first.
								                   SqlHelper.database.update("projects", cv, "project_nr = ?", new String[]{projectNr});
								                   rereadrecord();

								                   // Discards the cached dialog so the next
								                   // showDialog(3) rebuilds it and shows the newly
								                   // stored price.
								                   removeDialog(3);
							                   }
						                   })
						.setNegativeButton(getString(R.string.txtCancel),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
							                   }
						                   }).create();
			}

			case 4: {
				final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_number_entry, null);

				final EditText v_edittext = dialogView.findViewById(R.id.text_edit);
				// The stored billing unit is shown as text. On save, non-empty input is stored as
				// the typed string and empty input as 0.
				v_edittext.setText(SqlHelper.OpenSqlGetFieldValue("select billingunit from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), ""));

				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.txtTitleBillingUnit))
						.setView(dialogView)
						.setPositiveButton(getString(R.string.txtOk),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
								                   final EditText v_edittext =
										                   dialogView.findViewById(R.id.text_edit);

								                   cv.put("lastchange", XTFuncs.XTUTCNowInMillis());

								                   // update value in database
								                   if (!(v_edittext.getText().toString().equals("")))
									                   cv.put("billingunit", v_edittext.getText().toString());
								                   else
									                   cv.put("billingunit", 0);

								                   SqlHelper.database.update("projects", cv, "project_nr = ?", new String[]{projectNr});
								                   rereadrecord();

								                   removeDialog(4);
							                   }
						                   })
						.setNegativeButton(getString(R.string.txtCancel),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
							                   }
						                   }).create();
			}

			case 5:
				// Any nonzero active value counts as active. In the list, index 0 means active and
				// index 1 means inactive.
				final boolean active = SqlHelper.OpenSqlGetFieldValue("select active from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0) != 0;

				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.txtTitleProjectActive))
						.setSingleChoiceItems(R.array.select_dialog_active,
						                      active ? 0 : 1,
						                      new DialogInterface.OnClickListener() {
							                      public void onClick(final DialogInterface dialog, final int which) {

								                      // Maps list index 0 to 1 and any other index to 0.
								                      // The dialog is dismissed right after the save, and
								                      // picking an item saves at once without an OK
								                      // button.
								                      final String insertQuery = String.format(Locale.US,
								                                                               "update projects set active = %d,lastchange = %d where project_nr = ?",
								                                                               which == 0 ? 1 : 0,
								                                                               XTFuncs.XTUTCNowInMillis());
								                      SqlHelper.database.execSQL(insertQuery, new Object[]{projectNr});

								                      rereadrecord();

								                      dialog.dismiss();
							                      }
						                      })
						.create();

			case 6:
				// The stored accountmode value is used directly as the list index, and the chosen
				// index is written back as the new value. The array select_dialog_accountmode must
				// therefore list the modes in the order of their stored codes.
				final int accountable =
						SqlHelper.OpenSqlGetFieldValue("select accountmode from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0);
				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.txtTitleAccountable))
						.setSingleChoiceItems(R.array.select_dialog_accountmode,
						                      accountable,
						                      new DialogInterface.OnClickListener() {
							                      public void onClick(final DialogInterface dialog, final int which) {

								                      final String insertQuery = String.format(Locale.US,
								                                    "update projects set accountmode = %d,lastchange = %d where project_nr = ?",
								                                    which,
								                                    XTFuncs.XTUTCNowInMillis());
								                      SqlHelper.database.execSQL(insertQuery, new Object[]{projectNr});

								                      rereadrecord();

								                      dialog.dismiss();
							                      }
						                      })
						.create();

			case 7: {
				final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_text_entry, null);

				final EditText v_edittext = dialogView.findViewById(R.id.text_edit);
				v_edittext.setSingleLine(false);
				v_edittext.setMinLines(2);
				v_edittext.setText(SqlHelper.OpenSqlGetFieldValue("select comment from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), ""));

				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.txtComment))
						.setView(dialogView)
						.setPositiveButton(getString(R.string.txtOk),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
								                   final EditText v_edittext =
										                   dialogView.findViewById(R.id.text_edit);

								                   cv.put("lastchange", XTFuncs.XTUTCNowInMillis());

								                   // update value in database
								                   cv.put("comment", v_edittext.getText().toString());

								                   SqlHelper.database.update("projects", cv, "project_nr = ?", new String[]{projectNr});
								                   rereadrecord();

								                   removeDialog(7);
							                   }
						                   })
						.setNegativeButton(getString(R.string.txtCancel),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
							                   }
						                   }).create();
			}

			case 8:
				// Only a stored value of exactly 1 counts as favorite. In the yes/no list, index 0
				// means yes.
				final boolean favorite =
						SqlHelper.OpenSqlGetFieldValue("select favorite from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0) == 1;

				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.txtTitleProjectToFavorites))
						.setSingleChoiceItems(R.array.select_dialog_yesno,
						                      favorite ? 0 : 1,
						                      new DialogInterface.OnClickListener() {
							                      public void onClick(final DialogInterface dialog, final int which) {

								                      // Index 1 (no) writes 0, and any other index writes
								                      // 1, matching the preselection above.
								                      final String insertQuery = String.format(Locale.US,
								                                    "update projects set favorite = %d,lastchange = %d where project_nr = ?",
								                                    which == 1 ? 0 : 1,
								                                    XTFuncs.XTUTCNowInMillis());
								                      SqlHelper.database.execSQL(insertQuery, new Object[]{projectNr});

								                      rereadrecord();

								                      dialog.dismiss();
							                      }
						                      })
						.create();

			case 9:
				// Same yes/no mapping as the favorite dialog, for the template column.
				final boolean template =
						SqlHelper.OpenSqlGetFieldValue("select template from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0) == 1;

				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.txtTitleProjectIsTemplate))
						.setSingleChoiceItems(R.array.select_dialog_yesno,
						                      template ? 0 : 1,
						                      new DialogInterface.OnClickListener() {
							                      public void onClick(final DialogInterface dialog, final int which) {

								                      final String insertQuery = String.format(Locale.US,
								                                    "update projects set template = %d,lastchange = %d where project_nr = ?",
								                                    which == 1 ? 0 : 1,
								                                    XTFuncs.XTUTCNowInMillis());
								                      SqlHelper.database.execSQL(insertQuery, new Object[]{projectNr});

								                      rereadrecord();

								                      dialog.dismiss();
							                      }
						                      })
						.create();

			case 10:
				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.menuReports))
						.setItems(R.array.select_dialog_reports, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {

								final GregorianCalendar now = new GregorianCalendar();

								// Items map to forms by index: 0 is the timestamp list for the
								// current week, 1 the month report, 2 the week report, 3 the year
								// report and 4 the map for the current week. The order of
								// select_dialog_reports must match these cases.
								switch (which) {
									case 0:
										XTFuncs.XTShowFormReportTimestamps(FormProjectView.this,
										                                   projectNr,
										                                   "",
										                                   "",
										                                   now,
										                                   now,
										                                   XTFuncs.XTDateRangeMode.WEEK,
										                                   "");
										break;

									case 4:
										XTFuncs.XTShowFormMapView(FormProjectView.this,
										                          projectNr,
										                          "",
										                          "",
										                          now, now,
										                          XTFuncs.XTDateRangeMode.WEEK
										);
										break;

									case 3:
										XTFuncs.XTShowFormReportYear(FormProjectView.this,
										                             projectNr,
										                             "",
										                             0);
										break;

									case 2:
										XTFuncs.XTShowFormReportWeek(FormProjectView.this,
										                             projectNr,
										                             "",
										                             0,
										                             0);
										break;

									case 1:
										XTFuncs.XTShowFormReportMonth(FormProjectView.this,
										                              projectNr,
										                              "",
										                              0,
										                              0);
										break;
								}

								dialog.dismiss();
							}
						})
						.create();

			case 11:
				// The list of state names is built fresh each time this dialog is created.
				final ArrayList<String> ProjectstateList = new ArrayList<>();
				XTFuncs.XTProjectstatesReadToList(this, ProjectstateList);

				final ArrayAdapter<String> adapter =
						new ArrayAdapter<>(
								this,
								android.R.layout.simple_list_item_single_choice,
								ProjectstateList);
				// The dialog preselects the ordinal of the stored state and saves
				// values()[item].getValue(). For both to line up, the list from
				// XTProjectstatesReadToList must follow the declaration order of XTProjectState.
				final XTFuncs.XTProjectState project_state =
						XTFuncs.XTProjectState.fromInteger(SqlHelper.OpenSqlGetFieldValue("select state from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0));

				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.txtTitleProjectState))
						.setSingleChoiceItems(adapter,
						                      project_state.ordinal(),
						                      new DialogInterface.OnClickListener() {
							                      public void onClick(final DialogInterface dialog, final int item) {

								                      final XTFuncs.XTProjectState new_project_state =
										                      XTFuncs.XTProjectState.values()[item];

								                      final String insertQuery = String.format(Locale.US,
								                                   "update projects set state = %d,lastchange = %d where project_nr = ?",
								                                   new_project_state.getValue(),
								                                   XTFuncs.XTUTCNowInMillis());
								                      SqlHelper.database.execSQL(insertQuery, new Object[]{projectNr});

								                      rereadrecord();

								                      dialog.dismiss();
							                      }
						                      }
						).create();

			case 12: {
				// The estimate is stored in minutes but edited in hours. A stored 90 shows as
				// "1.5".
				final int minutesestimated =
						SqlHelper.OpenSqlGetFieldValue("select minutesestimated from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0);

				final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_number_decimal_entry, null);
				final EditText v_edittext = dialogView.findViewById(R.id.text_edit);
				v_edittext.setText(df.format(minutesestimated / 60f));

				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.txtTitleEstimated))
						.setView(dialogView)
						.setPositiveButton(getString(R.string.txtOk),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {

								                   final EditText v_edittext =
										                   dialogView.findViewById(R.id.text_edit);

								                   // On save, hours are turned back into whole minutes
								                   // with truncation: 2.25 gives (int)(2.25 × 60) =
								                   // 135, and 0.01 gives 0.
								                   cv.put("lastchange", XTFuncs.XTUTCNowInMillis());

								                   // update value in database
								                   cv.put("minutesestimated", (int) ((XTFuncs.XTParseFloat(v_edittext.getText().toString())) * 60.0));

								                   SqlHelper.database.update("projects", cv, "project_nr = ?", new String[]{projectNr});
								                   rereadrecord();

								                   removeDialog(12);
							                   }
						                   })
						.setNegativeButton(getString(R.string.txtCancel),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
							                   }
						                   }).create();
			}

			case 13:
				final int addtimestampmode =
						SqlHelper.OpenSqlGetFieldValue("select addtimestampmode from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0);
				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.colAutocommentmode))
						.setSingleChoiceItems(R.array.select_dialog_autocommentmode,
						                      addtimestampmode,
						                      new DialogInterface.OnClickListener() {
							                      public void onClick(final DialogInterface dialog, final int which) {

								                      final String insertQuery = String.format(Locale.US,
								                                    "update projects set addtimestampmode = %d,lastchange = %d where project_nr = ?",
								                                    which,
								                                    XTFuncs.XTUTCNowInMillis());
								                      SqlHelper.database.execSQL(insertQuery, new Object[]{projectNr});

								                      rereadrecord();

								                      dialog.dismiss();
							                      }
						                      })
						.create();

			case 14:
				final int progressmode =
						SqlHelper.OpenSqlGetFieldValue("select progressmode from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0);
				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.colProgressmode))
						.setSingleChoiceItems(R.array.select_dialog_progressmode,
						                      progressmode,
						                      new DialogInterface.OnClickListener() {
							                      public void onClick(final DialogInterface dialog, final int which) {

								                      final String insertQuery = String.format(Locale.US,
								                                    "update projects set progressmode = %d,lastchange = %d where project_nr = ?",
								                                    which,
								                                    XTFuncs.XTUTCNowInMillis());
								                      SqlHelper.database.execSQL(insertQuery, new Object[]{projectNr});

								                      rereadrecord();

								                      dialog.dismiss();
							                      }
						                      })
						.create();

			case 15: {
				// Same flow as the price-per-unit dialog, for the flatrateprice column. An empty
				// field stores 0.
				final float flatRatePrice =
						SqlHelper.OpenSqlGetFieldValue("select flatrateprice from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), 0f);

				final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_number_decimal_entry, null);
				final EditText v_edittext = dialogView.findViewById(R.id.text_edit);
				v_edittext.setText(df.format(flatRatePrice));
				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.txtTitleFlatratePrice))
						.setView(dialogView)
						.setPositiveButton(getString(R.string.txtOk),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
								                   final EditText v_edittext =
										                   dialogView.findViewById(R.id.text_edit);

								                   cv.put("lastchange", XTFuncs.XTUTCNowInMillis());

								                   // update value in database
								                   if (!(v_edittext.getText().toString().equals("")))
									                   cv.put("flatrateprice", XTFuncs.XTParseFloat(v_edittext.getText().toString()));
								                   else
									                   cv.put("flatrateprice", 0);

								                   SqlHelper.database.update("projects", cv, "project_nr = ?", new String[]{projectNr});
								                   rereadrecord();

								                   removeDialog(15);
							                   }
						                   })
						.setNegativeButton(getString(R.string.txtCancel),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
							                   }
						                   }).create();
			}

			case 16: {
				final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_text_entry, null);

				final EditText v_edittext = dialogView.findViewById(R.id.text_edit);
				// Switches the field to the phone keypad. The stored number is loaded as plain
				// text.
				v_edittext.setInputType(InputType.TYPE_CLASS_PHONE);
				v_edittext.setText(SqlHelper.OpenSqlGetFieldValue("select calldetection_phone from projects where project_nr = " + DatabaseUtils.sqlEscapeString(projectNr), ""));

				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.colPhone))
						.setView(dialogView)
						.setPositiveButton(getString(R.string.txtOk),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
								                   final EditText v_edittext =
										                   dialogView.findViewById(R.id.text_edit);
								                   final String phoneNumber = v_edittext.getText().toString();

								                   cv.put("lastchange", XTFuncs.XTUTCNowInMillis());

								                   // update value in database
								                   cv.put("calldetection_phone", phoneNumber);
								                   // Stores the number both as typed and with
								                   // separators removed. Text typed with spaces, dashes
								                   // or parentheses keeps them in calldetection_phone,
								                   // while the stripped column holds only dialable
								                   // characters.
								                   cv.put("calldetection_phone_stripped", PhoneNumberUtils.stripSeparators(phoneNumber));

								                   SqlHelper.database.update("projects", cv, "project_nr = ?", new String[]{projectNr});
								                   rereadrecord();

								                   removeDialog(16);
							                   }
						                   })
						.setNegativeButton(getString(R.string.txtCancel),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
							                   }
						                   }).create();
			}

			case 17:
			case 18:
			case 19:
			case 20:
			case 21: {
				final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_text_entry, null);

				final EditText v_edittext = dialogView.findViewById(R.id.text_edit);
				// The EditText's tag holds the field index, mapping ids 17 to 21 onto 1 to 5. Id
				// 19 gives 3, which selects userdefined3. The same tag picks the column both in
				// the query here and in the OK handler.
				v_edittext.setTag(id - 17 + 1);
				v_edittext.setSingleLine(true);
				// projectNr is concatenated into this query as a literal, so it is escaped with
				// sqlEscapeString.
				final String Query =
					String.format(Locale.US,
					              "select userdefined%d from projects where project_nr = %s",
					              (int) v_edittext.getTag(),
					              DatabaseUtils.sqlEscapeString(projectNr));
				v_edittext.setText(SqlHelper.OpenSqlGetFieldValue(Query, ""));

				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.txtUserfield))
						.setView(dialogView)
						.setPositiveButton(getString(R.string.txtOk),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
								                   final EditText v_edittext =
										                   dialogView.findViewById(R.id.text_edit);

								                   cv.put("lastchange", XTFuncs.XTUTCNowInMillis());

								                   // update value in database
								                   cv.put(String.format(Locale.US, "userdefined%d", (int) v_edittext.getTag()), v_edittext.getText().toString());

								                   SqlHelper.database.update("projects", cv, "project_nr = ?", new String[]{projectNr});
								                   rereadrecord();
							                   }
						                   })
						.setNegativeButton(getString(R.string.txtCancel),
						                   new DialogInterface.OnClickListener() {
							                   public void onClick(final DialogInterface dialog, final int whichButton) {
							                   }
						                   }).create();
			}

			// Any id outside 0 to 21 yields null, so no dialog is created for it.
			default:
				break;
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.projectview_menu, menu);

		return true;
	}

	@Override
	public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MyApplication.first_run = true;
			finish();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onMenuOpened(final int featureId, final Menu menu) {
		XTFuncs.ShowIconsInMenu(featureId, menu);

		return super.onMenuOpened(featureId, menu);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) { /* Handle item selection */
		switch (item.getItemId()) {
			// Uses the ZXing IntentIntegrator to have an external scanner app encode projectNr as
			// a barcode. The title, message and yes/no buttons set here are for the prompt shown
			// when that app is not installed.
			case R.id.opt_projectview_createqrcode:
				final IntentIntegrator integrator = new IntentIntegrator(this);
				integrator.setTitle(getString(R.string.txtScannerDownloadAlertTitle));
				integrator.setMessage(getString(R.string.txtScannerDownloadAlertMessage));
				integrator.setButtonYesByID(android.R.string.yes);
				integrator.setButtonNoByID(android.R.string.no);
				integrator.shareText(projectNr);
				return true;

			case R.id.opt_projectview_manualentry:
				XTFuncs.XTShowFormTimestampAdd(this, projectNr, "");
				return true;

			case R.id.opt_projectview_preferences:
				// Opens the project preferences screen with request code 6.
				startActivityForResult(new Intent(this, PreferencesEditProjectEdit.class), 6);
				return true;

			case R.id.opt_projectview_projectdelete:
				// With usedeletecode off, a plain yes/no confirmation is used. With it on, the
				// user must type a random four-digit code.
				if (!prefs.getBoolean("usedeletecode", false)) {
					final AlertDialog confirmDialog =
						new AlertDialog.Builder(this).create();
					confirmDialog.setTitle(String.format(getString(R.string.txtObjectDelete),
					                                     getString(R.string.txtProject)));
					confirmDialog.setMessage(getString(R.string.txtAreYouSure));
					confirmDialog.setIcon(R.drawable.ic_warning);
					confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					                        getString(R.string.txtYes),
					                        new DialogInterface.OnClickListener() {
						                        @Override
						                        public void onClick(final DialogInterface dialogButton, final int buttonID) {
							                        // The deletion toast appears before XTProjectDelete
							                        // runs. The activity finishes only if that call
							                        // returns true.
							                        XTFuncs.XTShowToast(FormProjectView.this,
							                                            String.format(getString(R.string.txtObjectIsDeleted),
							                                                          getString(R.string.txtProject)),
							                                            XTFuncs.XTToastPosition.BOTTOM,
							                                            Toast.LENGTH_SHORT,
							                                            XTFuncs.XTToastIcon.IC_DELETE);

							                        if (XTFuncs.XTProjectDelete(projectNr)) {
								                        finish();
							                        }
						                        }
					                        });
					confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					                        getString(R.string.txtNo),
					                        new DialogInterface.OnClickListener() {
						                        @Override
						                        public void onClick(final DialogInterface dialogButton, final int buttonID) {
						                        }
					                        });
					confirmDialog.show();
				} else { /* be careful and ask the user */
					// Math.random() lies in [0, 1), so (x × 9999) + 1 falls in [1, 10000) and
					// truncates to 1 to 9999. The code is shown and compared zero-padded to four
					// digits: 42 becomes "0042", so the user must type the leading zeros.
					final int zufall = (int) ((Math.random() * 9999) + 1);

					final AlertDialog confirmDialog =
						new AlertDialog.Builder(this).create();
					confirmDialog.setTitle(String.format(getString(R.string.txtObjectDelete),
					                                     getString(R.string.txtProject)));
					confirmDialog.setMessage(String.format(getString(R.string.txtEnterDeleteCode),
					                                       new DecimalFormat("0000").format(zufall)));
					final View confirmDialogView =
							LayoutInflater.from(this).inflate(R.layout.dialog_number_decimal_entry, null);
					confirmDialog.setView(confirmDialogView);
					confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					                        getString(R.string.txtOk),
					                        new DialogInterface.OnClickListener() {
						                        @Override
						                        public void onClick(final DialogInterface dialogButton, final int buttonID) {
							                        final EditText et =
									                        confirmDialogView.findViewById(R.id.text_edit);
							                        // The typed text must match the padded code exactly.
							                        // A mismatch shows an error toast containing what
							                        // was typed and deletes nothing.
							                        if (new DecimalFormat("0000").format(zufall).equals(et.getText().toString())) {
								                        XTFuncs.XTShowToast(FormProjectView.this,
								                                            String.format(getString(R.string.txtObjectIsDeleted),
								                                                          getString(R.string.txtProject)),
								                                            XTFuncs.XTToastPosition.BOTTOM,
								                                            Toast.LENGTH_SHORT,
								                                            XTFuncs.XTToastIcon.IC_DELETE);

								                        if (XTFuncs.XTProjectDelete(projectNr)) {
									                        finish();
								                        }
							                        } else {
								                        XTFuncs.XTShowToast(FormProjectView.this,
								                                            String.format(getString(R.string.txtWrongDeleteCode),
								                                                          et.getText().toString()),
								                                            XTFuncs.XTToastPosition.BOTTOM,
								                                            Toast.LENGTH_LONG,
								                                            XTFuncs.XTToastIcon.IC_ERROR);
							                        }
						                        }
					                        });
					confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					                        getString(R.string.txtCancel),
					                        new DialogInterface.OnClickListener() {
						                        @Override
						                        public void onClick(final DialogInterface dialogButton, final int buttonID) {
						                        }
					                        });
					confirmDialog.show();
				}
				return true;

			case R.id.opt_projectview_projectedit:
				XTFuncs.XTShowFormProjectEdit(this, projectNr);
				return true;

			case R.id.opt_projectview_projectstart:
				// Starts timing this project and then closes the view.
				XTFuncs.XTProjectStart(prefs, projectNr, "");
				finish();
				return true;

			case R.id.opt_projectview_reportmonth:
				XTFuncs.XTShowFormReportMonth(this, projectNr, "", 0, 0);
				return true;

			case R.id.opt_projectview_reportweek:
				XTFuncs.XTShowFormReportWeek(this, projectNr, "", 0, 0);
				return true;

			case R.id.opt_projectview_reportyear:
				XTFuncs.XTShowFormReportYear(this, projectNr, "", 0);
				return true;

			case R.id.opt_projectview_showclient:
				XTFuncs.XTShowFormClientView(this, projectData.clientNr);
				return true;

			case R.id.opt_projectview_showparentproject:
				// Unlike onClickParentProjectView, this menu path leaves the current screen open
				// beneath the parent's view.
				XTFuncs.XTShowFormProjectView(this, projectData.parentProjectNr);
				return true;

			case R.id.opt_projectview_showtasks:
				XTFuncs.XTShowFormTodoList(this, projectData.clientNr, projectData.projectNr);
				return true;

			case R.id.opt_projectview_timestamplist:
				final GregorianCalendar now = new GregorianCalendar();
				XTFuncs.XTShowFormReportTimestamps(this, projectNr, "", "", now, now, XTFuncs.XTDateRangeMode.WEEK, "");
				return true;

			case R.id.opt_projectview_writenfc:
				FormMain.appInstance.NfcSwitchWriteModeOn(this);
				return true;

			case android.R.id.home: {
				finish();
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		FormMain.appInstance.NfcStopForegroundDispatch(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Menu items are shown or hidden again each time the menu is prepared, from the
		// preferences and from projectData, so they follow the current record.
		menu.findItem(R.id.opt_projectview_createqrcode).setVisible(prefs.getBoolean("usebarcode", true));
		// The client entry is hidden for the fixed client id literal, matching the hidden client
		// panel in displayrecord.
		menu.findItem(R.id.opt_projectview_showclient).setVisible(prefs.getBoolean("useclients", true) && !projectData.clientNr.equals("11111111-1111-1111-1111-111111111111"));
		// usemainprojects defaults to true here but to false in displayrecord, so the two places
		// can differ when the preference has never been set.
		menu.findItem(R.id.opt_projectview_showparentproject).setVisible(prefs.getBoolean("usemainprojects", true) && !projectData.parentProjectNr.equals(projectData.projectNr));
		menu.findItem(R.id.opt_projectview_showtasks).setVisible(prefs.getBoolean("usetodos", true));
		menu.findItem(R.id.opt_projectview_writenfc)
		    .setVisible(MyApplication.hasNfcSupport && MyApplication.isNfcAllowed && prefs.getBoolean("usenfc", false));

		final MenuItem menuprojectdelete = menu.findItem(R.id.opt_projectview_projectdelete);
		// Deleting needs the admin right, not rightProjectDelete. Editing, starting and manual
		// entry each need their own right.
		menuprojectdelete.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightAdmin));
		final MenuItem menuprojectedit = menu.findItem(R.id.opt_projectview_projectedit);
		menuprojectedit.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightProjectEdit));
		final MenuItem menuprojectstart = menu.findItem(R.id.opt_projectview_projectstart);
		menuprojectstart.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightTimesView));
		final MenuItem menutimestampadd = menu.findItem(R.id.opt_projectview_manualentry);
		menutimestampadd.setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightTimestampAdd));

		return true;
	}
}

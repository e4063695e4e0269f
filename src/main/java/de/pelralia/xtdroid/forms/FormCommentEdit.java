/*
 * Edits the comment of one times row, chosen by the times_nr extra, and keeps the textphrases
 * table in line with a checkbox. On save, a checked box adds the comment as a new active phrase
 * and an unchecked box deactivates the matching phrase. The text can be typed, dictated by speech
 * recognition (request code 5) or picked from phrase dialog 4. timesNr, autoCommentMode and the
 * phrase cursor are static, so their values outlive an instance until a later launch overwrites
 * them.
 */
package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.util.ArrayList;
import java.util.List;

public class FormCommentEdit extends Activity {
	/**
	 * Keeps the previous launch's value when an intent lacks the times_nr extra.
	 */
	private static String timesNr = "";
	private static Cursor textphraseCursor;
	/**
	 * Also keeps the previous launch's mode when the autocommentmode extra is missing.
	 */
	private static XTFuncs.XTAutoCommentMode autoCommentMode = XTFuncs.XTAutoCommentMode.Off;

	private EditText commentField = null;
	private CheckBox textphraseCheckBox = null;
	private TextView headerView = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String matched;
		// Only the first entry of the recognizer's result list is used, and it replaces the
		// field's text rather than being appended.
		if (requestCode == 5 && resultCode == RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			matched = matches.get(0);
			if (matched.equals("") == false) {
				XTFuncs.XTShowToast(this, matched, XTFuncs.XTToastPosition.CENTER);
				commentField = (EditText) findViewById(R.id.edComment);
				commentField.setText(matched);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Binds nr as a parameter. Returns an empty string when nr or the database is null, the row is
	 * missing or its comment is NULL.
	 */
	private static String getTimesComment(String nr) {
		String comment = "";
		if (nr != null && SqlHelper.database != null) {
			Cursor cursor = SqlHelper.database.rawQuery(
				"select comment from times where times_nr = ?", new String[] { nr });
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0 && cursor.isNull(0) == false) {
					comment = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return comment;
	}
	public void onClickCancel(View view) {
		finish();
	}
	public void onClickRecord(View view) {
		// Checks first that some activity handles speech recognition, so on devices without one
		// the button does nothing instead of failing to start the intent.
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (resolveInfos.size() != 0) {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.txtSpeakComment));
			startActivityForResult(intent, 5);
		}
	}
	/**
	 * Writes the comment to the times row first, then reconciles textphrases. The count query uses
	 * the output of XTSQLNormalize inside a quoted literal, while the insert and the deactivating
	 * update use the raw comment.
	 */
	public void onClickSave(View view) {
		String comment, sql,
			textphrase = "", textphraseNr = "";
		boolean chkTextphrase;
		ContentValues values = new ContentValues();
		comment = commentField.getText().toString();
		values.put("comment", comment);
		SqlHelper.database.update(
			"times", values,
			"times_nr = ?", new String[] { timesNr });
		textphrase = XTFuncs.XTSQLNormalize(comment);
		chkTextphrase = textphraseCheckBox.isChecked();
		sql = "select count(*) from textphrases where storniert is null and active = 1 and textphrase = '" +
			textphrase + "'";
		// For example, a checked box with count 0 inserts a phrase with a new textphrase_nr from
		// GUIDString, and a checked box with count 1 changes nothing.
		int count = SqlHelper.OpenSqlGetFieldValue(sql, 0);
		if (chkTextphrase == true) {
			if (count == 0) {
				textphraseNr = XTFuncs.GUIDString();
				// values is reused, so the times comment is cleared before the phrase row is
				// built.
				values.clear();
				values.put("textphrase_nr", textphraseNr);
				values.put("textphrase", comment);
				values.put("active", 1);
				values.put("lastchange", XTFuncs.XTUTCNowInMillis());
				values.put("date_created", XTFuncs.XTNowInMillis());
				values.put("creator_nr", XTFuncs.emptyGuid);
				if (SqlHelper.database.insert("textphrases", null, values) == -1) {
					sql = String.format(getString(R.string.txtErrorAddingObject), getString(R.string.txtTextphraseItem));
					XTFuncs.XTShowToast(this, sql);
				}
			}
		} else {
			if (count > 0) {
				values.clear();
				values.put("active", 0);
				values.put("lastchange", XTFuncs.XTUTCNowInMillis());
				// Sets inactive every phrase row whose text equals the comment, whatever its
				// storniert or active state.
				if (SqlHelper.database.update("textphrases", values,
												"textphrase = ?", new String[] { comment }) == -1) {
					sql = String.format(getString(R.string.txtErrorAddingObject), getString(R.string.txtTextphraseItem));
					XTFuncs.XTShowToast(this, sql);
				}
			}
		}
		// Closes without setting a result, whatever the phrase step did.
		finish();
	}
	public void onClickSetComment(View view) {
		// showDialog caches the dialog built by onCreateDialog for id 4.
		showDialog(4);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.commentedit);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("times_nr")) {
				timesNr = bundle.getString("times_nr");
			}
			if (bundle.containsKey("autocommentmode")) {
				// The int extra is read as an ordinal of XTAutoCommentMode and must lie within its
				// range.
				autoCommentMode = XTFuncs.XTAutoCommentMode.values()[bundle.getInt("autocommentmode")];
			}
		}
		String sql;
		String comment = getTimesComment(timesNr);
		headerView = (TextView)findViewById(R.id.lbHeader);
		// 1: comment asked on time start, 2: comment asked on time stop
		switch (autoCommentMode.ordinal()) {
			case 1:
				headerView.setText(getString(R.string.titleCommentEditOnStart));
				break;
			case 2:
				headerView.setText(getString(R.string.titleCommentEditOnStop));
				break;
			default:
				break;
		}
		// The window title mirrors the header, whether it was set above or left as the layout
		// text.
		setTitle(((TextView)findViewById(R.id.lbHeader)).getText());
		commentField = (EditText)findViewById(R.id.edComment);
		commentField.setText(comment);
		textphraseCheckBox = (CheckBox)findViewById(R.id.chkbxTextphrase);
		// The box starts checked only when the stored comment matches an active phrase; with an
		// empty comment it keeps its layout default.
		if (comment.equals("") == false) {
			comment = XTFuncs.XTSQLNormalize(comment);
			sql = "select count(*) from textphrases where storniert is null and active = 1 and textphrase = '" +
				comment + "'";
			textphraseCheckBox.setChecked(SqlHelper.OpenSqlGetFieldValue(sql, 0) > 0);
		}
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// SHOW_IMPLICIT is only a request, which the system may ignore.
			imm.showSoftInput(commentField, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;
		switch (id) {
			case 4:
				SimpleCursorAdapter cursorAdapter = XTFuncs.CreateCursorAdapterTextphrase(this);
				// Stored so the click and cancel handlers can read and close the adapter's cursor.
				textphraseCursor = cursorAdapter.getCursor();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.txtTextphrases))
					.setAdapter(cursorAdapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							String commentText;
							// Column 0 is read as the phrase text. Picking a phrase also checks
							// the box, so saving keeps the text as a phrase.
							textphraseCursor.moveToPosition(item);
							commentText = textphraseCursor.getString(0);
							commentField.setText(commentText);
							textphraseCheckBox.setChecked(true);
							// Removing the cached dialog makes the next showDialog(4) rebuild it
							// with a new cursor, so closing this one afterwards is needed.
							removeDialog(4);
							textphraseCursor.close();
						}
					}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								removeDialog(4);
								textphraseCursor.close();
							}
						}
						);
				alert = builder.create();
				break;
			default:
				break;
		}
		return alert;
	}
}

/*
 * Lets the user draw a signature and saves it as a PNG image. onCreate adds the drawing view to
 * the layout, shows the "reportheader" and "reportcontent" extras as headings, and reads the
 * signature description from shared preferences. Dialog 0 changes the description; it opens from
 * the description label or the options menu. Saving writes the image to XTFuncs.lastSelectedPath,
 * which onCreate sets, and returns RESULT_OK with the description as the intent action. On a
 * configuration change, the drawn bitmap is handed out by onRetainNonConfigurationInstance and put
 * back at the end of onCreate.
 */
package de.pelralia.xtdroid.forms;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import biz.talronix.signature.view.SignatureView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.io.FileOutputStream;

public class FormSignature extends Activity {

    /**
     * Created in onCreate, so every use outside onCreate checks it for null first.
     */
    private SignatureView signatureView;
    
    /**
     * Clears the drawing of the given form, and does nothing if its view was not created yet.
     */
    static void clearSignature(FormSignature formS) { 
    	if (formS.signatureView != null)
    		formS.signatureView.clearBitmap(); 
    }

    /**
     * Starts from the "signaturedescription" preference. Edits made in dialog 0 change only this
     * field and the screen, not the preference, and saveSignature returns it to the caller.
     */
    String description = "";
	ActionBar actionBar = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        setContentView(R.layout.signature);
        // saveSignature writes here and the reports' XTPDFAddSignature reads the same path.
        XTFuncs.lastSelectedPath = getFileStreamPath("signature.png").getPath();
	    actionBar = de.pelralia.xtdroid.MyApplication.manageActionbar(this);

        // The view is made in code and then added to linearLayout1, so the layout file holds only
        // the container.
        signatureView =
        biz.talronix.signature.view.SignatureViewFactory.get(
	        	this,
	        	0, // min width
	        	0, // min height
	        	8, // line width
	        	-16776976, // line color
	        	0 // margin
	    	);
        LinearLayout signatureInner = (LinearLayout) findViewById(R.id.linearLayout1);
        signatureInner.addView(signatureView);

    	// apply intent
        String strHeader="";
        String strHeaderSub="";
		// Both headings default to empty strings and are hidden when no extras or keys are
		// present.
		if (getIntent().getExtras() != null)
		{
			Bundle extras = getIntent().getExtras();
	        if (extras.containsKey("reportheader"))
	        	strHeader = extras.getString("reportheader");
	        if (extras.containsKey("reportcontent"))
	        	strHeaderSub = extras.getString("reportcontent");
		}

    	// description
        description = MyApplication.sharedPreferences.getString(
				"signaturedescription", 
				getString(R.string.txtSignatureOfClient));
        // Shown in parentheses; it is hidden when the preference gives an empty description.
        TextView lb = (TextView) findViewById(R.id.lbSignatureDescription);
        lb.setText("(" + description + ")");
        lb.setVisibility(description.equals("") ? View.GONE : View.VISIBLE);
        // subtitle in actionbar
		actionBar.setSubtitle(description);
	    // header
        lb = (TextView) findViewById(R.id.lbHeader);
        lb.setText(strHeader);
        // header
        lb.setVisibility(strHeader.equals("") ? View.GONE : View.VISIBLE);
        setTitle(((TextView) findViewById(R.id.lbHeader)).getText());
        lb = (TextView) findViewById(R.id.lbHeaderSub);
        lb.setText(strHeaderSub);
        // header sub
        lb.setVisibility(!strHeaderSub.equals("") ? View.VISIBLE : View.GONE);
	
        // equip components with code
        // signature description click
        findViewById(R.id.lbSignatureDescription).setOnClickListener(new DescriptionClickListener());

        // attached button
		Button btn;
		btn = (Button) findViewById(R.id.buttonClear);
        btn.setOnClickListener(new ClearSignatureClickListener(this));
		
		btn = (Button) findViewById(R.id.buttonDone);
        btn.setOnClickListener(new SaveSignatureClickListener(this));
		

		// Pickup any signature
	    Object retained = getLastNonConfigurationInstance();
        // A bitmap is only handed over after a configuration change, so on a fresh start this is
        // null and the panel stays empty.
        if ((retained != null) && (retained instanceof Bitmap)) 
        	signatureView.setBitmap(((Bitmap) retained));

    }

	private class DescriptionClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			XTFuncs.XTVibrateOnClick();
			showDialog(0); // change signature description
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.signature_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.opt_signature_description) {
			showDialog(0); // change signature description
			return true;
		} else if (id == R.id.opt_signature_clear) {
			if (signatureView != null)
				signatureView.clearBitmap();
			return true;
		} else if (id == R.id.opt_signature_save) {
			saveSignature();
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * If getBitmap gives null, the panel is only cleared. If writing fails, a toast shows the
	 * exception message and the early return keeps the drawing. On success the result is set, the
	 * activity finishes, and the panel is cleared.
	 */
	final void saveSignature() {
		if (signatureView != null) {
			Bitmap image = signatureView.getBitmap();
			if (image != null)
	        {
				try
				{
					// The PNG goes to the path set in onCreate and replaces any earlier signature
					// in that file.
					FileOutputStream fos = new FileOutputStream(XTFuncs.lastSelectedPath);
					image.compress(Bitmap.CompressFormat.PNG,  80,  fos);
					fos.close();
				}
				catch (Exception err)
				{
					Toast.makeText(this, err.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					return;
				}
		    	// The caller reads the description from the intent action, not from an extra.
		    	setResult(RESULT_OK, new Intent().setAction(description));
		    	finish();
	        }
			// clear the signature panel
			signatureView.clearBitmap();
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case (0): // edit signature description
			// inflate text entry dialog
			final View view = LayoutInflater.from(this).inflate(R.layout.dialog_text_entry, null);
			// set defaults
			EditText ed = (EditText) (view.findViewById(R.id.text_edit));
			ed.setSingleLine(true);
			ed.setMinLines(1);
			ed.setText(description);
			// The dialog is built once with the current description. The OK handler calls
			// removeDialog(0), so the next showDialog(0) builds it again with the new text.
			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.txtPrefsSignatureDescription))
					.setView(view)
					.setPositiveButton(getString(R.string.txtOk),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// new signature description: from textbox
									// apply new description
									description = ((EditText) (view
											.findViewById(R.id.text_edit)))
											.getText().toString();
									// Updates both the label and the action bar subtitle, so the
									// two always show the same description.
									TextView lb = (TextView) findViewById(R.id.lbSignatureDescription);
									lb.setText("(" + description + ")");
									// subtitle in actionbar
									actionBar.setSubtitle(description);
									
									// go office
									removeDialog(0);
								}
							})
					.setNegativeButton(getString(R.string.txtCancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// nothing to do
								}
							}).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		// apply settings
		XTFuncs.setActivityOrientation(this, 2);
	}
    
    @Override
    public Object onRetainNonConfigurationInstance() 
    {
    	// The returned bitmap comes back through getLastNonConfigurationInstance in onCreate,
    	// which keeps the drawing across a rotation.
    	Bitmap signatureCopy = signatureView.getBitmap();
    	return signatureCopy;
    }
}

/*
 * Shows one row per optional paid module (PDF reporting, signature, call detection, photo upload,
 * NFC), each with a checkbox, a "more" button and a purchase button. displaystatus derives every
 * row's label, checked state and enabled state from static flags in MyApplication. onCreate binds
 * all views and listeners, hides the rows whose hardware the device lacks and calls displaystatus,
 * and onResume calls it again. A purchase button hands the purchase to FormMain by an intent
 * carrying a command number, a "more" button opens the URL held in a string resource, and tapping
 * a checkbox acts as a tap on its purchase button.
 */
package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

public class FormExtensionModules extends Activity {
    private CheckBox pdfReportingCheck;
    private Button pdfReportingMoreButton, pdfReportingPurchaseButton;
    private CheckBox signatureCheck;
    private Button signatureMoreButton, signaturePurchaseButton;
    private CheckBox callDetectionCheck;
    private Button callDetectionMoreButton, callDetectionPurchaseButton;
    private RelativeLayout callDetectionLayout;
    private CheckBox photoUploadCheck;
    private Button photoUploadMoreButton, photoUploadPurchaseButton;
    private RelativeLayout photoUploadLayout;
    private CheckBox nfcCheck;
    private Button nfcMoreButton, nfcPurchaseButton;
    private RelativeLayout nfcLayout;

    /** Status aktualisieren */
    public void displaystatus() {
    	// The label is the module name, plus a "purchased" note only outside a trial build when
    	// the module is on, plus a trial note in a trial build. E.g. a non-trial build with PDF
    	// reporting on shows name and purchased note; a trial build shows name and trial note
    	// only.
    	this.pdfReportingCheck.setText(this.getString(R.string.txtPDFReporting) + (MyApplication.isTrialBuild || !MyApplication.isPdfReportingEnabled ? "" : String.format(" (%s)", this.getString(R.string.txtBillingPurchased))) + (MyApplication.isTrialBuild ? String.format(" (%s)", this.getString(R.string.txtTrialPeriod)) : ""));
    	// Purchasable only outside a trial build and while not yet enabled; once bought, the box
    	// stays checked but locked.
    	this.pdfReportingCheck.setEnabled(!MyApplication.isTrialBuild && !MyApplication.isPdfReportingEnabled);
    	this.pdfReportingCheck.setChecked(MyApplication.isPdfReportingEnabled);
    	// The purchase button mirrors the checkbox's enabled state, so the checkbox can forward a
    	// tap only while purchase is possible.
    	this.pdfReportingPurchaseButton.setEnabled(this.pdfReportingCheck.isEnabled());

		this.signatureCheck.setText(this.getString(R.string.txtSignatureModule) + (MyApplication.isTrialBuild || !MyApplication.isSignatureModuleEnabled ? "" : String.format(" (%s)", this.getString(R.string.txtBillingPurchased))) + (MyApplication.isTrialBuild ? String.format(" (%s)", this.getString(R.string.txtTrialPeriod)) : ""));
		// Signature also needs PDF reporting on: non-trial with PDF on and signature off gives
		// enabled, but with PDF off it stays disabled although signature is off.
		this.signatureCheck.setEnabled(!MyApplication.isTrialBuild && !MyApplication.isSignatureModuleEnabled && MyApplication.isPdfReportingEnabled);
		this.signatureCheck.setChecked(MyApplication.isSignatureModuleEnabled);
		this.signaturePurchaseButton.setEnabled(this.signatureCheck.isEnabled());

		this.callDetectionCheck.setText(this.getString(R.string.txtCallDetection) + (MyApplication.isTrialBuild || !MyApplication.isCallDetectionAllowed ? "" : String.format(" (%s)", this.getString(R.string.txtBillingPurchased))) + (MyApplication.isTrialBuild ? String.format(" (%s)", this.getString(R.string.txtTrialPeriod)) : ""));
    	// Also needs phone call support; without it onCreate hides the whole row too.
    	this.callDetectionCheck.setEnabled(!MyApplication.isTrialBuild && !MyApplication.isCallDetectionAllowed && MyApplication.hasPhoneCallSupport);
    	this.callDetectionCheck.setChecked(MyApplication.isCallDetectionAllowed);
    	this.callDetectionPurchaseButton.setEnabled(this.callDetectionCheck.isEnabled());

    	this.photoUploadCheck.setText(this.getString(R.string.txtPhotoUpload) + (MyApplication.isTrialBuild || !MyApplication.isPhotoUploadAllowed ? "" : String.format(" (%s)", this.getString(R.string.txtBillingPurchased))) + (MyApplication.isTrialBuild ? String.format(" (%s)", this.getString(R.string.txtTrialPeriod)) : ""));
    	// Also needs camera support, which also decides in onCreate whether the row is shown.
    	this.photoUploadCheck.setEnabled(!MyApplication.isTrialBuild && !MyApplication.isPhotoUploadAllowed && MyApplication.hasCameraSupport);
    	this.photoUploadCheck.setChecked(MyApplication.isPhotoUploadAllowed);
    	this.photoUploadPurchaseButton.setEnabled(this.photoUploadCheck.isEnabled());

    	this.nfcCheck.setText(this.getString(R.string.txtNfc) + (MyApplication.isTrialBuild || !MyApplication.isNfcAllowed ? "" : String.format(" (%s)", this.getString(R.string.txtBillingPurchased))) + (MyApplication.isTrialBuild ? String.format(" (%s)", this.getString(R.string.txtTrialPeriod)) : ""));
    	// Also needs NFC support, which also decides in onCreate whether the row is shown.
    	this.nfcCheck.setEnabled(!MyApplication.isTrialBuild && !MyApplication.isNfcAllowed && MyApplication.hasNfcSupport);
    	this.nfcCheck.setChecked(MyApplication.isNfcAllowed);
    	this.nfcPurchaseButton.setEnabled(this.nfcCheck.isEnabled());
	}
    
    @Override public void onCreate (Bundle savedInstanceState) {
    	super.onCreate (savedInstanceState);

        this.setContentView (R.layout.extensionmodules);
        MyApplication.manageActionbar(this);

        this.pdfReportingCheck = this.findViewById(R.id.chkbxPDFReporting);
	    this.pdfReportingCheck.setOnClickListener(new View.OnClickListener() {
			// The purchase button field is read when clicked, so assigning it further down in
			// onCreate is enough. The tap also toggles the box; displaystatus in onResume sets it
			// back to the flag's value.
			public void onClick (View view) { FormExtensionModules.this.pdfReportingPurchaseButton.performClick(); }
		});
        this.pdfReportingMoreButton = this.findViewById(R.id.btnPDFReportingMore);
        this.pdfReportingMoreButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FormExtensionModules.this.getString (R.string.urlManualXpertTimerPDFReporting)));
				// resolveActivity gives null when no installed app handles the view intent, and a
				// toast is shown instead of starting an activity that cannot be found.
				if (intent.resolveActivity(FormExtensionModules.this.getPackageManager()) != null) FormExtensionModules.this.startActivity(intent);
				else Toast.makeText(view.getContext(), R.string.implicit_intent_error, Toast.LENGTH_LONG).show();
			}
		});
        this.pdfReportingPurchaseButton = this.findViewById(R.id.btnPDFReportingPurchase);
        this.pdfReportingPurchaseButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
				// Each purchase button sends FormMain its own command number in the same extra;
				// only the number differs between modules.
				Intent intent = new Intent(view.getContext(), FormMain.class).putExtra("de.pelralia.command",7);
				// CLEAR_TOP with SINGLE_TOP brings an existing FormMain forward, delivering the
				// intent to its onNewIntent, and finishes the activities above it, this screen
				// included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                view.getContext().startActivity(intent);
			}
		});
        this.signatureCheck = this.findViewById(R.id.chkbxSignatureMod);
	    this.signatureCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick (View view) { FormExtensionModules.this.signaturePurchaseButton.performClick(); }
		});
        this.signatureMoreButton = this.findViewById(R.id.btnSignatureModMore);
        this.signatureMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FormExtensionModules.this.getString (R.string.urlManualXpertTimerSignature)));
				if (intent.resolveActivity(FormExtensionModules.this.getPackageManager()) != null) FormExtensionModules.this.startActivity(intent);
				else Toast.makeText(view.getContext(), R.string.implicit_intent_error, Toast.LENGTH_LONG).show();
			}
		});
        this.signaturePurchaseButton = this.findViewById(R.id.btnSignatureModPurchase);
        this.signaturePurchaseButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
				// Same hand-off as the PDF purchase, with its own command number.
				Intent intent = new Intent(view.getContext(), FormMain.class).putExtra("de.pelralia.command",8);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				view.getContext().startActivity(intent);
			}
		});
        this.callDetectionLayout = this.findViewById(R.id.paCallDetection);
	    this.callDetectionCheck = this.findViewById(R.id.chkbxCallDetection);
	    this.callDetectionCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick (View view) { FormExtensionModules.this.callDetectionPurchaseButton.performClick(); }
		});
        this.callDetectionMoreButton = this.findViewById(R.id.btnCallDetectionMore);
        this.callDetectionMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FormExtensionModules.this.getString (R.string.urlManualXpertTimerCallDetection)));
				if (intent.resolveActivity(FormExtensionModules.this.getPackageManager()) != null) FormExtensionModules.this.startActivity(intent);
				else Toast.makeText(view.getContext(), R.string.implicit_intent_error, Toast.LENGTH_LONG).show();
			}
		});
        this.callDetectionPurchaseButton = this.findViewById(R.id.btnCallDetectionPurchase);
        this.callDetectionPurchaseButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), FormMain.class).putExtra("de.pelralia.command",9);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                view.getContext().startActivity(intent);
			}
		});
        // Visibility is set once here; displaystatus changes only text, checked and enabled
        // states.
        this.callDetectionLayout.setVisibility((MyApplication.hasPhoneCallSupport) ? View.VISIBLE : View.GONE);

	    this.photoUploadLayout = this.findViewById(R.id.paPhotoUpload);
	    this.photoUploadCheck = this.findViewById(R.id.chkbxPhotoUpload);
	    this.photoUploadCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick (View view) { FormExtensionModules.this.photoUploadPurchaseButton.performClick(); }
		});
        this.photoUploadMoreButton = this.findViewById(R.id.btnPhotoUploadMore);
        this.photoUploadMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FormExtensionModules.this.getString (R.string.urlManualXpertTimerPhotoUpload)));
				if (intent.resolveActivity(FormExtensionModules.this.getPackageManager()) != null) FormExtensionModules.this.startActivity(intent);
				else Toast.makeText(view.getContext(), R.string.implicit_intent_error, Toast.LENGTH_LONG).show();
			}
		});
        this.photoUploadPurchaseButton = this.findViewById(R.id.btnPhotoUploadPurchase);
        this.photoUploadPurchaseButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), FormMain.class).putExtra("de.pelralia.command",10);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                view.getContext().startActivity(intent);
			}
		});
        // Hidden rows keep their listeners, but their controls cannot be tapped.
        this.photoUploadLayout.setVisibility((MyApplication.hasCameraSupport) ? View.VISIBLE : View.GONE);

        this.nfcLayout = this.findViewById(R.id.paNfc);
        this.nfcCheck = this.findViewById(R.id.chkbxNfc);
	    this.nfcCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick (View view) { FormExtensionModules.this.nfcPurchaseButton.performClick(); }
		});
        this.nfcMoreButton = this.findViewById(R.id.btnNfcMore);
        this.nfcMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FormExtensionModules.this.getString (R.string.urlManualXpertTimerNfc)));
				if (intent.resolveActivity(FormExtensionModules.this.getPackageManager()) != null) FormExtensionModules.this.startActivity(intent);
				else Toast.makeText(view.getContext(), R.string.implicit_intent_error, Toast.LENGTH_LONG).show();
			}
		});
        this.nfcPurchaseButton = this.findViewById(R.id.btnNfcPurchase);
        this.nfcPurchaseButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), FormMain.class).putExtra("de.pelralia.command",12);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                view.getContext().startActivity(intent);
			}
		});
        // Same rule as the other hardware rows, decided by hasNfcSupport.
        this.nfcLayout.setVisibility((MyApplication.hasNfcSupport) ? View.VISIBLE : View.GONE);

        // Runs only after every view above is bound, because it writes into all of them.
        this.displaystatus();
	}

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items; the home button is handled in onOptionsItemSelected.
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home button closes this screen.
            case android.R.id.home: {
            	this.finish ();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onResume () {
    	super.onResume ();
    	XTFuncs.setActivityOrientationSubforms (this);
    	// Picks up flags changed while away, e.g. a purchase finished in FormMain, and undoes any
    	// checkbox toggle left by a forwarded tap.
    	this.displaystatus ();
    }
}
